package org.renverix.photonpatch;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Reads framebuffer attachments directly from GL, restoring the previous draw and read
 * framebuffer bindings afterwards.
 */
public final class FramebufferQuery {

    private FramebufferQuery() {
    }

    /**
     * Resolves the texture object attached to {@code attachment} of {@code framebufferId}.
     *
     * @param fallback returned when the attachment is not texture-backed or the query
     *                 yields nothing
     */
    public static int attachmentTexture(int framebufferId, int attachment, int fallback) {
        // GL calls are only valid on the thread owning the context.
        RenderSystem.assertOnRenderThreadOrInit();
        // Draw and read bindings are saved apart, since a caller (a blit) may have them differ.
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int result = fallback;
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebufferId);
            int type = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_FRAMEBUFFER, attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            // Renderbuffer or GL_NONE attachments keep the fallback, since their object name is
            // not a texture.
            if (type == GL11.GL_TEXTURE) {
                int name = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_FRAMEBUFFER, attachment,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                // Name 0 means nothing attached, so the fallback is kept.
                if (name > 0) {
                    result = name;
                }
            }
        } finally {
            // Restore each binding we found to its own target.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        }
        return result;
    }
}
