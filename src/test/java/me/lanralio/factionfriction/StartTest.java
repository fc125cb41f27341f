/*
 * Two startup tests: one checks what the mod registers when the server boots, and one follows
 * faction creation from the key-opened screen to the server's faction data and the client's mirror
 * of it. Both build a fresh TestHost; the second also joins a client player and presses buttons
 * located by their translated labels.
 */
package me.lanralio.factionfriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.mojang.blaze3d.platform.InputConstants;

import me.lanralio.factionfriction.client.screen.MainFactionScreen;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.registry.ModCreativeTabs;
import me.lanralio.factionfriction.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class StartTest {

    /**
     * After loading, the mod has registered 62 payload types in its namespace, the ff, fc and
     * ffadmin commands, three blocks each with an item, four sound events, a creative tab holding
     * the three items in order, and a capital chunk count of 4.
     */
    @Test
    void modBootsThroughTheLoader() {
        TestHost host = new TestHost();
        // Only registrations under the mod's namespace are counted, so payloads from other mods do
        // not change this number.
        long payloads = NetworkRegistry.getRegistrations().stream().filter(r -> r.type().id().getNamespace().equals("factionfriction")).count();
        assertEquals(62, payloads);
        Set<String> commands = host.server.getCommands().getDispatcher().getRoot().getChildren().stream().map(node -> node.getName()).collect(Collectors.toSet());
        // The command names are listed in the failure message so a missing one is easy to spot.
        assertTrue(commands.containsAll(Set.of("ff", "fc", "ffadmin")), commands::toString);
        for (String name : List.of("radio", "siren", "siren_pole")) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("factionfriction", name);
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id) && BuiltInRegistries.ITEM.containsKey(id), name);
        }
        for (String sound : List.of("radio_eas", "siren_attack", "siren_pass", "ritual_morse")) {
            assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(ResourceLocation.fromNamespaceAndPath("factionfriction", sound)), sound);
        }
        assertEquals(List.of(ModItems.RADIO.get(), ModItems.SIREN.get(), ModItems.SIREN_POLE.get()),
                ModCreativeTabs.FACTION_FRICTION.get().getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertEquals(4, FFConfig.CAPITAL_CHUNK_COUNT.get());
    }

    @Test
    void createFactionFromTheScreenReachesServerAndClient() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        Minecraft mc = Minecraft.getInstance();
        // Pressing K opens the main faction screen once a tick has run.
        mc.pressKey(InputConstants.KEY_K);
        host.tick(1);
        MainFactionScreen screen = assertInstanceOf(MainFactionScreen.class, mc.screen);

        ((Button) TestHost.widget(screen, TestHost.text("gui.factionfriction.button.create_faction"))).onPress();
        ((EditBox) TestHost.widget(mc.screen, TestHost.text("gui.factionfriction.label.name"))).setValue("Northwind");
        ((EditBox) TestHost.widget(mc.screen, TestHost.text("gui.factionfriction.label.acronym"))).setValue("nw");
        ((EditBox) TestHost.widget(mc.screen, TestHost.text("gui.factionfriction.label.color"))).setValue("3366FF");
        ((Button) TestHost.widget(mc.screen, TestHost.text("gui.factionfriction.button.create"))).onPress();

        // The lowercase acronym nw is stored as NW, and the client's faction data receives the new
        // name without any extra ticks.
        var faction = FactionManager.get(host.server).getFactionByPlayer(alice.getUUID());
        assertEquals("Northwind", faction.getName());
        assertEquals("NW", faction.getSlug());
        assertEquals("Northwind", ClientFactionData.getFactionName());
    }
}
