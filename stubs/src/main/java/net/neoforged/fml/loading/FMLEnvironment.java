// Stand-in for FML's FMLEnvironment: which physical side this game runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The stand-in runs client and server in one JVM, so it is a client. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
