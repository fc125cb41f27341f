/*
 * Carries the receiving player's own faction summary, conflict state and server rules from server
 * to client, then applies them to client-side stores. The server builds the packet with the
 * constructor and then calls withContext with the target player to fill in the player ids, capital
 * rules and government. decode mirrors encode field by field and rebuilds the same state on the
 * client. handle defers ClientHandler.apply to the client main thread. There, a changed identity
 * first wipes cached faction, invite and glow data, then the new values are stored and open
 * screens are refreshed.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.client.ClientAttackGlowData;
import me.lanralio.factionfriction.client.ClientWarHudData;
import me.lanralio.factionfriction.client.screen.MainFactionScreen;
import me.lanralio.factionfriction.client.sound.SirenSoundManager;
import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionGovernment;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSyncFaction implements CustomPacketPayload {
    /**
     * Channel id the payload is registered under; both sides must use the same namespace and path
     * for the packet to be routed here.
     */
    public static final Type<PacketSyncFaction> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_faction"));
    /**
     * Delegates to encode and decode, so the wire layout is defined by that one pair of methods.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketSyncFaction> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketSyncFaction.encode(buf, msg),
            buf -> PacketSyncFaction.decode(buf)
    );

    private final boolean hasFaction;
    private final String name, slug;
    private final FactionTier tier;
    private final int color, kills, landGained, landLost, memberCount, claimCount;
    private final FactionRank myRank;
    private final String conflictType, conflictEnemy;
    private final long justificationReadyTime;
    private final boolean awaitingAdminApproval;
    private final String operationName, operationState;
    private final boolean incomingOperation;
    private final int operationTargets;
    private final boolean hasOperationDraft;
    private final List<String> conflictHistory;
    /**
     * The fields from here down are not final because they are filled after construction: by
     * withContext before sending, or by decode after its constructor call. Until then identity
     * holds the same object as account.
     */
    private UUID account = new UUID(0L,0L);
    private UUID identity = account;
    /**
     * A packet sent without calling withContext carries these defaults: capitalSize 4,
     * protectedCapitals false and HIERARCHICAL government.
     */
    private int capitalSize = 4;
    private boolean protectedCapitals;
    private FactionGovernment government = FactionGovernment.HIERARCHICAL;

    /**
     * Must run on the server before the packet is sent. It returns this so it can be chained after
     * new. The faction lookup uses identity, not the raw player UUID, so government follows
     * whatever SwitchyIdentity.id returns. If no faction is found, government keeps its default.
     */
    public PacketSyncFaction withContext(ServerPlayer player) {
        account = player.getUUID();
        identity = SwitchyIdentity.id(player);
        capitalSize = FFConfig.CAPITAL_CHUNK_COUNT.get();
        protectedCapitals = FFConfig.PROTECT_CAPITALS_FROM_ATTACKS.get();
        Faction faction = FactionManager.get(player.getServer()).getFactionByPlayer(identity);
        if (faction != null) government = faction.getGovernment();
        return this;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public PacketSyncFaction(boolean hasFaction, String name, String slug, FactionTier tier, int color, int kills,
                             int landGained, int landLost, int memberCount, int claimCount, FactionRank myRank, String conflictType, String conflictEnemy, long justificationReadyTime, boolean awaitingAdminApproval, String operationName, String operationState, boolean incomingOperation, int operationTargets, boolean hasOperationDraft, List<String> conflictHistory) {
        this.hasFaction = hasFaction;
        this.name = name;
        this.slug = slug;
        this.tier = tier;
        this.color = color;
        this.kills = kills;
        this.landGained = landGained;
        this.landLost = landLost;
        this.memberCount = memberCount;
        this.claimCount = claimCount;
        this.myRank = myRank;
        this.conflictType = conflictType;
        this.conflictEnemy = conflictEnemy;
        this.justificationReadyTime = justificationReadyTime;
        this.awaitingAdminApproval = awaitingAdminApproval;
        this.operationName = operationName;
        this.operationState = operationState;
        this.incomingOperation = incomingOperation;
        this.operationTargets = operationTargets;
        this.hasOperationDraft = hasOperationDraft;
        this.conflictHistory = conflictHistory;
    }

    /**
     * Writes fields in a fixed order that decode reads back exactly; adding, removing or
     * reordering a field on one side only misaligns every later read. History entries are capped
     * at 256 characters, so a longer entry makes writeUtf throw during encoding.
     */
    public static void encode(FriendlyByteBuf buf, PacketSyncFaction msg) {
        buf.writeBoolean(msg.hasFaction);
        buf.writeUtf(msg.name);
        buf.writeUtf(msg.slug);
        buf.writeEnum(msg.tier);
        buf.writeInt(msg.color);
        buf.writeInt(msg.kills);
        buf.writeInt(msg.landGained);
        buf.writeInt(msg.landLost);
        buf.writeInt(msg.memberCount);
        buf.writeInt(msg.claimCount);
        buf.writeEnum(msg.myRank);
        buf.writeUtf(msg.conflictType);
        buf.writeUtf(msg.conflictEnemy);
        buf.writeLong(msg.justificationReadyTime);
        buf.writeBoolean(msg.awaitingAdminApproval);
        buf.writeUtf(msg.operationName);
        buf.writeUtf(msg.operationState);
        buf.writeBoolean(msg.incomingOperation);
        buf.writeVarInt(msg.operationTargets);
        buf.writeBoolean(msg.hasOperationDraft);
        // History is length-prefixed with the count first, then each entry, so decode knows how
        // many strings to read; an empty list writes only a zero.
        buf.writeVarInt(msg.conflictHistory.size());
        for (String entry : msg.conflictHistory) buf.writeUtf(entry, 256);
        // Context fields go after every constructor field because decode reads them only after it
        // has built the packet.
        buf.writeUUID(msg.account);
        buf.writeUUID(msg.identity);
        buf.writeVarInt(msg.capitalSize);
        buf.writeBoolean(msg.protectedCapitals);
        buf.writeEnum(msg.government);
    }

    /**
     * Reads the constructor fields, builds the packet, then assigns the five context fields
     * directly, since no constructor takes them.
     */
    public static PacketSyncFaction decode(FriendlyByteBuf buf) {
        boolean hasFaction = buf.readBoolean();
        String name = buf.readUtf();
        String slug = buf.readUtf();
        FactionTier tier = buf.readEnum(FactionTier.class);
        int color = buf.readInt();
        int kills = buf.readInt();
        int landGained = buf.readInt();
        int landLost = buf.readInt();
        int memberCount = buf.readInt();
        int claimCount = buf.readInt();
        FactionRank rank = buf.readEnum(FactionRank.class);
        String conflictType = buf.readUtf();
        String conflictEnemy = buf.readUtf();
        long ready = buf.readLong();
        boolean awaitingAdmin = buf.readBoolean();
        String operationName = buf.readUtf();
        String operationState = buf.readUtf();
        boolean incoming = buf.readBoolean();
        int targets = buf.readVarInt();
        boolean draft = buf.readBoolean();
        int count = buf.readVarInt();
        List<String> history = new ArrayList<>();
        // Reads with the same 256 limit that encode uses, so any entry the server could write is
        // accepted here.
        for (int i = 0; i < count; i++) history.add(buf.readUtf(256));
        PacketSyncFaction packet = new PacketSyncFaction(hasFaction, name, slug, tier, color, kills, landGained, landLost, memberCount, claimCount, rank, conflictType, conflictEnemy, ready, awaitingAdmin, operationName, operationState, incoming, targets, draft, history);
        packet.account = buf.readUUID();
        packet.identity = buf.readUUID();
        packet.capitalSize = buf.readVarInt();
        packet.protectedCapitals = buf.readBoolean();
        packet.government = buf.readEnum(FactionGovernment.class);
        return packet;
    }

    /**
     * enqueueWork moves apply onto the client main thread, where Minecraft screens and the client
     * data stores may be touched.
     */
    public static void handle(PacketSyncFaction msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientHandler.apply(msg));
    }

    private static class ClientHandler {
        /**
         * Order matters: the reset on an identity change runs before the new values are stored, or
         * it would wipe them. For example, if sync reports a change, faction data is first set to
         * no faction with TEAM tier and MEMBER rank, the invite is cleared and the glow sets are
         * emptied. All of this is then overwritten by the values in msg.
         */
        private static void apply(PacketSyncFaction msg) {
            boolean changed = SwitchyIdentity.sync(msg.account, msg.identity);
            if (changed) {
                ClientFactionData.setFactionData(false, "", "", FactionTier.TEAM, 0, 0, 0, 0, 0, 0, FactionRank.MEMBER);
                ClientFactionData.setInviteData(false, "");
                ClientAttackGlowData.update(Collections.emptySet(), Collections.emptySet(), 0);
            }
            // Rules are stored before faction and conflict data, so anything refreshed afterwards
            // sees the current capital size, protection flag and government.
            ClientFactionData.setRules(msg.capitalSize, msg.protectedCapitals, msg.government);
            ClientFactionData.setFactionData(
                    msg.hasFaction, msg.name, msg.slug, msg.tier, msg.color, msg.kills, msg.landGained, msg.landLost, msg.memberCount, msg.claimCount, msg.myRank);
            ClientFactionData.setConflictData(msg.conflictType, msg.conflictEnemy, msg.justificationReadyTime, msg.awaitingAdminApproval, msg.operationName, msg.operationState, msg.incomingOperation, msg.operationTargets, msg.hasOperationDraft, msg.conflictHistory);
            // An open faction screen is swapped for a fresh MainFactionScreen only after an
            // identity change, so it shows the new identity's data instead of old widgets; other
            // screens are left alone.
            if (changed && Minecraft.getInstance().screen instanceof FFScreen) {
                Minecraft.getInstance().setScreen(new MainFactionScreen());
            }
            // Without a faction, the war HUD flags and counters are zeroed, glow targets are
            // cleared and sirens are stopped, so nothing from an earlier faction keeps showing or
            // sounding.
            if (!msg.hasFaction) {
                ClientWarHudData.update(false, false, false, false, false, false, false, false, 0, 0, 0, 0, 0);
                ClientAttackGlowData.update(Collections.emptySet(), Collections.emptySet(), 0);
                SirenSoundManager.stopAllSilently();
            }
            // Runs last, so an open conflict view reads the conflict data stored above.
            MainFactionScreen.refreshConflictIfOpen();
        }
    }
}
