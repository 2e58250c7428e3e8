package org.renverix.photonpatch.mixin;

import com.lowdragmc.photon.IrisFramebufferUtils;
import com.lowdragmc.photon.client.postprocessing.BloomEffect;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.renverix.photonpatch.BloomRehook;
import org.renverix.photonpatch.PhotonFrameState;
import org.renverix.photonpatch.PhotonPatchConfig;
import org.renverix.photonpatch.WorldRenderPhase;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Photon's bloom targets on Iris's live textures and avoids destroying their
 * shared colour texture twice.
 */
@Mixin(value = BloomEffect.class, remap = false)
public abstract class BloomEffectMixin {

    @Shadow private static RenderTarget INPUT;
    @Shadow private static RenderTarget TRANSLUCENT_INPUT;

    /**
     * Re-hook bloom, at most once per frame, whenever Iris may have swapped its textures.
     */
    @Inject(method = "getInput", at = @At("HEAD"))
    private static void photonpatch$rehookLiveTextures(CallbackInfoReturnable<RenderTarget> cir) {
        // Runs before the config check so the diagnostic fires even with rehooking turned off.
        WorldRenderPhase.reportIfFlagStuck();
        if (!PhotonPatchConfig.rehookBloomTargets()) {
            return;
        }
        // Targets are null until Photon creates them; hooking must wait.
        if (INPUT == null || TRANSLUCENT_INPUT == null) {
            return;
        }
        // Consumes this frame's slot even if the checks below skip the rehook, so a later call in
        // the frame will not retry.
        if (!PhotonFrameState.shouldRehookBloom()) {
            return;
        }
        boolean gui = IrisFramebufferUtils.isRenderingGUIScreen();

        // Without a pack, or while drawing GUI, Photon's own textures stay attached.
        if (PhotonFrameState.usingShaderPack() && !gui) {
            BloomRehook.rehookIfChanged(INPUT, TRANSLUCENT_INPUT);
        }
    }

    /**
     * Detaches the shared colour texture before the second {@code destroyBuffers()} call,
     * so it is not freed twice.
     */
    @Redirect(
            method = "resetBloomTarget",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;destroyBuffers()V",
                    ordinal = 1,
                    remap = true))
    private static void photonpatch$dontDoubleFreeSharedTexture(RenderTarget target) {
        // Ordinal 1 is the second destroyBuffers call; the first has already freed the shared
        // texture, so -1 detaches it before the second.
        if (PhotonPatchConfig.sharedBloomTextureFix()
                && target instanceof BloomEffect.BloomTarget bloom) {
            bloom.setColorTexture(-1);
        }
        target.m_83930_();
    }
}
