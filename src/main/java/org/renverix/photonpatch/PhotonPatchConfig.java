/*
 * Holds one static boolean per fix, each starting at a built-in default and exposed by a getter
 * that the mixins and WorldRenderPhase read on every hook call. load(), called once from the mod
 * constructor, either writes a commented default file and keeps the defaults, or reads the
 * existing file and overrides only the keys it contains. Any exception inside load() is logged and
 * swallowed, so fields assigned before the failure keep their new values and the rest keep their
 * defaults.
 */
package org.renverix.photonpatch;

import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Per-fix toggles read from {@code config/photonpatch.properties}.
 *
 * <p>Set a key to {@code false} and restart to reproduce the artifact that fix
 * addresses.</p>
 */
public final class PhotonPatchConfig {

    /**
     * Resolved against Forge's config directory in load().
     */
    private static final String FILE_NAME = "photonpatch.properties";

    /**
     * Seven fixes start enabled; only disableBloomUnderShaders and disableFrustumCull are opt-in
     * and start false.
     */
    private static boolean endParticleTarget = true;
    private static boolean freshAttachmentQuery = true;
    private static boolean perFrameFramebufferCache = true;
    private static boolean disableBeforeDeferredSwap = true;
    private static boolean sharedBloomTextureFix = true;
    private static boolean rehookBloomTargets = true;
    private static boolean worldRenderGuiFlag = true;
    private static boolean disableBloomUnderShaders = false;
    private static boolean disableFrustumCull = false;

    private PhotonPatchConfig() {
    }

    /**
     * Only load() assigns these fields, so after the constructor has run each getter returns the
     * same value for the whole session.
     */
    public static boolean endParticleTarget() {
        return endParticleTarget;
    }

    public static boolean freshAttachmentQuery() {
        return freshAttachmentQuery;
    }

    public static boolean perFrameFramebufferCache() {
        return perFrameFramebufferCache;
    }

    public static boolean disableBeforeDeferredSwap() {
        return disableBeforeDeferredSwap;
    }

    public static boolean sharedBloomTextureFix() {
        return sharedBloomTextureFix;
    }

    public static boolean rehookBloomTargets() {
        return rehookBloomTargets;
    }

    public static boolean worldRenderGuiFlag() {
        return worldRenderGuiFlag;
    }

    public static boolean disableBloomUnderShaders() {
        return disableBloomUnderShaders;
    }

    public static boolean disableFrustumCull() {
        return disableFrustumCull;
    }

    /** Reads the config if present; writes a defaulted file only when the path is absent. */
    static void load() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
            // On first run the defaults file is written and parsing is skipped, so the field
            // initializers stay in effect and no summary line is logged.
            if (!Files.exists(path)) {
                writeDefaults(path);
                return;
            }

            // An existing file is never rewritten; edits take effect on restart.
            Properties props = new Properties();
            // try-with-resources closes the stream even if Properties.load throws on malformed
            // input; the exception then reaches the catch below.
            try (InputStream in = Files.newInputStream(path)) {
                props.load(in);
            }

            // An absent key keeps the built-in default.
            endParticleTarget = flag(props, "fix.endParticleTarget", endParticleTarget);
            freshAttachmentQuery = flag(props, "fix.freshAttachmentQuery", freshAttachmentQuery);
            perFrameFramebufferCache = flag(props, "fix.perFrameFramebufferCache", perFrameFramebufferCache);
            disableBeforeDeferredSwap = flag(props, "fix.disableBeforeDeferredSwap", disableBeforeDeferredSwap);
            sharedBloomTextureFix = flag(props, "fix.sharedBloomTextureFix", sharedBloomTextureFix);
            rehookBloomTargets = flag(props, "fix.rehookBloomTargets", rehookBloomTargets);
            worldRenderGuiFlag = flag(props, "fix.worldRenderGuiFlag", worldRenderGuiFlag);
            disableBloomUnderShaders = flag(props, "fix.disableBloomUnderShaders", disableBloomUnderShaders);
            disableFrustumCull = flag(props, "fix.disableFrustumCull", disableFrustumCull);

