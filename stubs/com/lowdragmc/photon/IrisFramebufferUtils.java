// Stand-in for Photon's Iris interop: Iris's framebuffer ids and attachment textures, cached as Photon caches them.
package com.lowdragmc.photon;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.irisshaders.iris.IrisPipeline;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL30;

public final class IrisFramebufferUtils {

    private static boolean renderingGUIScreen;
    /** -1: unknown, looked up from the pipeline on the next call. */
    private static int cachedSolidFramebufferId = -1;
    private static int cachedTranslucentFramebufferId = -1;
    private static IrisPipeline cachedPipeline;
    /** Per texture kind: the cached texture id, whether it was read, and the framebuffer it was read from. */
    private static final int[] textureIds = new int[3];
    private static final boolean[] read = new boolean[3];
    private static final int[] readFrom = new int[3];

    public static boolean isRenderingGUIScreen() {
        return renderingGUIScreen;
    }

    public static void setRenderingGUIScreen(boolean value) {
        renderingGUIScreen = value;
    }

    public static int getFramebufferID(boolean solid) {
        IrisPipeline pipeline = IrisPipeline.current;
        if (renderingGUIScreen || pipeline == null) {
            return Minecraft.m_91087_().m_91385_().frameBufferId;
        }
        if (pipeline != cachedPipeline) {
            cachedPipeline = pipeline;
            cachedSolidFramebufferId = -1;
            cachedTranslucentFramebufferId = -1;
        }
        if (cachedSolidFramebufferId == -1) {
            cachedSolidFramebufferId = pipeline.solidFramebuffer;
        }
        if (cachedTranslucentFramebufferId == -1) {
            cachedTranslucentFramebufferId = pipeline.translucentFramebuffer;
        }
        return solid ? cachedSolidFramebufferId : cachedTranslucentFramebufferId;
    }

    public static int getIrisSolidFboId() {
        return getFramebufferID(true);
    }

    public static int getIrisTranslucentFboId() {
        return getFramebufferID(false);
    }

    /** The texture of a kind attached to Iris's framebuffer. */
    static int getIrisTextureId(int kind) {
        int framebuffer = getFramebufferID(kind != IrisPipeline.TRANSLUCENT);
        return getTextureIdFromFramebuffer(framebuffer,
                kind == IrisPipeline.DEPTH ? GL30.GL_DEPTH_ATTACHMENT : GL30.GL_COLOR_ATTACHMENT0,
                () -> textureIds[kind], id -> {
                    textureIds[kind] = id;
                    readFrom[kind] = framebuffer;
                },
                () -> read[kind], value -> read[kind] = value, () -> readFrom[kind]);
    }

    /** Reads the attachment again only for a new framebuffer id, and leaves that framebuffer bound. */
    public static int getTextureIdFromFramebuffer(int framebufferId, int attachment, IntSupplier cacheGetter,
            Consumer<Integer> cacheSetter, BooleanSupplier refreshedGetter, Consumer<Boolean> refreshedSetter,
            IntSupplier cachedFramebufferGetter) {
        if (renderingGUIScreen) {
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            return attachment == GL30.GL_DEPTH_ATTACHMENT ? main.m_83980_() : main.m_83975_();
        }
        if (!refreshedGetter.getAsBoolean() || framebufferId != cachedFramebufferGetter.getAsInt()) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebufferId);
            cacheSetter.accept(GL30.glGetFramebufferAttachmentParameteri(GL30.GL_FRAMEBUFFER, attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME));
            refreshedSetter.accept(true);
        }
        return cacheGetter.getAsInt();
    }

    public static int getIrisTranslucentTextureId(boolean writeBuffer) {
        return getIrisTextureId(!writeBuffer && beforeEntitiesRendering()
                ? IrisPipeline.SOLID : IrisPipeline.TRANSLUCENT);
    }

    private static boolean beforeEntitiesRendering() {
        return IrisPipeline.current.particlesBeforeDeferred;
    }
}
