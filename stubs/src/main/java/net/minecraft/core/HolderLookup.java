// Stand-in for the game's HolderLookup: registry access handed to save and load code.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
