/*
 * Finds which Sable subLevel a player, entity or block is on, which faction owns it, and which
 * world chunk it lies over. It also updates faction ship records when Sable deletes a subLevel.
 * Every public method calls initialize first, and while available is false they return null,
 * ShipClaim.NONE or nothing. Any failure goes through report, which switches the compat off and
 * logs only the first error. Ownership is looked up by subLevel UUID in FactionManager, following
 * split-from parents when a subLevel has no record of its own.
 */
package me.lanralio.factionfriction.compat.sable;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.network.PacketRequestShips;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Compatibility with Sable subLevels. Reflection keeps the mod loadable when
 * Sable is not installed while still using Sable's helper, subLevel and
 * server subLevel container APIs when it is.
 */
@EventBusSubscriber(modid = "factionfriction")
public final class SableShipCompat {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * initialize sets this before attempting setup, so a failed setup is never retried.
     */
    private static boolean initialized;
    private static boolean available;
    private static boolean errorReported;

    /**
     * The value of Sable's static HELPER field, used as the receiver for every helper-class Method
     * below.
     */
    private static Object helper;
    private static Class<?> subLevelClass;
    private static Class<?> serverSubLevelClass;
    private static Class<?> containerClass;
    private static Class<?> observerClass;
    private static Method getTrackingOrVehicleSubLevel;
    private static Method getContainingEntity;
    private static Method getContainingPosition;
    private static Method projectOutOfSubLevel;
    private static Method getUniqueId;
    private static Method getSplitFromSubLevel;
    /**
     * Container methods are bound as MethodHandles through publicLookup with exact types;
     * getContainer is static and takes a ServerLevel, while the other two take the container as
     * their first argument.
     */
    private static MethodHandle getContainer;
    private static MethodHandle getSubLevel;
    private static MethodHandle addObserver;
    /**
     * Compared by identity, so each container receives one observer no matter how its equals
     * behaves; serverStopped empties the set.
     */
    private static final Set<Object> OBSERVED_CONTAINERS = Collections.newSetFromMap(new IdentityHashMap<>());

    private SableShipCompat() {
    }

    public static boolean isAvailable() {
        initialize();
        return available;
    }

    /**
     * Checks the tracking or vehicle subLevel first and falls back to the subLevel containing the
     * player; returns that subLevel's UUID, or null when neither lookup finds one or a call fails.
     */
    public static UUID findPlayerShip(ServerPlayer player) {
        initialize();
        if (!available) {
            return null;
        }
        try {
            Object subLevel = getTrackingOrVehicleSubLevel.invoke(helper, player);
            if (subLevel == null) {
                subLevel = getContainingEntity.invoke(helper, player);
            }
            return subLevel == null ? null : (UUID) getUniqueId.invoke(subLevel);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            report(exception);
            return null;
        }
    }

