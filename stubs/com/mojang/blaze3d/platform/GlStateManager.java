// Stand-in for Minecraft's GL state wrapper.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL30;

public final class GlStateManager {

    public static void _glBindFramebuffer(int target, int framebuffer) {
        // No render-thread assertion here, unlike Minecraft's, which asserts first.
        GL30.glBindFramebuffer(target, framebuffer);
    }
}
