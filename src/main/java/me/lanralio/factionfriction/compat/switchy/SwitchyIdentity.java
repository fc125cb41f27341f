/*
 * Gives each Switchy profile of a player account its own faction identity UUID, and falls back to
 * the account UUID whenever no profile can be read. The Switchy player data is reached by
 * reflection in data(). id() reads the current profile name, asks FactionManager for the matching
 * identity, and caches it per data object. poll() and refresh() notice identity changes and resend
 * faction, team, claim and invite state to the client. renamed() and deleted() only act on data
 * objects that id() has already linked to a player through owners. sync() stores the client's view
 * so that id() also works for client-side players.
 */
package me.lanralio.factionfriction.compat.switchy;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.lanralio.factionfriction.compat.xaero.XaeroClaimSync;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketSyncInvite;
import me.lanralio.factionfriction.util.WarNetworkUtil;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Resolves a separate identity for each Switchy profile of a vanilla account. */
public final class SwitchyIdentity {
    /**
     * Maps each Switchy data object back to the player that last resolved it, so renamed() and
     * deleted() can find the player. The reference is weak so a stale player object is not kept
     * alive.
     */
    private static final Map<Object, WeakReference<ServerPlayer>> owners = new WeakHashMap<>();
    /**
     * One cached lookup. It is only reused while the account UUID, profile name and player name
     * all still match.
     */
    private record IdentityCache(UUID account, String profile, String name, UUID identity) {}
    private static final Map<Object, IdentityCache> identities = new WeakHashMap<>();
    /**
     * Resolved once by data(). A set unavailable flag means the Switchy class could not be found,
     * and it stays set for the rest of the run.
     */
    private static Method dataMethod;
    private static Method currentMethod;
    private static boolean unavailable;
    /**
     * Last identity seen per online player. poll() compares against it to detect profile switches.
     */
    private static final Map<ServerPlayer, UUID> activeIdentities = new WeakHashMap<>();
    /**
     * Client-side copy set by sync(). id() returns clientIdentity only for a non-server Player
     * whose UUID equals clientAccount.
     */
    private static UUID clientAccount;
    private static UUID clientIdentity;

    private SwitchyIdentity() {}

