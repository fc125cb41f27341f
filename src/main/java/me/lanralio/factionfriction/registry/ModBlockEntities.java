/*
 * Declares block entity types under the factionfriction namespace for the radio and the siren.
 * Each type pairs a block entity constructor with the one block it may be attached to, looked up
 * from ModBlocks. The builder suppliers run only during registration, when ModBlocks.RADIO and
 * ModBlocks.SIREN are resolved with get(), so these holders can be used only after that.
 */
package me.lanralio.factionfriction.registry;

import me.lanralio.factionfriction.blockentity.RadioBlockEntity;
import me.lanralio.factionfriction.blockentity.SirenBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, "factionfriction"
    );

    // Link BlockEntity class -> radio block
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadioBlockEntity>> RADIO = BLOCK_ENTITIES.register(
            "radio",
            () -> BlockEntityType.Builder.of(RadioBlockEntity::new, ModBlocks.RADIO.get()).build(null)
    );

    /**
     * build(null) gives the type no data-fixer entry, matching the radio registration above.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SirenBlockEntity>> SIREN = BLOCK_ENTITIES.register(
            "siren",
            () -> BlockEntityType.Builder.of(SirenBlockEntity::new, ModBlocks.SIREN.get()).build(null)
    );
}