            // Logs the effective value of every toggle, including ones the file left out, so a
            // session's log shows which fixes were active.
            PhotonPatch.LOGGER.info("Fixes: endParticleTarget={} freshAttachmentQuery={} perFrameFramebufferCache={}"
                            + " disableBeforeDeferredSwap={} sharedBloomTextureFix={} rehookBloomTargets={}"
                            + " worldRenderGuiFlag={} disableBloomUnderShaders={} disableFrustumCull={}",
                    endParticleTarget, freshAttachmentQuery, perFrameFramebufferCache,
                    disableBeforeDeferredSwap, sharedBloomTextureFix, rehookBloomTargets,
                    worldRenderGuiFlag, disableBloomUnderShaders, disableFrustumCull);

        } catch (Throwable t) {
            // A broken config must never break the patch.
            PhotonPatch.LOGGER.warn("Could not read {}; leaving every fix enabled.", FILE_NAME, t);
        }
    }

    /**
     * A present key is trimmed and parsed with Boolean.parseBoolean, which accepts only "true" in
     * any letter case: " False " gives false and "TRUE" gives true, but "yes" or "1" also give
     * false, so a misspelt value turns a fix off rather than keeping its default.
     */
    private static boolean flag(Properties props, String key, boolean fallback) {
        String raw = props.getProperty(key);
        return raw == null ? fallback : Boolean.parseBoolean(raw.trim());
    }

    /** Creates the config directory and writes the default, commented properties file. */
    private static void writeDefaults(Path path) throws Exception {

        // Creates the config directory if it is missing; an existing directory is left as is.
        Files.createDirectories(path.getParent());
        // With no open options the writer creates the file, or truncates it, and encodes UTF-8.
        try (Writer w = Files.newBufferedWriter(path)) {
            // Lines starting with # are comments to Properties; the text block's indentation is
            // stripped relative to its closing delimiter, so every key and comment starts at
            // column zero. Any key missing from this file keeps its field default when the file is
            // read on a later start.
            w.write(
                    """
                            # Photon Patch - per-fix toggles.
                            # Set one to false and restart to test whether that patch is responsible
                            # for a rendering artifact.

                            # Bug 1: endParticle() binds the vanilla main target, discarding Iris's gbuffer.
                            fix.endParticleTarget=true

                            # Bugs 2+3: attachment texture ids cached for the pipeline's lifetime, and the
                            # framebuffer binding leaked out of the query.
                            fix.freshAttachmentQuery=true

                            # Cached Iris framebuffer ids only dropped on pipeline-object change.
                            fix.perFrameFramebufferCache=true

                            # Bug 5: getTranslucentTextureID(true/false) disagree under packs that set
                            # particles.before.deferred. No effect on packs using particles.ordering=mixed.
                            fix.disableBeforeDeferredSwap=true

                            # TRANSLUCENT_INPUT aliases INPUT's colour texture and both destroy it.
                            fix.sharedBloomTextureFix=true

                            # Re-hook the bloom targets when Iris swaps its colour/depth textures, instead of
                            # only on resize or pipeline change.
                            fix.rehookBloomTargets=true

                            # Forge drives Photon's renderingGUIScreen flag from RenderLevelStageEvent
                            # (AFTER_SKY/AFTER_LEVEL). If AFTER_SKY does not fire, the flag stays true all
                            # frame and Photon falls back to the vanilla render target -> full-screen wash.
                            # Set false to reproduce, and watch for the DIAGNOSTIC line in the log.
                            fix.worldRenderGuiFlag=true

                            # OPT-IN (default false). Skip Photon's own bloom composite while a shaderpack is
                            # loaded, letting the pack handle the glow. Photon composites into Iris's terrain
                            # framebuffers, which on a deferred pack are gbuffers holding albedo, not a
                            # finished image - relighting that can dim or wash the scene. Particles still
                            # render; only the extra composite blit is dropped.
                            fix.disableBloomUnderShaders=false
                            """);
        }
    }
}
