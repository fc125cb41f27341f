package me.lanralio.factionfriction.network;

import java.util.Map;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.WarData;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server: declares defeat and starts a faction-wide surrender countdown.
 */
public class PacketSurrender implements CustomPacketPayload {

    /** {@link CustomPacketPayload} type identifier for routing. */
    public static final Type<PacketSurrender> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "surrender"));
    /** {@link StreamCodec} description sent over the wire. */
    public static final StreamCodec<FriendlyByteBuf, PacketSurrender> STREAM_CODEC = StreamCodec.of((buf, msg) -> encode(buf, msg), PacketSurrender::decode);

    /**
     * Stable packet identifier returned by {@link #type()}.
     */
    @Override
        public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes data for this packet into the provided Minecraft friendly byte buffer wrapper.
     */
    public static void encode(FriendlyByteBuf buf, PacketSurrender msg) { }

    /**
     * Returns a new packet instance decoded from a buffer.
     */
    public static PacketSurrender decode(FriendlyByteBuf buf) { return new PacketSurrender(); }

    /**
     * Receives and validates this payload on the server thread.
     * Checks the sender's rank and war state, then starts the surrender countdown and notifies both factions.
     */
    public static void handle(PacketSurrender msg, IPayloadContext context) {
        // Runs on the server thread so faction and war state are read and changed without racing
        // the game tick.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager fm = FactionManager.get(player.getServer());
            Faction myFaction = fm.getFactionByPlayer(SwitchyIdentity.id(player));
            if (myFaction == null) return;

            // Rank is looked up by the same identity used to find the faction; a member with no
            // rank entry yields null and is refused below.
            FactionRank senderRank = myFaction.getMembers().get(SwitchyIdentity.id(player));
            if (senderRank != FactionRank.LEADER && senderRank != FactionRank.CO_LEADER && senderRank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.surrender.no_permission"));
                return;
            }

            WarData myWar = myFaction.getWarData();
            // Requires an active war and no countdown already running, so a repeated packet never
            // restarts the timer.
            if (myWar.enemyFactionId == null || myWar.isSurrendering) return;
            // Surrender is refused while this faction runs an operation or another faction has one
            // targeting it.
            if (myWar.activeOperation != null
                    || WarOperationUtil.findIncomingOperation(fm, myFaction.getId()) != null) {
                return;
            }
            Faction enemyFaction = fm.getFactionById(myWar.enemyFactionId);
            if (enemyFaction == null) {
                // Inconsistent link (e.g. partner faction removed) — clear war so state does not stick forever.
                myWar.reset();
                fm.setDirty();
                return;
            }

            // The flag and delay are set before notifying, so the messages show the same remaining
            // seconds that were stored.
            myWar.isSurrendering = true;
            myWar.surrenderTimeRemaining = FFConfig.SURRENDER_DELAY_SECONDS.get();
            // Marks the saved data as changed so the countdown persists across a save.
            fm.setDirty();

            MinecraftServer server = player.getServer();
            // With notifications off, the countdown still starts; only the messages are skipped.
            if (FFConfig.NOTIFY_SURRENDER.get()) {
                notifyFactionPrivileged(server, myFaction, Component.translatable(
                        "msg.factionfriction.surrender.notify_self", myWar.surrenderTimeRemaining));
                notifyFactionPrivileged(server, enemyFaction, Component.translatable(
                        "msg.factionfriction.surrender.notify_enemy", myFaction.getName(), myWar.surrenderTimeRemaining));
            }
        });
    }

    /**
     * Sends only to online members holding one of the five listed ranks; offline members are
     * skipped without error.
     */
    private static void notifyFactionPrivileged(MinecraftServer server, Faction faction, Component msg) {
        for (Map.Entry<UUID, FactionRank> entry : faction.getMembers().entrySet()) {
            FactionRank r = entry.getValue();
            if (r == FactionRank.CREATOR || r == FactionRank.LEADER || r == FactionRank.CO_LEADER
                    || r == FactionRank.COMMANDER || r == FactionRank.MILITARY) {
                ServerPlayer p = SwitchyIdentity.online(server, entry.getKey());
                if (p != null) {
                    NotificationUtil.send(p, msg);
                }
            }
        }
    }
}
