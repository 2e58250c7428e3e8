// Stand-in for Iris (the shader mod): the loaded shader pack's pipeline, ping-ponging its buffers each frame.
package net.irisshaders.iris;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL30;

public final class IrisPipeline {

    public static final int SOLID = 0;
    public static final int TRANSLUCENT = 1;
    public static final int DEPTH = 2;

    /** The loaded pack's pipeline; null when no pack is loaded. */
    public static IrisPipeline current;

    /** Whether the pack sets particles.before.deferred. */
    public final boolean particlesBeforeDeferred;
    public int solidFramebuffer;
    public int translucentFramebuffer;
    /** Solid, translucent and depth textures of the two sides the pack alternates. */
    private final int[] textures = new int[6];
    private int side;

    public IrisPipeline(boolean particlesBeforeDeferred) {
        this.particlesBeforeDeferred = particlesBeforeDeferred;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        for (int i = 0; i < textures.length; i++) {
            textures[i] = RenderTarget.texture(main.width, main.height, i % 3 == DEPTH);
        }
        resize();
    }

    /** The texture of a kind that the pack renders into now. */
    public int texture(int kind) {
        return textures[side * 3 + kind];
    }

    /** Next frame: the framebuffers swap to the other side's textures. */
    public void flip() {
        side ^= 1;
        attach();
    }

    /** Recreates the framebuffers, under new ids. */
    public void resize() {
        int solid = GL30.glGenFramebuffers();
        int translucent = GL30.glGenFramebuffers();
        GL30.glDeleteFramebuffers(new int[] {solidFramebuffer, translucentFramebuffer});
        solidFramebuffer = solid;
        translucentFramebuffer = translucent;
        attach();
    }

    private void attach() {
        RenderTarget.attach(solidFramebuffer, GL30.GL_COLOR_ATTACHMENT0, texture(SOLID));
        RenderTarget.attach(solidFramebuffer, GL30.GL_DEPTH_ATTACHMENT, texture(DEPTH));
        RenderTarget.attach(translucentFramebuffer, GL30.GL_COLOR_ATTACHMENT0, texture(TRANSLUCENT));
        RenderTarget.attach(translucentFramebuffer, GL30.GL_DEPTH_ATTACHMENT, texture(DEPTH));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
