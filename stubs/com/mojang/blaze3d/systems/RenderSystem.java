// Stand-in for Minecraft's render-thread guard: GL calls belong to the thread whose GL context is current.
package com.mojang.blaze3d.systems;

import org.lwjgl.glfw.GLFW;

public final class RenderSystem {

    public static void assertOnRenderThreadOrInit() {
        // Checks for a current GL context; Minecraft checks the render thread.
        if (GLFW.glfwGetCurrentContext() == 0L) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }
}
