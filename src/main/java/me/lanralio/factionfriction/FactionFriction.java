package me.lanralio.factionfriction;

import me.lanralio.factionfriction.command.FFAdminCommands;
import me.lanralio.factionfriction.command.FFCommands;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.registry.ModBlockEntities;
import me.lanralio.factionfriction.registry.ModBlocks;
import me.lanralio.factionfriction.registry.ModCreativeTabs;
import me.lanralio.factionfriction.registry.ModItems;
import me.lanralio.factionfriction.registry.ModSounds;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The mod's entry point: attaches the registries, payloads, config and commands.
 */
@Mod("factionfriction")
public class FactionFriction {

    public FactionFriction(IEventBus modBus, ModContainer container) {
        // Blocks first: the block entity types resolve their blocks when they are built.
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModSounds.SOUND_EVENTS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        modBus.addListener(FFNetwork::register);
        // SERVER: the server's values are sent to clients, so the screens read the same rules.
        container.registerConfig(ModConfig.Type.SERVER, FFConfig.SPEC);
        NeoForge.EVENT_BUS.addListener(FactionFriction::registerCommands);
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        FFCommands.register(event.getDispatcher());
        FFAdminCommands.register(event.getDispatcher());
    }
}
