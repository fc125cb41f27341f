/*
 * Handles ship requests from the faction UI: renaming a ship, unclaiming one ship, unclaiming all
 * ships the sender claimed or all of the faction's ships, and toggling another player's access.
 * Every field is always written in a fixed order, so decode reads them back without presence
 * flags. On the server thread the handler resolves the sender's faction, whether the sender has
 * faction-wide ship authority, and whether the sender claimed this ship. It then dispatches by
 * action and leaves ship state to FactionManager. Access and rename work at any time, while
 * unclaiming is blocked during an active war or raid; most paths end by sending the sender a ship
 * list update.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketManageShip implements CustomPacketPayload {
    public static final Type<PacketManageShip> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "manage_ship"));
    public static final StreamCodec<FriendlyByteBuf, PacketManageShip> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketManageShip.encode(buf, msg),
            buf -> PacketManageShip.decode(buf)
    );
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    public enum Action { RENAME, UNCLAIM, UNCLAIM_ALL_PERSONAL, UNCLAIM_ALL_FACTION, TOGGLE_ACCESS }

    private final Action action;
    private final UUID shipId;
    private final UUID targetId;
    private final String name;
    private final boolean allowed;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public PacketManageShip(Action action, UUID shipId, String name) {
        this(action, shipId, null, name, false);
    }

    public PacketManageShip(Action action, UUID shipId, UUID targetId, boolean allowed) {
        this(action, shipId, targetId, "", allowed);
    }

    /**
     * Null ids become EMPTY_ID and a null name becomes "", because encode writes every field
     * unconditionally.
     */
    private PacketManageShip(Action action, UUID shipId, UUID targetId, String name, boolean allowed) {
        this.action = action;
        this.shipId = shipId == null ? EMPTY_ID : shipId;
        this.targetId = targetId == null ? EMPTY_ID : targetId;
        this.name = name == null ? "" : name;
        this.allowed = allowed;
    }

    public static void encode(FriendlyByteBuf buf, PacketManageShip msg) {
        buf.writeEnum(msg.action);
        buf.writeUUID(msg.shipId);
        buf.writeUUID(msg.targetId);
        // The 32-character limit applies on both sides, so a longer name cannot be written and a
        // longer one on the wire fails to decode.
        buf.writeUtf(msg.name, 32);
        buf.writeBoolean(msg.allowed);
    }

    public static PacketManageShip decode(FriendlyByteBuf buf) {
        return new PacketManageShip(
                buf.readEnum(Action.class), buf.readUUID(), buf.readUUID(), buf.readUtf(32), buf.readBoolean()
        );
    }

    public static void handle(PacketManageShip msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;

            boolean authority = manager.canManageFactionShips(faction, SwitchyIdentity.id(player));
            UUID claimer = manager.getShipClaimer(msg.shipId);
            // A ship with no claimer gives a null claimer, which never equals the sender's id, so
            // for single-ship actions only authority permits the request.
            boolean ownsShip = SwitchyIdentity.id(player).equals(claimer);

            if (msg.action == Action.TOGGLE_ACCESS) {
                // Both conditions must hold: the sender owns the ship or has authority, and the
                // manager reports that the change was applied; otherwise the no-permission message
                // is shown.
                if ((ownsShip || authority)
                        && manager.setShipPermission(msg.shipId, SwitchyIdentity.id(player), msg.targetId, msg.allowed)) {
                    NotificationUtil.send(player, Component.translatable(msg.allowed ? "msg.factionfriction.ships.access_granted" : "msg.factionfriction.ships.access_revoked"));
                } else {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.no_permission"));
                }
                PacketRequestShips.sendShipUpdate(player);
                return;
            }

            if (msg.action == Action.RENAME) {
                if (!ownsShip && !authority) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.no_permission"));
                } else if (msg.name.trim().isEmpty()) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.invalid_name"));
                } else if (manager.renameShip(msg.shipId, faction.getId(), msg.name)) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.renamed", msg.name.trim()));
                }
                PacketRequestShips.sendShipUpdate(player);
                return;
            }

            // This check comes after access and rename have returned, so those two work during a
            // war or raid; this return also skips the final ship update.
            if (faction.getWarData().isWarActive || faction.getWarData().isRaidActive) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unclaim.at_war"));
                return;
            }

            if (msg.action == Action.UNCLAIM) {
                if (!ownsShip && !authority) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.no_permission"));
                } else if (manager.unclaimShip(msg.shipId, faction.getId())) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.unclaimed"));
                }
            } else if (msg.action == Action.UNCLAIM_ALL_PERSONAL) {
                // Needs no authority, because it covers only ships the sender claimed within this
                // faction; the returned count is shown in the message.
                int count = manager.unclaimAllShipsClaimedBy(faction.getId(), SwitchyIdentity.id(player));
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.unclaimed_all", count));
            } else if (msg.action == Action.UNCLAIM_ALL_FACTION) {
                if (!authority) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.no_permission"));
                } else {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.ships.unclaimed_all", manager.unclaimAllShips(faction.getId())));
                }
            }
            PacketRequestShips.sendShipUpdate(player);
        });
    }
}
