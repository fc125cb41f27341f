package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server packet sent when a player writes a message to another faction.
 * <p>
 * The server receives the target faction name and message text, validates permissions
 * (sender must be COMMANDER, CO_LEADER, LEADER, or CREATOR), checks for self-targeting
 * and faction existence, and searches the online target faction members to notify them
 * of the new incoming diplomatic message.
 * </p>
 */
public class PacketDiplomaticMessage implements CustomPacketPayload {
    /** The unique identifier for this packet type. */
    public static final Type<PacketDiplomaticMessage> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "diplomatic_message"));

    /** The stream codec used to serialize and deserialize this packet. */
    public static final StreamCodec<FriendlyByteBuf, PacketDiplomaticMessage> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketDiplomaticMessage.encode(buf, msg),
            buf -> PacketDiplomaticMessage.decode(buf));

    /** The target faction name. */
    private final String targetFaction;
    /** The diplomatic message payload. */
    private final String msg;

    /**
     * Returns the unique packet type identifier.
     *
     * @return the {@link #TYPE} constant.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Constructs a new diplomatic message packet for the given target faction.
     *
     * @param targetFaction  The name of the target faction.
     * @param msg            The message contents.
     */
    public PacketDiplomaticMessage(String targetFaction, String msg) {
        this.targetFaction = targetFaction;
        this.msg = msg;
    }

    /**
     * Serializes the packet data into the provided byte buffer for network transmission.
     *
     * @param b  The buffer to write data into.
     * @param m  The packet instance.
     */
    public static void encode(FriendlyByteBuf b, PacketDiplomaticMessage m) {
        b.writeUtf(m.targetFaction);
        b.writeUtf(m.msg);
    }

    /**
     * Deserializes the packet data from the provided byte buffer.
     *
     * @param b  The buffer to read data from.
     * @return   A new {@link PacketDiplomaticMessage} instance.
     */
    public static PacketDiplomaticMessage decode(FriendlyByteBuf b) {
        return new PacketDiplomaticMessage(b.readUtf(), b.readUtf());
    }

    /**
     * Handles the diplomatic message submission packet on the server side.
     * <p>
     * Validates the request (sender is in a faction, sender has rank COMMANDER+, 
     * target faction exists, target faction is not self) and:
     * 1. Adds the message to the target faction's incoming messages: {@link Faction#addIncomingMessage}.
     * 2. Sends a success notification back to the originating player.
     * 3. Dispatches a notification message to any online target faction members.
     * </p>
     *
     * @param m        The received packet instance.
     * @param context  The network packet context.
     */
    public static void handle(PacketDiplomaticMessage m, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager man = FactionManager.get(player.getServer());
            Faction myFac = man.getFactionByPlayer(SwitchyIdentity.id(player));
            if (myFac == null) return;

            FactionRank rank = myFac.getMembers().get(SwitchyIdentity.id(player));
            // The rank whitelist is COMMANDER and above; a null rank is rejected along with the
            // others.
            if (rank != FactionRank.COMMANDER && rank != FactionRank.CO_LEADER && rank != FactionRank.LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.diplomacy.no_permission"));
                return;
            }

            // The target is looked up by name, so the text must match a faction name exactly as
            // getFactionByName compares it.
            Faction targetFac = man.getFactionByName(m.targetFaction);
            if (targetFac == null) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.diplomacy.target_not_found", m.targetFaction));
                return;
            }
            
            // Compared by id, not name, so a faction can never message itself.
            if (targetFac.getId().equals(myFac.getId())) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.diplomacy.cannot_message_self"));
                return;
            }

            // The message is stored before notifying, so offline target members still find it in
            // the inbox.
            targetFac.addIncomingMessage(myFac.getName(), player.getName().getString(), m.msg);
            man.setDirty();

            NotificationUtil.send(player, Component.translatable("msg.factionfriction.diplomacy.sent", targetFac.getName()));

            MinecraftServer server = player.getServer();
            // Every online member of the target faction is told, whatever their rank.
            for (UUID id : targetFac.getMembers().keySet()) {
                ServerPlayer p = SwitchyIdentity.online(server, id);
                if (p != null) {
                    NotificationUtil.send(p, Component.translatable("msg.factionfriction.diplomacy.received", myFac.getName()));
                }
            }
        });
    }
}
