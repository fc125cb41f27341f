// Stand-in for the game's dedicated-server Main: boots the stand-in server with the mod and runs each
// line of standard input as a command ("Alice: /ff accept" as player Alice, who joins on first use or
// with a bare "Alice:";
// "op Alice" makes her an operator; a bare "/cmd" as the console), printing what players are sent.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;

import me.lanralio.factionfriction.network.PacketNotification;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;

public final class Main {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w{1,16}):\\s*(.*)");
    private static final Pattern OP_LINE = Pattern.compile("op\\s+(\\w{1,16})");
    private final MinecraftServer server;
    private final Map<ServerPlayer, int[]> printed = new LinkedHashMap<>();

    private Main(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        ModLoader.load();
        Main main = new Main(new MinecraftServer(new HashMap<>()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) main.run(line.trim());
        main.server.stopServer();
    }

    private void run(String line) {
        Matcher op = OP_LINE.matcher(line), player = PLAYER_LINE.matcher(line);
        if (line.isEmpty()) return;
        if (op.matches()) {
            player(op.group(1)).setPermissionLevel(4);
            System.out.println("Made " + op.group(1) + " a server operator");
        } else if (player.matches()) {
            // "Bob:" alone only joins Bob.
            ServerPlayer source = player(player.group(1));
            if (!player.group(2).isEmpty()) server.getCommands().performPrefixedCommand(source.createCommandSourceStack(), player.group(2));
        } else {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
        // One tick runs what the command queued for the server.
        server.tickServer();
        printSent();
    }

    /** The named player, joining the server on first use. */
    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
            server.getPlayerList().placeNewPlayer(player);
        }
        return player;
    }

    /** Prints each player's new chat messages and notification toasts. */
    private void printSent() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            int[] seen = printed.computeIfAbsent(player, p -> new int[2]);
            var messages = player.getReceivedMessages();
            for (; seen[0] < messages.size(); seen[0]++) print(player, messages.get(seen[0]).getString());
            var payloads = player.getReceivedPayloads();
            for (; seen[1] < payloads.size(); seen[1]++) {
                if (payloads.get(seen[1]) instanceof PacketNotification notification) print(player, notificationText(notification));
            }
        }
    }

    /** The toast text, read back from the payload's own wire form, whose first field it is. */
    private static String notificationText(CustomPacketPayload notification) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        PacketNotification.STREAM_CODEC.encode(buf, (PacketNotification) notification);
        return buf.readUtf(1024);
    }

    private static void print(ServerPlayer player, String text) {
        System.out.println("[to " + player.getGameProfile().getName() + "] " + text);
    }
}
