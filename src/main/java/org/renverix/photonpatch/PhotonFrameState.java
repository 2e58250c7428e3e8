package org.renverix.photonpatch;

import com.lowdragmc.photon.Photon;

/**
 * Per-frame bookkeeping shared by the Iris-related fixes.
 */
public final class PhotonFrameState {

    /**
     * Incremented once per render tick; the two "last" fields compare against it.
     */
    private static long frame;
    /**
     * -1 never equals a frame value reached by incrementing from 0, so the first call always
     * returns true.
     */
    private static long lastInvalidated = -1;
    private static long lastRehooked = -1;
    private static boolean usingShaderPack;

    private PhotonFrameState() {
    }

    /**
     * Starts a new frame and samples whether a shader pack is in use.
     */
    public static void beginFrame() {
        frame++;
        // Sampled once per frame so every check within a frame sees the same answer even if packs
        // change mid-frame.
        usingShaderPack = Photon.isUsingShaderPack();
    }

    /**
     * Whether a shader pack was active when the current frame began.
     */
    public static boolean usingShaderPack() {
        return usingShaderPack;
    }

    /**
     * Whether the Iris framebuffer-id caches should be cleared.
     *
     * @return {@code true} on the first call in a frame; later calls within the same
     *         frame return {@code false}
     */
    public static boolean shouldInvalidateFramebuffers() {
        // Separate from lastRehooked so invalidation and rehook each get their own once-per-frame
        // slot.
        if (frame != lastInvalidated) {
            lastInvalidated = frame;
            return true;
        }
        return false;
    }

    /**
     * Whether Photon's bloom targets should be re-hooked.
     *
     * @return {@code true} at most once per frame
     */
    public static boolean shouldRehookBloom() {
        if (frame != lastRehooked) {
            lastRehooked = frame;
            return true;
        }
        return false;
    }
}
