/*
 * Checks start-up on each side and the config file's handling. A server start registers nothing,
 * writes nothing and logs nothing, while a client start does all three. The config tests cover a
 * file that cannot be read, a missing file that gets written with defaults, and a partial file.
 */
package org.renverix.photonpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import host.Start;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startsOnClientOnly(@TempDir Path gameDir) {
        // Consumes any pending flag, so the assert after the server start sees only what that
        // start added.
        PhotonFrameState.shouldRehookBloom();
        String log = Game.log(() -> Start.start(gameDir, Dist.DEDICATED_SERVER, PhotonPatch.class));
        Start.frame();
        assertFalse(PhotonFrameState.shouldRehookBloom(), "no render-tick listener on a server");
        assertFalse(Files.exists(gameDir.resolve("config")));
        assertEquals("", log);

        log = Game.log(() -> Start.start(gameDir, Dist.CLIENT, PhotonPatch.class));
        Start.frame();
        assertTrue(PhotonFrameState.shouldRehookBloom());
        assertTrue(Files.exists(gameDir.resolve("config/photonpatch.properties")));
        assertTrue(log.contains("Photon Patch active"), log);
    }

    @Test
    void configIsWrittenReadAndSurvivesAnUnreadableFile(@TempDir Path gameDir) throws Exception {
        // Sets the game dir without constructing the mod, so only PhotonPatchConfig.load acts on
        // it.
        FMLPaths.gameDir = gameDir;
        Path file = gameDir.resolve("config/photonpatch.properties");
        // A directory at the file's path makes the read fail. load warns and leaves
        // endParticleTarget true.
        Files.createDirectories(file);
        String log = Game.log(PhotonPatchConfig::load);
        assertTrue(log.contains("WARN PhotonPatch - Could not read photonpatch.properties"), log);
        assertTrue(PhotonPatchConfig.endParticleTarget());

        Files.delete(file);
        assertEquals("", Game.log(PhotonPatchConfig::load));
        String written = Files.readString(file);
        // A missing file is written silently with seven fix keys, all true.
        assertEquals(7, written.lines().filter(line -> line.matches("fix\\.\\w+=true")).count());

        // Spaces around " false " are trimmed. Keys the file leaves out read true, as
        // rehookBloomTargets does.
        Files.writeString(file, "fix.endParticleTarget= false \nfix.disableFrustumCull=true\n");
        log = Game.log(PhotonPatchConfig::load);
        assertTrue(log.contains("Fixes: endParticleTarget=false freshAttachmentQuery=true"), log);
        assertFalse(PhotonPatchConfig.endParticleTarget());
        assertTrue(PhotonPatchConfig.disableFrustumCull());
        assertTrue(PhotonPatchConfig.rehookBloomTargets());
    }
}