    /**
     * Safe to call repeatedly: levels without a container, and containers already in the set, are
     * skipped, so each new container gets exactly one observer.
     */
    public static void registerRemovalObservers(MinecraftServer server) {
        initialize();
        if (!available) {
            return;
        }
        try {
            for (ServerLevel level : server.getAllLevels()) {
                Object container = invokeGetContainer(level);
                if (container == null || OBSERVED_CONTAINERS.contains(container)) {
                    continue;
                }
                // The handler acts only on onSubLevelRemoved with two arguments whose second is an
                // enum named REMOVED, so removals with any other reason leave faction data alone.
                Object observer = Proxy.newProxyInstance(
                        observerClass.getClassLoader(),
                        new Class<?>[]{observerClass},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onSubLevelRemoved")
                                    && args != null && args.length == 2) {
                                Object reasonValue = args[1];
                                if (reasonValue instanceof Enum<?> reason
                                        && reason.name().equals("REMOVED")) {
                                    UUID shipId = (UUID) getUniqueId.invoke(args[0]);
                                    FactionManager manager = FactionManager.get(server);
                                    // removeDeletedShip returns the owning faction's id, or null
                                    // when the subLevel had no owner; only in the first case do
                                    // online members of that faction get a fresh ship list.
                                    UUID factionId = manager.removeDeletedShip(shipId);
                                    if (factionId != null) {
                                        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                                            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
                                            if (faction != null && faction.getId().equals(factionId)) {
                                                PacketRequestShips.sendShipUpdate(player);
                                            }
                                        }
                                    }
                                }
                            }
                            // A proxy handler also receives Object's methods, so toString,
                            // hashCode and equals are answered here; equals compares references,
                            // which keeps identity semantics for the observer.
                            if (method.getName().equals("toString")) {
                                return "FactionFrictionShipRemovalObserver";
                            }
                            if (method.getName().equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            }
                            if (method.getName().equals("equals")) {
                                return proxy == args[0];
                            }
                            return null;
                        });
                invokeAddObserver(container, observer);
                // The container is recorded only after addObserver returns, so one that threw is
                // not marked as observed.
                OBSERVED_CONTAINERS.add(container);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            report(exception);
        }
    }

    /** A stopped server's containers are let go; the next server's are observed from its ticks. */
    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        OBSERVED_CONTAINERS.clear();
    }

    /**
     * The block centre is projected out of the subLevel to find the world chunk. For example, pos
     * (10, 70, -3) becomes local (10.5, 70.5, -2.5), and a projected world point of x 37.2, z -5.9
     * falls in block (37, -6) and so chunk (2, -1).
     */
    public static ShipClaim findClaim(FactionManager manager, Level level, BlockPos pos) {
        initialize();
        if (!available) {
            return ShipClaim.NONE;
        }
        try {
            Object subLevel = getContainingPosition.invoke(helper, level, pos);
            if (subLevel == null) {
                return ShipClaim.NONE;
            }
            Vec3 localPosition = new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            Vec3 worldPosition = (Vec3) projectOutOfSubLevel.invoke(helper, level, localPosition);
            UUID shipId = (UUID) getUniqueId.invoke(subLevel);
            return new ShipClaim(true, shipId, resolveFaction(manager, level, subLevel), new ChunkPos(BlockPos.containing(worldPosition)));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            report(exception);
            return ShipClaim.NONE;
        }
    }

    /**
     * Uses the same subLevel lookup order as findPlayerShip, then projects the entity's own
     * position to find the world chunk beneath it.
     */
    public static ShipClaim findClaim(FactionManager manager, Entity entity) {
        initialize();
        if (!available) {
            return ShipClaim.NONE;
        }
        try {
            Object subLevel = getTrackingOrVehicleSubLevel.invoke(helper, entity);
            if (subLevel == null) {
                subLevel = getContainingEntity.invoke(helper, entity);
            }
            if (subLevel == null) {
                return ShipClaim.NONE;
            }
            Vec3 worldPosition = (Vec3) projectOutOfSubLevel.invoke(helper, entity.level(), entity.position());
            UUID shipId = (UUID) getUniqueId.invoke(subLevel);
            return new ShipClaim(true, shipId, resolveFaction(manager, entity.level(), subLevel), new ChunkPos(BlockPos.containing(worldPosition)));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            report(exception);
            return ShipClaim.NONE;
        }
    }

    /**
     * Walks up to 32 split-from generations looking for an owned subLevel. When the owner is found
     * above the starting subLevel, inheritShipClaim copies the claim down to the starting UUID.
     * For example, if C split from B and B from A, and only A is owned by F: C has no owner, so B
     * is loaded; B has no owner, but its parent A is owned, so C inherits A's claim and F is
     * returned. Returns null on a non-server subLevel, a missing parent, a parent that can't be
     * loaded, or when the depth runs out.
     */
    private static Faction resolveFaction(FactionManager manager, Level level, Object initialSubLevel)
            throws ReflectiveOperationException {
        UUID initialId = (UUID) getUniqueId.invoke(initialSubLevel);
        Object current = initialSubLevel;
        for (int depth = 0; depth < 32 && current != null; depth++) {
            UUID currentId = (UUID) getUniqueId.invoke(current);
            UUID ownerId = manager.getShipOwnerId(currentId);
            if (ownerId != null) {
                Faction faction = manager.getFactionById(ownerId);
                if (faction != null && !currentId.equals(initialId)) {
                    manager.inheritShipClaim(initialId, currentId, ownerId);
                }
                return faction;
            }
            if (!serverSubLevelClass.isInstance(current)) {
                return null;
            }
            UUID parentId = (UUID) getSplitFromSubLevel.invoke(current);
            if (parentId == null) {
                return null;
            }
            UUID parentOwnerId = manager.getShipOwnerId(parentId);
            if (parentOwnerId != null) {
                Faction faction = manager.getFactionById(parentOwnerId);
                if (faction != null) {
                    manager.inheritShipClaim(initialId, parentId, parentOwnerId);
                }
                return faction;
            }
            if (!(level instanceof ServerLevel serverLevel)) {
                return null;
            }
            Object container = invokeGetContainer(serverLevel);
            if (container == null) {
                return null;
            }
            current = invokeGetSubLevel(container, parentId);
        }
        return null;
    }

    /**
     * Runs once, on the first thread that calls it; a thread calling at the same time waits until
     * it is done. A missing Sable class just marks the compat unavailable without logging, while
     * any other lookup failure is logged.
     */
    private static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Set before the try so a failed or partial setup leaves available false and is not
        // attempted again.
        initialized = true;
        try {
            Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
            Class<?> helperClass = Class.forName("dev.ryanhcode.sable.ActiveSableCompanion");
            subLevelClass = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
            serverSubLevelClass = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel");
            containerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            observerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelObserver");
            Field helperField = sableClass.getField("HELPER");
            helper = helperField.get(null);
            getTrackingOrVehicleSubLevel = helperClass.getMethod("getTrackingOrVehicleSubLevel", Entity.class);
            getContainingEntity = helperClass.getMethod("getContaining", Entity.class);
            getContainingPosition = helperClass.getMethod("getContaining", Level.class, Vec3i.class);
            projectOutOfSubLevel = helperClass.getMethod("projectOutOfSubLevel", Level.class, Position.class);
            getUniqueId = subLevelClass.getMethod("getUniqueId");
            getSplitFromSubLevel = serverSubLevelClass.getMethod("getSplitFromSubLevel");
            Class<?> serverContainerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer");
            getContainer = MethodHandles.publicLookup().findStatic(containerClass, "getContainer",
                    MethodType.methodType(serverContainerClass, ServerLevel.class));
            getSubLevel = MethodHandles.publicLookup().findVirtual(containerClass, "getSubLevel",
                    MethodType.methodType(subLevelClass, UUID.class));
            addObserver = MethodHandles.publicLookup().findVirtual(containerClass, "addObserver",
                    MethodType.methodType(void.class, observerClass));
            available = true;
        } catch (ClassNotFoundException ignored) {
            available = false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            report(exception);
        }
    }

    /**
     * MethodHandle.invoke declares Throwable. Runtime exceptions and errors are rethrown
     * unchanged, and anything else is wrapped so it fits callers' ReflectiveOperationException
     * catches. The two helpers below follow the same pattern.
     */
    private static Object invokeGetContainer(ServerLevel level) throws ReflectiveOperationException {
        try {
            return getContainer.invoke(level);
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable throwable) {
            throw new ReflectiveOperationException(throwable);
        }
    }

    private static Object invokeGetSubLevel(Object container, UUID id) throws ReflectiveOperationException {
        try {
            return getSubLevel.invoke(container, id);
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable throwable) {
            throw new ReflectiveOperationException(throwable);
        }
    }

    private static void invokeAddObserver(Object container, Object observer) throws ReflectiveOperationException {
        try {
            addObserver.invoke(container, observer);
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable throwable) {
            throw new ReflectiveOperationException(throwable);
        }
    }

    /**
     * Nothing sets available back to true, because initialize does its work only once, so after
     * the first failure the compat stays off for later calls.
     */
    private static void report(Throwable exception) {
        available = false;
        if (errorReported) {
            return;
        }
        errorReported = true;
        LOGGER.error("FactionFriction could not use Sable ship compatibility", exception);
    }

    /**
     * subLevel is true only when a subLevel was found. faction is null when no owner can be
     * resolved. NONE has every other component null.
     */
    public record ShipClaim(boolean subLevel, UUID shipId, Faction faction, ChunkPos worldChunk) {
        private static final ShipClaim NONE = new ShipClaim(false, null, null, null);
    }
}
