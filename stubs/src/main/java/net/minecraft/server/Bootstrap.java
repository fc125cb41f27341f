// Stand-in for the game's Bootstrap: registers the vanilla blocks, items and entity types before mods load.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        // Reading one field of each class runs its registrations, blocks before the items that
        // place them.
        if (Blocks.AIR == null || Items.AIR == null || EntityType.PLAYER == null) throw new IllegalStateException("Bootstrap failed");
    }
}
