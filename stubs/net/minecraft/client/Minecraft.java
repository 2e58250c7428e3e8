// Stand-in for Minecraft's client: a hidden GLFW window, its GL context current, and the main render target.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class Minecraft {

    private static Minecraft instance;
    private final RenderTarget mainRenderTarget;

    private Minecraft() {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start; is a display (xvfb-run) there?");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(320, 180, "Minecraft", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("No GL window");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        mainRenderTarget = new RenderTarget(320, 180);
    }

    /** getInstance: created on first use. */
    public static synchronized Minecraft m_91087_() {
        // Minecraft's own getInstance only returns the instance built at startup and never creates
        // one.
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }
}
