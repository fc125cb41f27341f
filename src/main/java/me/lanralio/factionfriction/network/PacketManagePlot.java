/*
 * Lets a faction member unassign a chunk plot, or grant or revoke another member's access to it.
 * The payload holds an Action, the chunk as a long key, an optional target UUID and an allowed
 * flag. The handler runs on the server thread, finds the sender's faction and the owner of the
 * plot at that chunk, and drops the request silently if any check fails. Management rights come
 * from PacketRequestPlots.canManage. After a change the faction is marked dirty and the sender
 * receives an updated plot list.
 */
package me.lanralio.factionfriction.network;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketManagePlot implements CustomPacketPayload {
    public static final Type<PacketManagePlot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "manage_plot"));
    public static final StreamCodec<FriendlyByteBuf, PacketManagePlot> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> PacketManagePlot.encode(buf, msg),
        buf -> PacketManagePlot.decode(buf)
    );

    /**
     * TOGGLE_ACCESS reads target and allowed; UNASSIGN uses only the chunk.
     */
    public enum Action { UNASSIGN, TOGGLE_ACCESS }

    private final Action action;
    private final long chunk;
    private final UUID target;
    private final boolean allowed;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This form is used for UNASSIGN, which needs no target or flag.
     */
    public PacketManagePlot(Action action, long chunk) { this(action, chunk, null, false); }

    public PacketManagePlot(Action action, long chunk, UUID target, boolean allowed) {
        this.action = action;
        this.chunk = chunk;
        this.target = target;
        this.allowed = allowed;
    }

    public static void encode(FriendlyByteBuf buf, PacketManagePlot msg) {
        buf.writeEnum(msg.action);
        buf.writeLong(msg.chunk);
        // A presence flag is written before the UUID so a null target costs one byte; decode reads
        // the same flag to decide whether a UUID follows.
        buf.writeBoolean(msg.target != null);
        if (msg.target != null) buf.writeUUID(msg.target);
        buf.writeBoolean(msg.allowed);
    }

    public static PacketManagePlot decode(FriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        long chunk = buf.readLong();
        UUID target = buf.readBoolean() ? buf.readUUID() : null;
        boolean allowed = buf.readBoolean();
        return new PacketManagePlot(action, chunk, target, allowed);
    }

    public static void handle(PacketManagePlot msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) {
                return;
            }

            UUID owner = faction.getChunkPlots().get(msg.chunk);
            // Chunks with no assigned owner are left alone for both actions.
            if (owner == null) {
                return;
            }

            boolean authority = PacketRequestPlots.canManage(faction, SwitchyIdentity.id(player));
            if (msg.action == Action.UNASSIGN) {
                if (!authority) {
                    return;
                }
                // The chunk's permission entry is dropped along with the plot so no access list
                // outlives it.
                faction.getChunkPlots().remove(msg.chunk);
                faction.getPlotPermissions().remove(msg.chunk);
            } else {
                // && binds tighter than ||, so the sender needs authority or ownership, and
                // separately the target must be present, must not be the owner, and must be a
                // member of this faction.
                if (!authority && !owner.equals(SwitchyIdentity.id(player))
                    || msg.target == null
                    || msg.target.equals(owner)
                    || !faction.getMembers().containsKey(msg.target)) {
                    return;
                }

                // The stored set is copied so it is not edited in place, and the default Set.of()
                // is immutable.
                HashSet<UUID> permissions = new HashSet<>(faction.getPlotPermissions().getOrDefault(msg.chunk, Set.of()));
                if (msg.allowed) {
                    permissions.add(msg.target);
                } else {
                    permissions.remove(msg.target);
                }
                // Empty sets are removed rather than stored, so an existing entry always lists at
                // least one member.
                if (permissions.isEmpty()) {
                    faction.getPlotPermissions().remove(msg.chunk);
                } else {
                    faction.getPlotPermissions().put(msg.chunk, permissions);
                }
            }

            manager.setDirty();
            PacketRequestPlots.sendPlotUpdate(player);
        });
    }
}
