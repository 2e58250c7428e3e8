package org.renverix.photonpatch.mixin;

import com.lowdragmc.photon.IrisFramebufferUtils;
import com.lowdragmc.photon.client.gameobject.emitter.PhotonParticleRenderType;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.postprocessing.BloomEffect;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.world.phys.AABB;

import org.renverix.photonpatch.PhotonFrameState;
import org.renverix.photonpatch.PhotonPatchConfig;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bloom, frustum culling and the framebuffer Photon binds when a particle pass ends.
 */
@Mixin(value = PhotonParticleRenderType.class, remap = false)
public abstract class PhotonParticleRenderTypeMixin {

    /**
     * Optionally skips Photon's bloom composite while a shader pack renders the world.
     */
    @Inject(method = "renderBloom", at = @At("HEAD"), cancellable = true)
    private static void photonpatch$skipBloomUnderShaders(CallbackInfo ci) {
        if (!PhotonPatchConfig.disableBloomUnderShaders()) {
            return;
        }
        if (PhotonFrameState.usingShaderPack() && !IrisFramebufferUtils.isRenderingGUIScreen()) {
            // Cleared as the original would after compositing, so the mark does not carry into the
            // next pass.
            PhotonParticleRenderType.bloomMark = false;
            ci.cancel();
        }
    }

    /**
     * Optionally treats every emitter as inside the frustum.
     */
    @Inject(method = "checkFrustum", at = @At("HEAD"), cancellable = true)
    private static void photonpatch$skipFrustumCull(AABB aabb, CallbackInfoReturnable<Boolean> cir) {
        if (PhotonPatchConfig.disableFrustumCull()) {
            // Every emitter passes the frustum test, so off-screen emitters are still drawn.
            cir.setReturnValue(true);
        }
    }

    /**
     * Under a shader pack, binds Iris's solid or translucent framebuffer instead of the
     * vanilla main target when a particle pass ends.
     */
    @Inject(method = "endParticle", at = @At("HEAD"), cancellable = true)
    private void photonpatch$bindWorldTargetInstead(CallbackInfo ci) {
        if (!PhotonPatchConfig.endParticleTarget()) {
            return;
        }
        if (PhotonFrameState.usingShaderPack() && !IrisFramebufferUtils.isRenderingGUIScreen()) {
            // Reset before cancelling, standing in for the original method body that the cancel
            // skips.
            BloomEffect.setBloomColor(new Vector4f(0.0F));

            // Opaque layers return to the solid framebuffer; every other layer goes to the
            // translucent one.
            int framebuffer = PhotonParticleRenderType.checkLayer(RendererSetting.Layer.Opaque)
                    ? IrisFramebufferUtils.getIrisSolidFboId()
                    : IrisFramebufferUtils.getIrisTranslucentFboId();

            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            ci.cancel();
        }
    }
}
