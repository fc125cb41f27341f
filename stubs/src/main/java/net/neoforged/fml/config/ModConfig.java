// Stand-in for FML's ModConfig: a mod's config spec of one type.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(Type type, ModConfigSpec spec) {
    public enum Type {
        /** Read on both sides from each side's own file. */
        COMMON,
        /** Read on the client only. */
        CLIENT,
        /** The server's values, sent to every client that joins. */
        SERVER
    }
}
