/*
 * Runs one player through two profiles of the profile mod on a test host that has a client, and
 * checks that each profile carries its own faction. The main profile keeps the account UUID and
 * the alt profile gets a different one. Switching profiles swaps the client's faction data and
 * replaces the open faction screen with a fresh one. Renaming and deleting profiles are then
 * checked against the faction manager: a deleted profile loses its membership and identity name,
 * while the faction it made stays with another leader.
 */
package me.lanralio.factionfriction.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import dev.sisby.switchy.data.SwitchyPlayerData;

import me.lanralio.factionfriction.TestHost;
import me.lanralio.factionfriction.client.screen.MainFactionScreen;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The profile mod's job: each profile of a player is its own faction identity. */
class ProfilesTest {

    @Test
    void eachProfileIsItsOwnFactionIdentity() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        SwitchyPlayerData data = alice.switchy$getPlayerData();
        SwitchyPlayerData.Profile main = data.newProfile("main"), alt = data.newProfile("alt");
        // Each switch is followed by 40 ticks before anything is read, giving the change time to
        // reach the server identity and the client's faction data.
        data.switchProfile(main, alice, null);
        host.tick(40);
        // On the main profile the faction identity is the account UUID itself.
        assertEquals(alice.getUUID(), SwitchyIdentity.id(alice));
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        // K opens the faction screen, and the reference kept here lets the switch below show the
        // screen was rebuilt.
        Minecraft.getInstance().pressKey(InputConstants.KEY_K);
        host.tick(1);
        Screen open = Minecraft.getInstance().screen;
        assertEquals("North", ClientFactionData.getFactionName());

        data.switchProfile(alt, alice, null);
        host.tick(40);
        UUID altId = SwitchyIdentity.id(alice);
        assertNotEquals(alice.getUUID(), altId);
        assertFalse(ClientFactionData.hasFaction());
        assertTrue(Minecraft.getInstance().screen instanceof MainFactionScreen);
        // The screen is still a faction screen but a new object, so the switch reopened it with
        // the alt profile's empty data.
        assertNotSame(open, Minecraft.getInstance().screen);
        host.command(null, "/ffadmin createfaction \"South\" SOU ff3333 Alice");
        FactionManager manager = FactionManager.get(host.server);
        assertEquals("South", manager.getFactionByPlayer(altId).getName());
        // South keeps its leader when its creator's profile goes.
        ServerPlayer bob = host.join("Bob");
        manager.addMember(bob.getUUID(), manager.getFactionByPlayer(altId).getId());
        manager.getFactionByPlayer(bob.getUUID()).getMembers().put(bob.getUUID(), FactionRank.LEADER);

        data.switchProfile(main, alice, null);
        host.tick(40);
        assertEquals("North", ClientFactionData.getFactionName());
        data.renameProfile("main", "war");
        // The test reports the rename itself; the identity stays the account UUID and the display
        // name takes the new profile name in brackets.
        SwitchyIdentity.renamed(data, "main", "war");
        assertEquals(alice.getUUID(), SwitchyIdentity.id(alice));
        assertEquals("Alice [war]", SwitchyIdentity.name(host.server, alice.getUUID()));
        delete(data, "war");
        delete(data, "alt");
        assertNull(manager.getFactionByPlayer(altId));
        assertEquals("South", manager.getFactionByPlayer(bob.getUUID()).getName());
        assertNull(manager.identityName(altId));
        assertEquals("North", manager.getFactionByPlayer(alice.getUUID()).getName());
    }

    /** Deletes the profile and, as the mod's mixin does on return, tells the mod when one was deleted. */
    private static void delete(SwitchyPlayerData data, String profile) {
        // Only a non-null return from deleteProfile counts as a deletion, so an unknown profile
        // name never reaches SwitchyIdentity.deleted.
        if (data.deleteProfile(profile) != null) SwitchyIdentity.deleted(data, profile);
    }
}
