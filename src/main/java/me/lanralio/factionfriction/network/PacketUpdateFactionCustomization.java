/*
 * Lets a faction's leadership rename it, change its acronym and change its colour, with the change
 * requested from the client and applied on the server. Messages cross the network through
 * STREAM_CODEC, which writes name, acronym and colour in that order and reads them back in the
 * same order. handle works on the server thread and goes through these steps in turn: permission
 * check, cleaning and length limits, uniqueness against other factions, the stored update, and a
 * resync to every online member. The first failing step sends a translated message and stops, so
 * nothing is stored unless every check passes.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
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

public class PacketUpdateFactionCustomization implements CustomPacketPayload {

    public static final Type<PacketUpdateFactionCustomization> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "update_faction_customization"));
    public static final StreamCodec<FriendlyByteBuf, PacketUpdateFactionCustomization> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> PacketUpdateFactionCustomization.encode(buf, msg),
                    buf -> PacketUpdateFactionCustomization.decode(buf)
            );

    private final String name;
    private final String acronym;
    private final int color;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public PacketUpdateFactionCustomization(String name, String acronym, int color) {
        this.name = name;
        this.acronym = acronym;
        this.color = color;
    }

    public static void encode(FriendlyByteBuf buf, PacketUpdateFactionCustomization msg) {
        buf.writeUtf(msg.name);
        buf.writeUtf(msg.acronym);
        buf.writeInt(msg.color);
    }

    public static PacketUpdateFactionCustomization decode(FriendlyByteBuf buf) {
        // Arguments are read left to right, so the two readUtf calls fill name then acronym, as
        // written by encode.
        return new PacketUpdateFactionCustomization(buf.readUtf(), buf.readUtf(), buf.readInt());
    }

    public static void handle(PacketUpdateFactionCustomization msg, IPayloadContext context) {

        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return; // Ensure the player exists

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));

            if (faction == null) return;

            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            // CREATOR and LEADER always pass. CO_LEADER passes only when the faction is a
            // dictatorship: for a co-leader of a non-dictatorship, the first two tests are true
            // and the third is true too, so the request is refused. A sender missing from the
            // members map has a null rank and is refused.
            if (rank != FactionRank.CREATOR && rank != FactionRank.LEADER && (!faction.isDictatorship() || rank != FactionRank.CO_LEADER)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.no_permission"));
                return;
            }

            String cleanName = msg.name.trim();
            // Only the acronym is uppercased. For example, " abc " becomes "ABC", while the name
            // keeps its case.
            String cleanAcronym = msg.acronym.trim().toUpperCase();

            if (cleanName.isEmpty()) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.name_empty"));
                return;
            }
            // Limits apply to the trimmed strings: the name must be 1 to 32 characters and the
            // acronym 1 to 5.
            if (cleanName.length() > 32) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.name_too_long"));
                return;
            }
            if (cleanAcronym.isEmpty() || cleanAcronym.length() > 5) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.acronym_length"));
                return;
            }

            // Both lookups leave out this faction's own id, so resubmitting the current name or
            // acronym with only a new colour is not rejected as taken.
            if (manager.isNameTakenByOther(cleanName, faction.getId())) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.name_taken"));
                return;
            }
            if (manager.isSlugTakenByOther(cleanAcronym, faction.getId())) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.acronym_taken", cleanAcronym));
                return;
            }

            // The colour is passed through exactly as received, with no range check here.
            manager.updateFactionCustomization(faction, cleanName, cleanAcronym, msg.color);
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.updated"));
            MinecraftServer server = player.getServer();
            // Members who are offline come back as null and are skipped; only online members get
            // the new faction data and team.
            for (UUID memberId : faction.getMembers().keySet()) {
                ServerPlayer member = SwitchyIdentity.online(server, memberId);
                if (member != null) {
                    ChatEventHandler.syncFactionToClient(member);
                    ChatEventHandler.updatePlayerTeam(member);
                }
            }
        });
    }
}
