package org.renverix.photonpatch;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import net.minecraftforge.fml.loading.FMLPaths;

final class Game {

    /** Sets one key in the config and reads it as a restart would; the other keys keep their values. */
    static void config(String key, boolean value) throws Exception {
        // Replaces the whole file with this one line.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("photonpatch.properties"), key + "=" + value);
        PhotonPatchConfig.load();
    }

    /** What the mod logs while the action runs. */
    static String log(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush so every line reaches the buffer before err is restored; the finally restores
        // err even when the action throws.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
