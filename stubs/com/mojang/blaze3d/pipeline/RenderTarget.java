// Stand-in for Minecraft's render target: a GL framebuffer with a colour and a depth texture.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class RenderTarget {

    public final int width;
    public final int height;
    public int frameBufferId;
    protected int colorTextureId;
    protected int depthBufferId;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = texture(width, height, false);
        depthBufferId = texture(width, height, true);
        attach(frameBufferId, GL30.GL_COLOR_ATTACHMENT0, colorTextureId);
        attach(frameBufferId, GL30.GL_DEPTH_ATTACHMENT, depthBufferId);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** A new colour or depth texture of the given size. */
    public static int texture(int width, int height, boolean depth) {
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        int format = depth ? GL11.GL_DEPTH_COMPONENT : GL11.GL_RGBA;
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, width, height, 0, format, GL11.GL_UNSIGNED_BYTE,
                (java.nio.ByteBuffer) null);
        return texture;
    }

    /** Attaches a texture to a framebuffer, leaving that framebuffer bound. */
    public static void attach(int framebuffer, int attachment, int texture) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, texture, 0);
    }

    /** destroyBuffers: deletes the textures and the framebuffer this target holds. */
    public void m_83930_() {
        // Ids stay set after freeing, unlike Minecraft's destroyBuffers, which resets each to -1
        // and unbinds first.
        if (depthBufferId > -1) {
            GL11.glDeleteTextures(depthBufferId);
        }
        if (colorTextureId > -1) {
            GL11.glDeleteTextures(colorTextureId);
        }
        GL30.glDeleteFramebuffers(frameBufferId);
    }

    /** getColorTextureId */
    public int m_83975_() {
        return colorTextureId;
    }

    /** getDepthTextureId */
    public int m_83980_() {
        return depthBufferId;
    }
}
