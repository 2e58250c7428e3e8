/*
 * Hooks three methods of Photon's Iris interop, each gated by its own toggle: getFramebufferID has
 * both cached framebuffer ids cleared on its first call of each frame, using PhotonFrameState's
 * shared frame counter; getTextureIdFromFramebuffer is answered by a direct GL query through
 * FramebufferQuery, with the result fed back through Photon's cache callbacks; and
 * getIrisTranslucentTextureId's choice stops depending on beforeEntitiesRendering.
 */
package org.renverix.photonpatch.mixin;

import com.lowdragmc.photon.IrisFramebufferUtils;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;

import org.renverix.photonpatch.FramebufferQuery;
import org.renverix.photonpatch.PhotonFrameState;
import org.renverix.photonpatch.PhotonPatchConfig;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Framebuffer-id caching, attachment queries and translucent-texture selection in
 * Photon's Iris interop.
 */
@Mixin(value = IrisFramebufferUtils.class, remap = false)
public abstract class IrisFramebufferUtilsMixin {

    @Shadow private static boolean renderingGUIScreen;

    @Shadow private static int cachedSolidFramebufferId;
    @Shadow private static int cachedTranslucentFramebufferId;

    @Shadow
    private static boolean beforeEntitiesRendering() {
        // Mixin binds this shadow to the target's own method, so this body never runs.
        throw new AssertionError("shadow");
    }

    /**
     * Drops the cached Iris framebuffer ids once per frame.
     */
    @Inject(method = "getFramebufferID", at = @At("HEAD"))
    private static void photonpatch$expireFramebufferCache(boolean solid, CallbackInfoReturnable<Integer> cir) {
        // The toggle is tested first, so when it is off the short-circuit leaves the frame gate
        // unconsumed; when on, of three calls in one frame only the first clears both ids.
        if (PhotonPatchConfig.perFrameFramebufferCache() && PhotonFrameState.shouldInvalidateFramebuffers()) {
            cachedSolidFramebufferId = -1;
            cachedTranslucentFramebufferId = -1;
        }
    }

    /**
     * Queries the attachment texture on every call, restoring the framebuffer binding.
     */
    @Inject(method = "getTextureIdFromFramebuffer", at = @At("HEAD"), cancellable = true)
    private static void photonpatch$queryAttachmentFresh(
            int framebufferId,
            int attachment,
            IntSupplier cacheGetter,
            Consumer<Integer> cacheSetter,
            BooleanSupplier refreshedGetter,
            Consumer<Boolean> refreshedSetter,
            IntSupplier cachedFramebufferGetter,
            CallbackInfoReturnable<Integer> cir) {

        // Returning without cancelling lets Photon's own body run unchanged.
        if (!PhotonPatchConfig.freshAttachmentQuery()) {
            return;
        }

        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // The depth attachment falls back to the first id getter, every other attachment to the
        // second; the fallback is used when the GL query finds no texture.
        int fallback = attachment == GL30.GL_DEPTH_ATTACHMENT
                ? main.m_83980_()
                : main.m_83975_();

        // While rendering the GUI, answer with the vanilla main target.
        if (renderingGUIScreen) {
            // Cancels with the fallback without touching GL or Photon's cache.
            cir.setReturnValue(fallback);
            return;
        }

        int texture = FramebufferQuery.attachmentTexture(framebufferId, attachment, fallback);
        // Storing the result and marking it refreshed keeps Photon's cache in step with what this
        // call returns.
        cacheSetter.accept(texture);
        refreshedSetter.accept(true);
        cir.setReturnValue(texture);
    }

    /**
     * Ignores {@code beforeEntitiesRendering()} when choosing the translucent texture, so
     * both calls of a frame pick the same one.
     */
    @Redirect(
            method = "getIrisTranslucentTextureId",
            at = @At(value = "INVOKE", target = "Lcom/lowdragmc/photon/IrisFramebufferUtils;beforeEntitiesRendering()Z"))
    private static boolean photonpatch$disableBeforeDeferredSwap() {
        // With the toggle on this is always false and beforeEntitiesRendering is not even called;
        // with it off the original result passes through.
        return !PhotonPatchConfig.disableBeforeDeferredSwap() && beforeEntitiesRendering();
    }
}
