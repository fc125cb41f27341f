/*
 * Gathers every faction's claimed chunks into one map keyed by dimension and sends it to clients
 * as a full-sync packet, either to a single player or to everyone. Each send path first checks the
 * two map-display options; when both are off, an empty map is sent rather than no packet. The two
 * broadcast methods share the static signature, so broadcastAll also resets the baseline that
 * broadcastIfChanged compares against, while sendTo leaves it untouched.
 */
package me.lanralio.factionfriction.compat.xaero;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketSyncAllClaims;
import me.lanralio.factionfriction.network.PacketSyncAllClaims.ClaimEntry;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Builds the claim snapshot and sends it to clients.
 *
 * Every snapshot lists all claims under the overworld dimension key.
 */
public class XaeroClaimSync {

    /** Signature of the last broadcast snapshot, used to skip unchanged broadcasts. */
    private static List<String> lastBroadcastSignature = List.of();

    private XaeroClaimSync() {}

    /**
     * Claims are stored as packed longs that new ChunkPos(long) unpacks into x and z. Since the
     * longs carry no dimension, every entry goes under the overworld key.
     */
    private static Map<String, List<ClaimEntry>> buildSnapshot(MinecraftServer server) {
        FactionManager manager = FactionManager.get(server);
        String overworldKey = server.overworld().dimension().location().toString();

        List<ClaimEntry> entries = new ArrayList<>();
        for (Faction faction : manager.getFactions().values()) {
            for (long claim : faction.getClaimedChunks()) {
                ChunkPos pos = new ChunkPos(claim);
                entries.add(new ClaimEntry(pos.x, pos.z, faction.getName(), faction.getColor()));
            }
        }

        // With no claims at all, the map still holds the overworld key with an empty list. That
        // gives an empty signature, the same as Map.of(), so turning the options off while nothing
        // is claimed triggers no broadcast.
        Map<String, List<ClaimEntry>> byDimension = new HashMap<>();
        byDimension.put(overworldKey, entries);
        return byDimension;
    }

    /** Sends the current claim map to a single player. */
    public static void sendTo(ServerPlayer player) {
        Map<String, List<ClaimEntry>> snapshot =
                (FFConfig.SHOW_CLAIMS_ON_XAERO_MAP.get() || FFConfig.SHOW_CLAIMS_ON_JOURNEYMAP.get())
                        ? buildSnapshot(player.getServer())
                        : Map.of();
        FFNetwork.sendToPlayer(player, new PacketSyncAllClaims(snapshot));
    }

    /** Sends the current claim map to every connected client. */
    public static void broadcastAll(MinecraftServer server) {
        Map<String, List<ClaimEntry>> snapshot =
                (FFConfig.SHOW_CLAIMS_ON_XAERO_MAP.get() || FFConfig.SHOW_CLAIMS_ON_JOURNEYMAP.get())
                        ? buildSnapshot(server)
                        : Map.of();
        // Storing the signature here means a following broadcastIfChanged with identical data
        // sends nothing.
        lastBroadcastSignature = signature(snapshot);
        FFNetwork.sendToAll(new PacketSyncAllClaims(snapshot));
    }

    /**
     * Broadcasts only when the claim data differs from the last broadcast.
     */
    public static void broadcastIfChanged(MinecraftServer server) {
        Map<String, List<ClaimEntry>> snapshot =
                (FFConfig.SHOW_CLAIMS_ON_XAERO_MAP.get() || FFConfig.SHOW_CLAIMS_ON_JOURNEYMAP.get())
                        ? buildSnapshot(server)
                        : Map.of();
        List<String> sig = signature(snapshot);
        // Equal lists mean the same claims with the same names and colors, so an unchanged state
        // costs no packet.
        if (sig.equals(lastBroadcastSignature)) return;
        lastBroadcastSignature = sig;
        FFNetwork.sendToAll(new PacketSyncAllClaims(snapshot));
    }

    /** Color-inclusive claim signature — catches recolors, not just add/remove. */
    private static List<String> signature(Map<String, List<ClaimEntry>> snapshot) {
        List<String> sig = new ArrayList<>();
        for (var dim : snapshot.entrySet()) {
            for (ClaimEntry claim : dim.getValue()) {
                // Builds one string per claim in the form dimension|x|z|name|color. Including the
                // color means a recolored faction changes the signature even when no chunk moves.
                sig.add(dim.getKey() + "|" + claim.chunkX + "|" + claim.chunkZ
                        + "|" + claim.factionName + "|" + claim.color);
            }
        }
        // Sorting removes dependence on map and set iteration order. For example, claims (1,2) and
        // (3,4) produce equal signatures whichever order they are visited.
        Collections.sort(sig);
        // The list is immutable because it is kept as static state between calls.
        return List.copyOf(sig);
    }
}
