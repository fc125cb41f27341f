// Stand-in for the game's Items: the vanilla items the mod and its host use.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * A BlockItem here, while the game's air item is an AirItem, which is not a BlockItem.
     */
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item IRON_BARS = block(Blocks.IRON_BARS);
    public static final Item EMERALD_BLOCK = block(Blocks.EMERALD_BLOCK);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item OAK_SIGN = block(Blocks.OAK_SIGN);
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");

    private Items() {
    }

    private static Item block(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }

    private static Item item(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", name), new Item(new Item.Properties()));
    }
}
