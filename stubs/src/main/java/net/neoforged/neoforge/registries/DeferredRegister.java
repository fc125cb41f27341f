// Stand-in for NeoForge's DeferredRegister: entries named now and created, in order, when the mod bus posts their registry's RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean registered;

    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Function<ResourceLocation, ? extends I> factory) {
        void create(Registry<T> registry) {
            I value = factory.apply(holder.getId());
            Registry.register(registry, holder.getId(), value);
            holder.bind(value);
        }
    }

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return register(name, id -> supplier.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> factory) {
        return add(new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name)), factory);
    }

    protected <I extends T, H extends DeferredHolder<T, I>> H add(H holder, Function<ResourceLocation, ? extends I> factory) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        entries.add(new Entry<>(holder, factory));
        return holder;
    }

    /** Creates the entries when the mod bus posts the RegisterEvent of this register's registry. */
    public void register(IEventBus bus) {
        // Each call adds another listener in this stub, so a second call would create and register
        // every entry again; NeoForge instead throws when one DeferredRegister is registered to an
        // event bus more than once.
        bus.addListener(RegisterEvent.class, event -> {
            if (!event.getRegistryKey().equals(registryKey)) return;
            registered = true;
            Registry<T> registry = BuiltInRegistries.byKey(registryKey);
            for (Entry<T, ?> entry : entries) entry.create(registry);
        });
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return add(new DeferredBlock<>(ResourceLocation.fromNamespaceAndPath(namespaceOf(this), name)), id -> supplier.get());
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        /** A plain block item named after the block. */
        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredHolder<Block, ? extends Block> block) {
            return add(new DeferredItem<>(block.getId()), id -> new BlockItem(block.get(), new Item.Properties()));
        }
    }

    private static String namespaceOf(DeferredRegister<?> register) {
        return register.namespace;
    }
}
