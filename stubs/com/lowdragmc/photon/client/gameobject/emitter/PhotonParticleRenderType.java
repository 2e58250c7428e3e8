// Stand-in for Photon's particle render type: frustum test, the end of a particle pass, and the bloom composite.
package com.lowdragmc.photon.client.gameobject.emitter;

import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.postprocessing.BloomEffect;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class PhotonParticleRenderType {

    /** The camera's view: at the origin, looking down -Z. */
    private static final Matrix4f VIEW = new Matrix4f().perspective((float) Math.toRadians(70), 16 / 9F, 0.05F, 256);

    /** Set when a particle drew into the bloom input. */
    public static boolean bloomMark;
    /** The layer being drawn. */
    public static RendererSetting.Layer layer = RendererSetting.Layer.Opaque;

    public static boolean checkLayer(RendererSetting.Layer candidate) {
        return layer == candidate;
    }

    public static boolean checkFrustum(AABB box) {
        return VIEW.testAab((float) box.minX, (float) box.minY, (float) box.minZ,
                (float) box.maxX, (float) box.maxY, (float) box.maxZ);
    }

    public void endParticle() {
        BloomEffect.setBloomColor(new Vector4f(0.0F));
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, Minecraft.m_91087_().m_91385_().frameBufferId);
    }

    /** Composites the bloom input onto the bound framebuffer. */
    public static void renderBloom() {
        if (bloomMark) {
            RenderTarget input = BloomEffect.getInput();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, input.frameBufferId);
            GL30.glBlitFramebuffer(0, 0, input.width, input.height, 0, 0, input.width, input.height,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            bloomMark = false;
        }
    }
}
