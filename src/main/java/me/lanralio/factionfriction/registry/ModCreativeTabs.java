package me.lanralio.factionfriction.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers a single creative mode tab for Faction Friction that
 * groups all of the mod's blocks and items together. The tab's
 * display title is resolved from the {@code itemGroup.factionfriction}
 * translation key.
 */
public final class ModCreativeTabs {

    /**
     * Holds the mod's creative tab; must be registered on the mod event bus for the tab to exist.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB, "factionfriction"
    );

    /**
     * The icon and item list are suppliers, read only once items are registered. Only the three
     * items accepted below appear in the tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FACTION_FRICTION = TABS.register(
            "faction_friction",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.factionfriction"))
                    .icon(() -> ModItems.RADIO.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        output.accept(ModItems.RADIO.get());
                        output.accept(ModItems.SIREN.get());
                        output.accept(ModItems.SIREN_POLE.get());
                    })
                    .build()
    );

    private ModCreativeTabs() {}
}
