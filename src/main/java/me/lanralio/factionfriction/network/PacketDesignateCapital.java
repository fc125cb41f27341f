package me.lanralio.factionfriction.network;

import java.util.LinkedHashSet;
import java.util.Set;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.util.CapitalSelection;
import me.lanralio.factionfriction.util.DimensionUtil;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server packet sent when a faction leader designates their
 * faction's capital area.
 * <p>
 * Carries a set of claimed chunk long-keys; an empty set removes the capital.
 * The server validates that the set has the configured size, that every chunk
 * belongs to the player's faction, that the set is edge-connected, that no war
 * operation is in progress, and that the player's rank permits the action
 * (CREATOR or LEADER, or CO_LEADER in a dictatorship).
 * On success, writes the set as the faction's new capital and marks manager data as dirty.
 * </p>
 */
public class PacketDesignateCapital implements CustomPacketPayload {
    /** The unique identifier for this packet type. */
    public static final Type<PacketDesignateCapital> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "designate_capital"));

    /** The stream codec used to serialize and deserialize this packet. */
    public static final StreamCodec<FriendlyByteBuf, PacketDesignateCapital> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketDesignateCapital.encode(buf, msg),
            buf -> PacketDesignateCapital.decode(buf));

    /** The packed long-keys of every chunk in the requested capital area. */
    private final Set<Long> chunks;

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
     * Constructs a new capital designation packet for the given chunks.
     *
     * @param chunks  The set of packed chunk long-keys to set as capital.
     */
    public PacketDesignateCapital(Set<Long> chunks) {
        // Set.copyOf makes the field immutable and throws on a null element.
        this.chunks = Set.copyOf(chunks);
    }

    /**
     * Serializes the packet data into the provided byte buffer for network transmission.
     *
     * @param buf  The buffer to write data into.
     * @param msg  The packet instance.
     */
    public static void encode(FriendlyByteBuf buf, PacketDesignateCapital msg) {
        buf.writeVarInt(msg.chunks.size());
        for (long chunk : msg.chunks) buf.writeLong(chunk);
    }

    /**
     * Deserializes the packet data from the provided byte buffer.
     *
     * @param buf  The buffer to read data from.
     * @return     A new {@link PacketDesignateCapital} instance.
     */
    public static PacketDesignateCapital decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Rejects negative and oversized counts before any allocation, so the loop reads at most
        // 256 longs.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid capital size");
        }
        Set<Long> chunks = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            // A repeated key fails the whole decode instead of being merged silently.
            if (!chunks.add(buf.readLong())) throw new IllegalArgumentException("Duplicate capital chunk");
        }
        return new PacketDesignateCapital(chunks);
    }

    /**
     * Handles the capital designation packet on the server side.
     * <p>
     * Validates the request (player in faction, faction is not a team,
     * dimension supports factions, player has correct rank, a non-empty set has the
     * configured size, belongs to the faction and is connected, no war operations are running) and:
     * 1. Delegates capital designation to the {@link me.lanralio.factionfriction.faction.Faction} object.
     * 2. Marks the central save data as dirty.
     * 3. Responds with informational notifications.
     * 4. Resynchronizes the faction status back to the requesting client.
     * </p>
     *
     * @param msg      The received packet instance.
     * @param context  The network packet context.
     */
    public static void handle(PacketDesignateCapital msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            // Factions of TEAM tier, and dimensions with factions disabled, are ignored without
            // any notification.
            if (faction == null || faction.getTier() == FactionTier.TEAM || !DimensionUtil.isFactionsEnabled(player.level())) return;

            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            // CO_LEADER passes only in a dictatorship; a missing rank of null fails every
            // comparison here.
            if (rank != FactionRank.CREATOR && rank != FactionRank.LEADER
                    && (!faction.isDictatorship() || rank != FactionRank.CO_LEADER)) return;

            // An empty set skips the size, ownership and connectivity checks because it means
            // "remove the capital".
            if (!msg.chunks.isEmpty() && (msg.chunks.size() != FFConfig.CAPITAL_CHUNK_COUNT.get()
                    || !faction.getClaimedChunks().containsAll(msg.chunks)
                    || !CapitalSelection.isConnected(msg.chunks))) {
                NotificationUtil.send(player,
                        Component.literal("Select exactly " + FFConfig.CAPITAL_CHUNK_COUNT.get()
                        + " edge-connected chunks belonging to your faction."));
                return;
            }
            // This check also blocks removing the capital while an operation is running.
            if (WarOperationUtil.isFactionInOperation(manager, faction.getId())) {
                NotificationUtil.send(player, Component.literal("You cannot move your capital during an operation."));
                return;
            }
            faction.designateCapital(msg.chunks);
            // Marked dirty after the change, so the new capital set is saved.
            manager.setDirty();
            NotificationUtil.send(player, msg.chunks.isEmpty() ? Component.literal("Capital removed.")
                    : Component.translatable("msg.factionfriction.capital.formed"));
            ChatEventHandler.syncFactionToClient(player);
        });
    }
}
