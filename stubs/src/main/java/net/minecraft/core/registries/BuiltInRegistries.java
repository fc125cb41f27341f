// Stand-in for the game's BuiltInRegistries: the registries holding the game's and the mods' entries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final ResourceLocation AIR = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, AIR);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, AIR);
    /**
     * Has no default entry here, so an unknown id gives null, whereas the game's entity type
     * registry falls back to the pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB, null);

    private BuiltInRegistries() {
    }

    /** The registry a registry key names, for DeferredRegister. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(net.minecraft.resources.ResourceKey<? extends Registry<T>> key) {
        // Only these six registries are searched, and any other key throws, where the game has
        // many more built-in registries.
        for (Registry<?> registry : new Registry<?>[] {BLOCK, ITEM, ENTITY_TYPE, BLOCK_ENTITY_TYPE, SOUND_EVENT, CREATIVE_MODE_TAB}) {
            if (registry.key().equals(key)) return (Registry<T>) registry;
        }
        throw new IllegalArgumentException("No registry " + key);
    }
}
