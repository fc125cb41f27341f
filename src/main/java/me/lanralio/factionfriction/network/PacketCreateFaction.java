package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionGovernment;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server packet sent when the player submits a request to found a faction.
 * <p>
 * Carries all user inputs in a single payload so the server performs validation
 * in one place: admin-only creation, name non-empty, acronym length, faction
 * count limits, whether the player is already in a faction, and name and acronym
 * uniqueness. Blank acronyms are auto-generated from the faction name.
 * Passes the client's chosen color and government type to the new {@link me.lanralio.factionfriction.faction.Faction}.
 * </p>
 */
public class PacketCreateFaction implements CustomPacketPayload {
    /** The unique identifier for this packet type. */
    public static final Type<PacketCreateFaction> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "create_faction"));

    /** The stream codec used to serialize and deserialize this packet. */
    public static final StreamCodec<FriendlyByteBuf, PacketCreateFaction> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketCreateFaction.encode(buf, msg),
            buf -> PacketCreateFaction.decode(buf));

    /** The requested faction name. */
    private final String name;
    /** The requested acronym (up to 5 chars), or empty if the server should auto-generate one. */
    private final String acronym;
    /** The faction color as an RGB integer. */
    private final int color;
    /** The requested government structure (defaults to {@code HIERARCHICAL}). */
    private final FactionGovernment government;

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
     * Constructs a new faction creation packet with the given parameters and default government.
     *
     * @param name     The name of the faction to create.
     * @param acronym  The acronym for the faction, or empty to auto-generate one.
     * @param color    The RGB color integer for the faction team color.
     */
    public PacketCreateFaction(String name, String acronym, int color) {
        this.name = name;
        this.acronym = acronym;
        this.color = color;
        this.government = FactionGovernment.HIERARCHICAL;
    }
    
    /**
     * Constructs a new faction creation packet with the given parameters and government type.
     *
     * @param name        The name of the faction to create.
     * @param acronym     The acronym for the faction, or empty to auto-generate one.
     * @param color       The RGB color integer for the faction team color.
     * @param government  The government structure for the faction.
     */
    public PacketCreateFaction(String name, String acronym, int color, FactionGovernment government) {
        this.name = name;
        this.acronym = acronym;
        this.color = color;
        this.government = government;
    }

    /**
     * Serializes the packet data into the provided byte buffer for network transmission.
     *
     * @param buf  The buffer to write data into.
     * @param msg  The packet instance.
     */
    public static void encode(FriendlyByteBuf buf, PacketCreateFaction msg) {
        // Field order here must match the read order in decode: name, acronym, color, then
        // government.
        buf.writeUtf(msg.name);
        buf.writeUtf(msg.acronym);
        buf.writeInt(msg.color);
        buf.writeEnum(msg.government);
    }

    /**
     * Deserializes the packet data from the provided byte buffer.
     *
     * @param buf  The buffer to read data from.
     * @return     A new {@link PacketCreateFaction} instance.
     */
    public static PacketCreateFaction decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads happen in the order encode wrote
        // them.
        return new PacketCreateFaction(buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readEnum(FactionGovernment.class));
    }

    /**
     * Handles the faction creation packet on the server side.
     * <p>
     * Validates the request (admin only check, name empty check, acronym length check, 
     * faction limit check, player already in faction check, name and acronym taken checks) and:
     * 1. Generates an acronym if one was not provided.
     * 2. Creates a new {@link me.lanralio.factionfriction.faction.Faction} via the {@link me.lanralio.factionfriction.data.FactionManager}.
     * 3. Synchronizes the new faction data to the creating client and updates their team.
     * </p>
     *
     * @param msg      The received packet instance.
     * @param context  The network packet context.
     */
    public static void handle(PacketCreateFaction msg, IPayloadContext context) {
        // Enqueued so faction state is read and changed on the server thread, not the network
        // thread.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // The config flag turns away every requester; no rank or permission bypass exists in
            // this path.
            if (FFConfig.ADMIN_ONLY_FACTION_CREATION.get()) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.create_faction.admin_only"));
                return;
            }

            if (msg.name.isEmpty()) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.name_empty"));
                return;
            }

            // The acronym is trimmed and uppercased first, so the length and uniqueness checks use
            // the stored form.
            String customAcronym = msg.acronym.trim().toUpperCase();
            // The emptiness test adds nothing, since an empty string never exceeds 5; only lengths
            // 6 and up are rejected.
            if (!customAcronym.isEmpty() && customAcronym.length() > 5) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.acronym_length"));
                return;
            }

            // A blank acronym is generated from the name, for example "iron wolves" becomes "IWO".
            String acronym = customAcronym.isEmpty() ? generateAcronym(msg.name) : customAcronym;
            FactionManager manager = FactionManager.get(player.getServer());

            int factionLimit = FFConfig.FACTION_LIMIT.get();
            // A limit of zero or below means unlimited; otherwise creation stops once the count
            // reaches the limit.
            if (factionLimit > 0 && manager.getFactionCount() >= factionLimit) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.create_faction.limit_reached", factionLimit));
                return;
            }

            // Membership is looked up by SwitchyIdentity.id, the same key createFaction receives
            // below.
            if (manager.getFactionByPlayer(SwitchyIdentity.id(player)) != null) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.create_faction.already_in_faction"));
                return;
            }

            // Name and acronym are both checked before createFaction, so a failing request changes
            // nothing.
            if (manager.isNameTaken(msg.name)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.name_taken"));
                return;
            }
            if (manager.isSlugTaken(acronym)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.customize.acronym_taken", acronym));
                return;
            }

            // The faction is created before the success message, because the message reads the
            // stored name and slug back from it.
            Faction faction = manager.createFaction(SwitchyIdentity.id(player), msg.name, acronym, msg.color, msg.government);
            
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.create_faction.success", faction.getName(), faction.getSlug()));
            
            // The faction data is synced before the team update, for the creator only; other
            // players are not resynced here.
            ChatEventHandler.syncFactionToClient(player);
            ChatEventHandler.updatePlayerTeam(player);
        });
    }

    /**
     * Fallback method to generate a 3-letter uppercase string from the faction name
     * when the user leaves the acronym field blank.
     * Takes first letters of words, then fills up with later letters of the last word,
     * padding with 'X' if still short.
     *
     * @param name  The faction name.
     * @return      The generated 3-character acronym.
     */
    private static String generateAcronym(String name) {
        StringBuilder sb = new StringBuilder();
        // Splitting on single spaces yields empty words between repeated spaces, and the loop
        // below skips them.
        String[] words = name.split(" ");
        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)));
                // Stops at three initials, so "a b c d" gives "ABC".
                if (sb.length() == 3) break;
            }
        }
        if (sb.length() < 3 && words.length > 0) {
            // The last split entry can be empty when the name ends in a space, and then nothing is
            // added from it.
            String lastWord = words[words.length - 1];
            // Starts at index 1 because the first letter was already taken as an initial; "Rome"
            // gives "ROM".
            for (int i = 1; i < lastWord.length() && sb.length() < 3; i++) {
                sb.append(Character.toUpperCase(lastWord.charAt(i)));
            }
        }
        // Pads with X when the letters run out, so "Ab" gives "ABX".
        while (sb.length() < 3) {
            sb.append("X");
        }
        return sb.toString();
    }
}
