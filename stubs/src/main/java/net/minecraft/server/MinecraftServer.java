// Stand-in for the game's MinecraftServer: three levels, the players, scoreboard, saved data, commands and the tick.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Commands commands = new Commands();
    private int tickCount;

    /**
     * Starts a server on the world whose data files are given (an empty map for a new world); the
     * map receives the files again on {@link #saveAll()}. The command tree is built from
     * RegisterCommandsEvent.
     */
    public MinecraftServer(Map<String, CompoundTag> worldFiles) {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(worldFiles)));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, new DimensionDataStorage(new HashMap<>())));
        levels.put(Level.END, new ServerLevel(this, Level.END, new DimensionDataStorage(new HashMap<>())));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The source of a command the server console runs, at the highest operator level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Queues the task for the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One server tick: queued tasks, each level (block entities, players), then ServerTickEvent.Post. */
    public void tickServer() {
        // No ServerTickEvent.Pre is posted here, unlike the game, which posts it at the start of
        // each tick.
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ServerLevel level : levels.values()) level.tick();
        // The game raises tickCount before the levels tick; here they still see the previous
        // count.
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes the saved data of every level to the world's files. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    /** Saves and lets every player leave. */
    public void stopServer() {
        for (ServerPlayer player : java.util.List.copyOf(playerList.getPlayers())) playerList.remove(player);
        saveAll();
        ServerLifecycleHooks.setCurrentServer(null);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}
