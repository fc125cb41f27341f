/*
 * Sends each online player the position, name and dimension of the other online members of their
 * faction. Players whose faction is missing get an empty list, and so does everyone when teammate
 * display is off. Faction membership is looked up through SwitchyIdentity ids, while each entry
 * carries the member's real UUID and profile name.
 */
package me.lanralio.factionfriction.compat.map;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketSyncTeammates;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TeammateMapSync {
    private TeammateMapSync() {
    }

    public static void sync(MinecraftServer server) {
        FactionManager manager = FactionManager.get(server);
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            List<PacketSyncTeammates.Entry> entries = new ArrayList<>();
            // A packet is sent to every player even when the list stays empty, so a viewer with
            // display off or no faction still receives an update with no entries.
            if (FFConfig.SHOW_TEAMMATES_ON_MAPS.get()) {
                Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(viewer));
                if (faction != null) {
                    for (UUID memberId : faction.getMembers().keySet()) {
                        // The viewer is matched by its SwitchyIdentity id, the same key the member
                        // map uses, so it is never listed as its own teammate.
                        if (memberId.equals(SwitchyIdentity.id(viewer))) {
                            continue;
                        }
                        // Members who cannot be resolved to an online player are left out, so only
                        // members who are online appear.
                        ServerPlayer member = SwitchyIdentity.online(server, memberId);
                        if (member == null) {
                            continue;
                        }
                        entries.add(new PacketSyncTeammates.Entry(
                                member.getUUID(),
                                member.getGameProfile().getName(),
                                member.getX(),
                                member.getY(),
                                member.getZ(),
                                member.level().dimension().location().toString()
                        ));
                    }
                }
            }
            FFNetwork.sendToPlayer(viewer, new PacketSyncTeammates(entries));
        }
    }
}
