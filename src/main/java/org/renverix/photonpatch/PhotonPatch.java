/*
 * On the client only, loads the fix toggles and then registers a render-tick listener that opens a
 * new PhotonFrameState frame each tick, which resets the once-per-frame gates the mixins consult.
 */
package org.renverix.photonpatch;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side fixes for Photon's framebuffer handling under Iris/Oculus, each gated by a
 * {@code fix.*} key in {@code config/photonpatch.properties}.
 */
@Mod(PhotonPatch.MOD_ID)
public class PhotonPatch {

    public static final String MOD_ID = "photonpatch";
    public static final Logger LOGGER = LoggerFactory.getLogger("PhotonPatch");

    public PhotonPatch() {
        // On a dedicated server the config is never read and no listener is added.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            // Client-only fixes.
            return;
        }
        PhotonPatchConfig.load();
        MinecraftForge.EVENT_BUS.addListener(PhotonPatch::onRenderTick);
        LOGGER.info("Photon Patch active — Iris/Oculus framebuffer fixes installed.");
    }

    private static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Each render tick fires START and END; counting only START advances the frame once per
        // tick.
        if (event.phase == TickEvent.Phase.START) {
            PhotonFrameState.beginFrame();
        }
    }
}