    public static UUID id(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            Object data = data(player);
            // Without Switchy data, or off a server, the account UUID is the identity.
            if (data == null || player.getServer() == null) return entity.getUUID();
            try {
                String profile = (String) currentMethod.invoke(data);
                if (profile == null || profile.isBlank()) return entity.getUUID();
                String name = player.getGameProfile().getName();
                IdentityCache cached = identities.get(data);
                WeakReference<ServerPlayer> owner = owners.get(data);
                // Registers or replaces the owner here, before any early return. This ensures that
                // later rename or delete callbacks for this data object reach this player.
                if (owner == null || owner.get() != player) owners.put(data, new WeakReference<>(player));
                // Example: the profile switches from "main" to "alt". The profile field no longer
                // matches, so FactionManager is asked again and the cache entry is replaced.
                if (cached != null && cached.account().equals(entity.getUUID()) && cached.profile().equals(profile) && cached.name().equals(name)) return cached.identity();
                UUID identity = FactionManager.get(player.getServer()).profileIdentity(entity.getUUID(), profile, name);
                identities.put(data, new IdentityCache(entity.getUUID(), profile, name, identity));
                return identity;
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot resolve active Switchy profile", exception);
            }
        }
        return entity instanceof Player && entity.getUUID().equals(clientAccount) && clientIdentity != null
                ? clientIdentity : entity.getUUID();
    }

    private static Object data(ServerPlayer player) {
        if (unavailable) return null;
        try {
            if (dataMethod == null) {
                // Loaded through the player's own class loader without initialising it. The lookup
                // only succeeds when the class is visible to that loader.
                Class<?> duck = Class.forName("dev.sisby.switchy.duck.SwitchyPlayer", false,
                        player.getClass().getClassLoader());
                dataMethod = duck.getMethod("switchy$getPlayerData");
                currentMethod = dataMethod.getReturnType().getMethod("current");
            }
            // A player object that does not implement the Switchy interface yields null, so id()
            // falls back to the account UUID.
            if (!dataMethod.getDeclaringClass().isInstance(player)) return null;
            return dataMethod.invoke(player);
        } catch (ClassNotFoundException exception) {
            unavailable = true;
            return null;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot access Switchy player data", exception);
        }
    }

    public static void poll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID identity = id(player);
            UUID previous = activeIdentities.put(player, identity);
            // On a player's first poll, previous is null and equals() is false, so every newly
            // seen player is refreshed once.
            if (!identity.equals(previous)) refresh(player);
        }
    }

    /** Finds the online player whose identity equals the requested profile identity exactly. */
    public static ServerPlayer online(MinecraftServer server, UUID identity) {
        if (server == null || identity == null) return null;
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (identity.equals(id(player))) return player;
        return null;
    }

    /** Returns the stored display name of an identity, falling back to the profile cache or a shortened UUID. */
    public static String name(MinecraftServer server, UUID identity) {
        if (identity == null) return "Unknown";
        String label = FactionManager.get(server).identityName(identity);
        if (label != null) return label;
        return server.getProfileCache().get(identity)
                .map(profile -> profile.getName()).orElse(identity.toString().substring(0, 8));
    }

    /** Stores the client's account and identity; returns whether either changed. */
    public static boolean sync(UUID account, UUID identity) {
        // On the first call both stored fields are null, so the result is true.
        boolean changed = !identity.equals(clientIdentity) || !account.equals(clientAccount);
        clientAccount = account;
        clientIdentity = identity;
        return changed;
    }

    public static void renamed(Object data, String oldName, String newName) {
        // Returns silently if id() never resolved this data object, because there is then no owner
        // to update.
        ServerPlayer player = owner(data);
        if (player == null || player.getServer() == null) return;
        // Drops the cached identity so the next id() call looks it up again under the new name.
        identities.remove(data);
        FactionManager.get(player.getServer()).renameProfile(player.getUUID(), oldName, newName,
                player.getGameProfile().getName());
        refresh(player);
    }

    public static void deleted(Object data, String profile) {
        ServerPlayer player = owner(data);
        if (player == null || player.getServer() == null) return;
        identities.remove(data);
        FactionManager.get(player.getServer()).deleteProfile(player.getUUID(), profile, player.getServer());
        refresh(player);
    }

    private static ServerPlayer owner(Object data) {
        WeakReference<ServerPlayer> ref = owners.get(data);
        return ref == null ? null : ref.get();
    }

    public static void refresh(ServerPlayer previous) {
        MinecraftServer server = previous.getServer();
        if (server == null) return;
        UUID account = previous.getUUID();
        // Deferred to the server task queue; the player is looked up again by account when it runs.
        server.execute(() -> {
            // Looked up again by account UUID, because the player object passed in may have been
            // replaced or may have gone offline before the task runs.
            ServerPlayer player = server.getPlayerList().getPlayer(account);
            if (player == null) return;
            // Recorded here so the next poll() does not see the new identity as a change and
            // refresh a second time.
            activeIdentities.put(player, id(player));
            WarNetworkUtil.clearHud(player);
            ChatEventHandler.updatePlayerTeam(player);
            ChatEventHandler.syncFactionToClient(player);
            XaeroClaimSync.sendTo(player);
            // Invites are stored per identity, so the invite for the current profile is sent. If
            // there is no invite, or the faction no longer exists, the packet carries false and an
            // empty name.
            UUID inviteId = FactionManager.get(server).getInvite(id(player));
            Faction invitedFaction = inviteId == null ? null : FactionManager.get(server).getFactionById(inviteId);
            FFNetwork.sendToPlayer(player, new PacketSyncInvite(invitedFaction != null,
                    invitedFaction == null ? "" : invitedFaction.getName()));
        });
    }

}
