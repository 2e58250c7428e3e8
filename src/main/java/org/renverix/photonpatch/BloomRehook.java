package org.renverix.photonpatch;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.postprocessing.BloomEffect;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Re-wires Photon's bloom render targets onto the textures Iris is rendering into.
 */
public final class BloomRehook {

    /**
     * Sentinel -1 never matches a real texture id, so the first call always re-hooks.
     */
    private static int lastDepth = -1;
    private static int lastSolid = -1;
    private static int lastTranslucent = -1;

    private BloomRehook() {
    }

    /**
     * Re-hooks bloom only if the depth, solid or translucent texture ids changed since the
     * last call.
     */
    public static void rehookIfChanged(RenderTarget input, RenderTarget translucentInput) {
        int depth = Photon.getDepthTextureID();
        int solid = Photon.getSolidTextureID();
        int translucent = Photon.getTranslucentTextureID(true);

        // All three must match to skip; a change to any one re-hooks both targets with all three
        // ids.
        if (depth == lastDepth && solid == lastSolid && translucent == lastTranslucent) {
            return;
        }
        // Recorded before hooking, so if a hook call throws, the same ids are not retried on later
        // calls.
        lastDepth = depth;
        lastSolid = solid;
        lastTranslucent = translucent;

        // Restore whatever draw and read FBOs were active once the targets are hooked.
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // Hooking binds the targets' own framebuffers; the finally restores the caller's binding
        // even if a hook throws.
        try {
            BloomEffect.hookDepthBuffer(input, depth);
            BloomEffect.hookColorBuffer(input, solid, GL30.GL_COLOR_ATTACHMENT0);
            BloomEffect.hookDepthBuffer(translucentInput, depth);
            BloomEffect.hookColorBuffer(translucentInput, translucent, GL30.GL_COLOR_ATTACHMENT0);
        } finally {
            // Each saved binding goes back to its own target.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        }

        PhotonPatch.LOGGER.debug("Re-hooked bloom targets (depth={}, solid={}, translucent={})",
                depth, solid, translucent);
    }
}
