// Stand-in for Minecraft's world renderer: renderLevel runs the world pass the host hands it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

public class LevelRenderer {

    private final Runnable worldPass;

    public LevelRenderer(Runnable worldPass) {
        this.worldPass = worldPass;
    }

    /** renderLevel */
    public void m_109599_(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline,
            Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projectionMatrix) {
        // All arguments are ignored, unlike Minecraft's renderLevel.
        worldPass.run();
    }
}
