// Stand-in for Photon's bloom: the render targets particles draw their glow into, hooked to the world's textures.
package com.lowdragmc.photon.client.postprocessing;

import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class BloomEffect {

    private static RenderTarget INPUT;
    /** Shares INPUT's colour texture. */
    private static RenderTarget TRANSLUCENT_INPUT;
    public static final Vector4f BLOOM_COLOR = new Vector4f();

    public static RenderTarget getInput() {
        if (INPUT == null) {
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            BloomTarget input = new BloomTarget(main.width, main.height);
            BloomTarget translucentInput = new BloomTarget(main.width, main.height);
            GL11.glDeleteTextures(translucentInput.m_83975_());
            translucentInput.setColorTexture(input.m_83975_());
            int depth = Photon.getDepthTextureID();
            hookDepthBuffer(input, depth);
            hookColorBuffer(input, Photon.getSolidTextureID(), GL30.GL_COLOR_ATTACHMENT0);
            hookDepthBuffer(translucentInput, depth);
            hookColorBuffer(translucentInput, Photon.getTranslucentTextureID(true), GL30.GL_COLOR_ATTACHMENT0);
            INPUT = input;
            TRANSLUCENT_INPUT = translucentInput;
        }
        return INPUT;
    }

    public static void hookDepthBuffer(RenderTarget target, int texture) {
        RenderTarget.attach(target.frameBufferId, GL30.GL_DEPTH_ATTACHMENT, texture);
    }

    public static void hookColorBuffer(RenderTarget target, int texture, int attachment) {
        RenderTarget.attach(target.frameBufferId, attachment, texture);
    }

    public static void setBloomColor(Vector4f color) {
        BLOOM_COLOR.set(color);
    }

    /** On resize: frees both targets; Photon makes them again on the next getInput(). */
    public static void resetBloomTarget() {
        if (INPUT != null) {
            INPUT.m_83930_();
            TRANSLUCENT_INPUT.m_83930_();
            INPUT = null;
            TRANSLUCENT_INPUT = null;
        }
    }

    public static class BloomTarget extends RenderTarget {

        public BloomTarget(int width, int height) {
            super(width, height);
        }

        public void setColorTexture(int texture) {
            colorTextureId = texture;
        }
    }
}
