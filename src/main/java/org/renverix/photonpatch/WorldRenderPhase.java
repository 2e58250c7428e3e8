package org.renverix.photonpatch;

import com.lowdragmc.photon.IrisFramebufferUtils;

/**
 * Tracks the world-render phase and drives Photon's {@code renderingGUIScreen} flag from
 * it, so Photon uses Iris's render targets while the world is drawn.
 */
public final class WorldRenderPhase {

    /**
     * Set only between the head and return of renderLevel; an exception out of renderLevel leaves
     * it true.
     */
    private static boolean inWorldRender;
    /**
     * Never reset, so the diagnostic is logged at most once per session.
     */
    private static boolean reported;

    private WorldRenderPhase() {
    }

    /** World rendering starts: point Photon at Iris's render targets. */
    public static void begin() {
        inWorldRender = true;
        if (PhotonPatchConfig.worldRenderGuiFlag()) {
            // Photon picks Iris's targets only while this flag is false.
            IrisFramebufferUtils.setRenderingGUIScreen(false);
        }
    }

    /** World rendering ends: mark GUI rendering again. */
    public static void end() {
        inWorldRender = false;
        if (PhotonPatchConfig.worldRenderGuiFlag()) {
            // Restored after the world pass so later GUI rendering uses the vanilla target again.
            IrisFramebufferUtils.setRenderingGUIScreen(true);
        }
    }

    /**
     * Logs once if the GUI flag is still set while the world is being rendered.
     */
    public static void reportIfFlagStuck() {
        if (reported || !inWorldRender) {
            return;
        }
        // Only a flag that is still true inside the world pass is reported.
        if (!IrisFramebufferUtils.isRenderingGUIScreen()) {
            return;
        }
        reported = true;
        PhotonPatch.LOGGER.warn(
                "DIAGNOSTIC: Photon's renderingGUIScreen flag is TRUE during world rendering. "
                        + "Its bloom targets are falling back to the vanilla main render target instead of "
                        + "Iris's buffers, which produces a full-screen wash. Set "
                        + "fix.worldRenderGuiFlag=true to correct it.");
    }
}
