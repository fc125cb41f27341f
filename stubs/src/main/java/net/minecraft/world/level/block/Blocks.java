// Stand-in for the game's Blocks: the vanilla blocks the mod and its host use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    /**
     * A plain Block here, not the game's AirBlock.
     */
    public static final Block AIR = register("air", new Block(Properties.of().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Properties.of()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of()));
    public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of()));
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block(Properties.of()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of()));
    public static final Block OAK_SIGN = register("oak_sign", new SignBlock(Properties.of()));
    /**
     * A plain Block with a fluid, not the game's LiquidBlock, and the same holds for LAVA.
     */
    public static final Block WATER = register("water", new Block(Properties.of().liquid(Fluids.WATER)));
    public static final Block LAVA = register("lava", new Block(Properties.of().liquid(Fluids.LAVA)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().ignitedByLava()));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().replaceable()));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
