// Stand-in for Forge: the side the loader started on, set by the host (host.Start, tests).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {

    /**
     * This can be set, unlike Forge's final field.
     */
    public static Dist dist;
}
