/*
 * Sends summaries of the given factions to the client, which stores them and refreshes an open
 * faction list. The public constructor copies name, slug, tier, color, member count and claim
 * count from each Faction into FactionListEntry objects. encode writes these entries behind a
 * count prefix, and decode rebuilds them through the private constructor.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;

import me.lanralio.factionfriction.client.ClientFactionListData;
import me.lanralio.factionfriction.client.FactionListEntry;
import me.lanralio.factionfriction.client.screen.MainFactionScreen;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionTier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSyncFactionList implements CustomPacketPayload {
    public static final Type<PacketSyncFactionList> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_faction_list"));
    public static final StreamCodec<FriendlyByteBuf, PacketSyncFactionList> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketSyncFactionList.encode(buf, msg),
            buf -> PacketSyncFactionList.decode(buf)
    );
    private final List<FactionListEntry> entries;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Takes a snapshot at construction, so later changes to the factions are not reflected; member
     * count is the size of getMembers().
     */
    public PacketSyncFactionList(List<Faction> factions) {
        this.entries = new ArrayList<>();
        for (Faction f : factions) {
            entries.add(new FactionListEntry(f.getName(), f.getSlug(), f.getTier(), f.getColor(), f.getMembers().size(), f.getClaimCount()));
        }
    }

    /**
     * The boolean only gives this overload a distinct signature: List<Faction> and
     * List<FactionListEntry> erase to the same type, so both could not be the sole parameter.
     */
    private PacketSyncFactionList(List<FactionListEntry> entries, boolean raw) {
        this.entries = entries;
    }

    public static void encode(FriendlyByteBuf buf, PacketSyncFactionList msg) {
        buf.writeVarInt(msg.entries.size());
        for (FactionListEntry entry : msg.entries) {
            buf.writeUtf(entry.name);
            buf.writeUtf(entry.slug);
            // The tier goes out as its ordinal in a single byte, so decode relies on FactionTier
            // declaring its constants in the same order on both sides.
            buf.writeByte(entry.tier.ordinal());
            buf.writeInt(entry.color);
            buf.writeVarInt(entry.memberCount);
            buf.writeVarInt(entry.claimCount);
        }
    }

    public static PacketSyncFactionList decode(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<FactionListEntry> list = new ArrayList<>();
        FactionTier[] tiers = FactionTier.values();
        for (int i = 0; i < size; i++) {
            String name = buf.readUtf();
            String slug = buf.readUtf();
            // Indexes values() by the ordinal byte; for example, a byte of 1 selects the second
            // declared tier.
            FactionTier tier = tiers[buf.readByte()];
            int color = buf.readInt();
            int memberCount = buf.readVarInt();
            int claimCount = buf.readVarInt();
            list.add(new FactionListEntry(name, slug, tier, color, memberCount, claimCount));
        }
        return new PacketSyncFactionList(list, true);
    }

    /**
     * On the client main thread, stores the entries before refreshing, so an open list view
     * redraws from the new data.
     */
    public static void handle(PacketSyncFactionList msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientFactionListData.setEntries(msg.entries);
            MainFactionScreen.refreshFactionsListIfOpen();
        });
    }
}
