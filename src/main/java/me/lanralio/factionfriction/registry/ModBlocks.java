package me.lanralio.factionfriction.registry;

import me.lanralio.factionfriction.block.RadioBlock;
import me.lanralio.factionfriction.block.SirenBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's placeable blocks: the radio, the siren and the plain siren pole used by the ritual.
 */
public class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("factionfriction");

    public static final DeferredBlock<Block> RADIO = BLOCKS.register("radio", () -> new RadioBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<Block> SIREN = BLOCKS.register("siren", () -> new SirenBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<Block> SIREN_POLE = BLOCKS.register("siren_pole", () -> new Block(BlockBehaviour.Properties.of()));
}
