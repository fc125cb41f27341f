/*
 * Registers plain block items for the radio, siren and siren pole blocks. registerSimpleBlockItem
 * reuses each block holder's registry name and default item properties, so each item shares its
 * block's id.
 */
package me.lanralio.factionfriction.registry;

import net.minecraft.world.item.BlockItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("factionfriction");

    // Register the Radio Item
    public static final DeferredItem<BlockItem> RADIO = ITEMS.registerSimpleBlockItem(ModBlocks.RADIO);

    public static final DeferredItem<BlockItem> SIREN = ITEMS.registerSimpleBlockItem(ModBlocks.SIREN);
    public static final DeferredItem<BlockItem> SIREN_POLE = ITEMS.registerSimpleBlockItem(ModBlocks.SIREN_POLE);
}
