/*
 * Brackets LevelRenderer.renderLevel with WorldRenderPhase.begin() at its head and end() at its
 * return, so the in-world state, and with fix.worldRenderGuiFlag on the renderingGUIScreen flag,
 * spans exactly that method.
 */
package org.renverix.photonpatch.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.renverix.photonpatch.WorldRenderPhase;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the world render so {@link WorldRenderPhase} can drive {@code renderingGUIScreen}.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * HEAD runs before any of renderLevel's body, so every Photon call made during the world
     * render already sees the in-world state; the handler's parameters mirror the target's
     * signature as Mixin requires.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void photonpatch$worldRenderStart(
            PoseStack poseStack,
            float partialTick,
            long finishNanoTime,
            boolean renderBlockOutline,
            Camera camera,
            GameRenderer gameRenderer,
            LightTexture lightTexture,
            Matrix4f projectionMatrix,
            CallbackInfo ci) {
        WorldRenderPhase.begin();
    }

    /**
     * A RETURN injection fires before each return instruction of renderLevel, so every normal exit
     * restores the GUI state.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void photonpatch$worldRenderEnd(
            PoseStack poseStack,
            float partialTick,
            long finishNanoTime,
            boolean renderBlockOutline,
            Camera camera,
            GameRenderer gameRenderer,
            LightTexture lightTexture,
            Matrix4f projectionMatrix,
            CallbackInfo ci) {
        WorldRenderPhase.end();
    }
}
