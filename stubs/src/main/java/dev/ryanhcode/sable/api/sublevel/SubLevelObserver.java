// Stand-in for Sable's SubLevelObserver: told when a sub-level (ship) leaves its container, and why.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface SubLevelObserver {
    void onSubLevelRemoved(SubLevel subLevel, RemovalReason reason);

    /** REMOVED: the ship is gone for good; UNLOADED: it left memory with its chunks. */
    enum RemovalReason { REMOVED, UNLOADED }
}
