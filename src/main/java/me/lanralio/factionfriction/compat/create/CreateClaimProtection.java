/*
 * Decides whether Create machinery and players may break, use or configure blocks inside faction
 * claims. Each check first resolves the protected target through findProtectedTarget and then
 * finds the acting faction. It allows the action when that faction matches the claim owner or
 * WarOperationUtil grants a bypass. Three thread-locals carry context between paired calls on one
 * thread: beginAssembly/endAssembly feed assignContraptionOwner, the begin*QueuedBreak methods and
 * endQueuedBreak feed canQueuedBreakerBreak, and withCollisionContraption feeds findMovingOwner.
 * Fields and methods of other mods' objects are reached by reflection, so a missing member yields
 * null rather than an error.
 */
package me.lanralio.factionfriction.compat.create;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import me.lanralio.factionfriction.compat.sable.SableShipCompat;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class CreateClaimProtection {
	/**
	 * NBT key under which a faction UUID is stored on contraption block data. findMovingOwner and
	 * findTaggedContraptionOwner both read it.
	 */
	private static final String OWNER_KEY = "FactionFrictionFactionOwner";
	private static final ThreadLocal<UUID> QUEUED_BREAK_OWNER = new ThreadLocal<>();
	private static final ThreadLocal<UUID> ASSEMBLY_OWNER = new ThreadLocal<>();
	private static final ThreadLocal<Object> COLLISION_CONTRAPTION = new ThreadLocal<>();

	private CreateClaimProtection() {}

	/**
	 * Runs check with contraption visible to findMovingOwner, then restores the earlier value.
	 * Nested calls therefore each see their own contraption, and the slot is cleared when the
	 * outermost call returns.
	 */
	public static boolean withCollisionContraption(Object contraption, BooleanSupplier check) {
		Object previous = COLLISION_CONTRAPTION.get();
		COLLISION_CONTRAPTION.set(contraption);
		try {
			return check.getAsBoolean();
		} finally {
			if (previous == null) COLLISION_CONTRAPTION.remove();
			else COLLISION_CONTRAPTION.set(previous);
		}
	}

	/**
	 * The client side always allows, so the server alone decides. An unclaimed target is open;
	 * otherwise the contraption's owning faction must match the claim or hold a war bypass for the
	 * claim's chunk.
	 */
	public static boolean canMovingBreakerBreak(Object context, Level level, BlockPos target) {
		if (level.isClientSide) return true;
		FactionManager manager = FactionManager.get(level.getServer());
		ProtectedTarget protectedTarget = findProtectedTarget(manager, level, target);
		if (protectedTarget == null) return true;

		Faction owner = findMovingOwner(manager, context, level);
		return sameFaction(protectedTarget.faction(), owner)
				|| WarOperationUtil.canFactionBypassClaim(manager, owner, protectedTarget.faction(), protectedTarget.chunk().toLong());
	}

	public static boolean canStationaryBreakerBreak(Object breaker) {
		// A breaker that is not a block entity is refused. A missing level, the client side or an
		// unset breakingPos lets the break go ahead.
		if (!(breaker instanceof BlockEntity blockEntity)) return false;
		Level level = blockEntity.getLevel();
		BlockPos target = (BlockPos) readField(breaker, "breakingPos");
		if (level == null || level.isClientSide || target == null) return true;
		FactionManager manager = FactionManager.get(level.getServer());
		ProtectedTarget protectedTarget = findProtectedTarget(manager, level, target);
		if (protectedTarget == null) return true;

		// The block entity must implement FactionOwnedBlockEntity. With no recorded owner, the
		// faction claiming the breaker's own position acts in its place.
		UUID ownerId = ((FactionOwnedBlockEntity) blockEntity).factionfriction$getFactionOwner();
		Faction source = ownerId == null
				? findPositionOwner(manager, level, blockEntity.getBlockPos())
				: manager.getFactionById(ownerId);
		return sameFaction(protectedTarget.faction(), source)
				|| WarOperationUtil.canFactionBypassClaim(manager, source, protectedTarget.faction(), protectedTarget.chunk().toLong());
	}

	public static boolean canInteract(Object contraptionEntity, Player player, BlockPos localPos) {
		// Players that are not a ServerPlayer, and players tagged ff_bypass, skip the check
		// entirely.
		if (!(player instanceof ServerPlayer serverPlayer) || player.getTags().contains("ff_bypass")) return true;
		try {
			// localPos is local to the contraption, so it is mapped to world space with partial
			// tick 0 before the claim lookup. Any reflection or runtime failure refuses the
			// interaction.
			Method method = contraptionEntity.getClass().getMethod("toGlobalVector", Vec3.class, float.class);
			Vec3 global = (Vec3) method.invoke(contraptionEntity, Vec3.atCenterOf(localPos), 0.0f);
			FactionManager manager = FactionManager.get(serverPlayer.getServer());
			Level level = contraptionEntity instanceof Entity entity ? entity.level() : serverPlayer.level();
			ProtectedTarget protectedTarget = findProtectedTarget(manager, level, BlockPos.containing(global));
			if (protectedTarget == null) return true;
			Faction actor = manager.getFactionByPlayer(SwitchyIdentity.id(serverPlayer));
			if (sameFaction(protectedTarget.faction(), actor)
					|| WarOperationUtil.canPlayerBypassClaim(manager, actor, SwitchyIdentity.id(serverPlayer), protectedTarget.faction(), protectedTarget.chunk().toLong())) {
				return true;
			}
			serverPlayer.sendSystemMessage(Component.translatable("msg.factionfriction.protection.claimed_interact_block", protectedTarget.faction().getName()));
			return false;
		} catch (ReflectiveOperationException | RuntimeException exception) {
			return false;
		}
	}

	public static boolean canPlayerUseAt(ServerPlayer player, Level level, BlockPos pos) {
		if (player.getTags().contains("ff_bypass")) return true;
		FactionManager manager = FactionManager.get(player.getServer());
		ProtectedTarget protectedTarget = findProtectedTarget(manager, level, pos);
		if (protectedTarget == null) return true;
		// A player without a faction gets null here, which never matches, so only the bypass rule
		// can let them through. A denial also sends the claim-owner message.
		Faction actor = manager.getFactionByPlayer(SwitchyIdentity.id(player));
		if (sameFaction(protectedTarget.faction(), actor)
				|| WarOperationUtil.canPlayerBypassClaim(manager, actor, SwitchyIdentity.id(player), protectedTarget.faction(), protectedTarget.chunk().toLong())) {
			return true;
		}
		player.sendSystemMessage(Component.translatable("msg.factionfriction.protection.claimed_interact_block", protectedTarget.faction().getName()));
		return false;
	}

	public static boolean canConfigureBlock(ServerPlayer player, Object packet) {
		Object pos = readField(packet, "pos");
		// A packet whose pos field is missing or not a BlockPos is refused.
		return pos instanceof BlockPos blockPos && canPlayerUseAt(player, player.level(), blockPos);
	}

	public static void markAssemblerOwner(ServerPlayer player, Level level, BlockPos pos) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (!(blockEntity instanceof FactionOwnedBlockEntity owned)) return;
		if (!isCreateAssembler(blockEntity.getClass().getName())) return;
		Faction faction = FactionManager.get(player.getServer()).getFactionByPlayer(SwitchyIdentity.id(player));
		// A player with no faction leaves any earlier owner on the assembler untouched.
		if (faction != null) owned.factionfriction$setFactionOwner(faction.getId());
	}

	public static void assignContraptionOwner(Object entityObject, Object contraption) {
		if (!(entityObject instanceof Entity entity) || !(entityObject instanceof FactionOwnedContraption owned) || entity.level().isClientSide) {
			return;
		}
		// An owner that is already set is never replaced here.
		if (owned.factionfriction$getContraptionFactionOwner() != null) return;

		FactionManager manager = FactionManager.get(entity.getServer());
		// Owner sources in falling priority: the controller block entity's recorded owner, the
		// assembly owner set by beginAssembly, an owner tag on any contraption block, then the
		// faction claiming the anchor position. For example, with assembly owner A and a
		// controller recording B, B is stored.
		UUID assemblyOwnerId = ASSEMBLY_OWNER.get();
		Faction owner = assemblyOwnerId == null ? null : manager.getFactionById(assemblyOwnerId);
		Object controllerPos = readField(entityObject, "controllerPos");
		if (controllerPos instanceof BlockPos pos && entity.level().getBlockEntity(pos) instanceof FactionOwnedBlockEntity controller) {
			UUID ownerId = controller.factionfriction$getFactionOwner();
			if (ownerId != null) owner = manager.getFactionById(ownerId);
		}
		if (owner == null) owner = findTaggedContraptionOwner(manager, contraption);
		Object anchor = readField(contraption, "anchor");
		if (owner == null && anchor instanceof BlockPos pos) owner = findPositionOwner(manager, entity.level(), pos);
		if (owner != null) owned.factionfriction$setContraptionFactionOwner(owner.getId());
	}

	public static void beginAssembly(Object controller) {
		// Clearing the slot when the controller has no owner keeps a previous assembly's owner
		// from leaking into this one.
		if (controller instanceof FactionOwnedBlockEntity owned && owned.factionfriction$getFactionOwner() != null) {
			ASSEMBLY_OWNER.set(owned.factionfriction$getFactionOwner());
		} else {
			ASSEMBLY_OWNER.remove();
		}
	}

	public static void endAssembly() {
		ASSEMBLY_OWNER.remove();
	}

	public static boolean canOffroadBreak(Object breakingData, Level level) {
		if (level.isClientSide) return true;
		// A missing target, or a suppliers value that is not Iterable, refuses the break. An
		// unclaimed target is allowed.
		Object targetObject = readField(breakingData, "breakingPos");
		if (!(targetObject instanceof BlockPos target)) return false;
		FactionManager manager = FactionManager.get(level.getServer());
		ProtectedTarget protectedTarget = findProtectedTarget(manager, level, target);
		if (protectedTarget == null) return true;

		Object suppliersObject = readField(breakingData, "suppliers");
		if (!(suppliersObject instanceof Iterable<?> suppliers)) return false;
		// The break succeeds if any one supplier qualifies. A supplier with a recorded owner is
		// judged only by that owner, since continue skips its location check; other suppliers fall
		// back to the faction claiming their location.
		for (Object supplier : suppliers) {
			if (supplier instanceof FactionOwnedBlockEntity owned) {
				UUID ownerId = owned.factionfriction$getFactionOwner();
				if (ownerId != null) {
					Faction owner = manager.getFactionById(ownerId);
					if (sameFaction(protectedTarget.faction(), owner)
							|| WarOperationUtil.canFactionBypassClaim(manager, owner, protectedTarget.faction(), protectedTarget.chunk().toLong())) {
						return true;
					}
					continue;
				}
			}
			Object location = invokeNoArg(supplier, "getLocation");
			if (location instanceof BlockPos pos) {
				Faction owner = findPositionOwner(manager, level, pos);
				if (sameFaction(protectedTarget.faction(), owner)
						|| WarOperationUtil.canFactionBypassClaim(manager, owner, protectedTarget.faction(), protectedTarget.chunk().toLong())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Must be followed by endQueuedBreak, because the owner resolved here stays on the thread
	 * until then. A client level or an ownerless contraption clears the slot so no stale owner is
	 * used.
	 */
	public static void beginMovingQueuedBreak(Object context, Level level) {
		if (level.isClientSide) {
			QUEUED_BREAK_OWNER.remove();
			return;
		}
		Faction owner = findMovingOwner(FactionManager.get(level.getServer()), context, level);
		if (owner == null) QUEUED_BREAK_OWNER.remove();
		else QUEUED_BREAK_OWNER.set(owner.getId());
	}

	public static void beginStationaryQueuedBreak(Object breaker) {
		if (!(breaker instanceof BlockEntity blockEntity) || blockEntity.getLevel() == null || blockEntity.getLevel().isClientSide) {
			QUEUED_BREAK_OWNER.remove();
			return;
		}
		Level level = blockEntity.getLevel();
		FactionManager manager = FactionManager.get(level.getServer());
		UUID ownerId = ((FactionOwnedBlockEntity) blockEntity).factionfriction$getFactionOwner();
		Faction owner = ownerId == null
				? findPositionOwner(manager, level, blockEntity.getBlockPos())
				: manager.getFactionById(ownerId);
		if (owner == null) QUEUED_BREAK_OWNER.remove();
		else QUEUED_BREAK_OWNER.set(owner.getId());
	}

	public static void endQueuedBreak() {
		QUEUED_BREAK_OWNER.remove();
	}

	public static boolean canQueuedBreakerBreak(Level level, BlockPos target) {
		if (level.isClientSide) return true;
		FactionManager manager = FactionManager.get(level.getServer());
		ProtectedTarget protectedTarget = findProtectedTarget(manager, level, target);
		if (protectedTarget == null) return true;
		// With no owner stored by a begin call the faction is null, so sameFaction fails and the
		// decision rests on canFactionBypassClaim alone.
		UUID ownerId = QUEUED_BREAK_OWNER.get();
		Faction owner = ownerId == null ? null : manager.getFactionById(ownerId);
		return sameFaction(protectedTarget.faction(), owner)
				|| WarOperationUtil.canFactionBypassClaim(manager, owner, protectedTarget.faction(), protectedTarget.chunk().toLong());
	}

	public static ProtectedTarget findProtectedTarget(FactionManager manager, Level level, BlockPos pos) {
		SableShipCompat.ShipClaim shipClaim = SableShipCompat.findClaim(manager, level, pos);
		// On a ship sub-level the block is protected only when the ship has a faction and a world
		// chunk, and the land claim of that chunk belongs to the same faction. For example, a
		// faction-A ship over A's chunk is protected under that chunk, while over B's or unclaimed
		// land it is open.
		if (shipClaim.subLevel()) {
			if (shipClaim.faction() == null || shipClaim.worldChunk() == null) return null;
			Faction land = manager.getFactionByChunk(level, shipClaim.worldChunk());
			return sameFaction(shipClaim.faction(), land)
					? new ProtectedTarget(shipClaim.faction(), shipClaim.worldChunk())
					: null;
		}
		ChunkPos chunk = new ChunkPos(pos);
		Faction faction = manager.getFactionByChunk(level, chunk);
		return faction == null ? null : new ProtectedTarget(faction, chunk);
	}

	private static Faction findPositionOwner(FactionManager manager, Level level, BlockPos pos) {
		SableShipCompat.ShipClaim shipClaim = SableShipCompat.findClaim(manager, level, pos);
		// On a ship, the ship's faction owns the position even if it is null, with no fallback to
		// the land claim.
		if (shipClaim.subLevel()) return shipClaim.faction();
		return manager.getFactionByChunk(level, new ChunkPos(pos));
	}

	/**
	 * Tries owner sources in order and returns the first that resolves to an existing faction: the
	 * contraption entity's stored owner, the owner tag in blockEntityData, the ship carrying the
	 * entity, its controlling player, any ServerPlayer passenger, and finally the claim at the
	 * anchor.
	 */
	private static Faction findMovingOwner(FactionManager manager, Object context, Level level) {
		Object contraption = readField(context, "contraption");
		// Falls back to the contraption set by withCollisionContraption when the context carries
		// none.
		if (contraption == null) contraption = COLLISION_CONTRAPTION.get();
		Object entityObject = readField(contraption, "entity");
		if (entityObject instanceof FactionOwnedContraption owned) {
			UUID ownerId = owned.factionfriction$getContraptionFactionOwner();
			if (ownerId != null) {
				Faction faction = manager.getFactionById(ownerId);
				if (faction != null) return faction;
			}
		}

		Object blockEntityData = readField(context, "blockEntityData");
		if (blockEntityData instanceof CompoundTag tag && tag.hasUUID(OWNER_KEY)) {
			Faction faction = manager.getFactionById(tag.getUUID(OWNER_KEY));
			if (faction != null) return faction;
		}
		// Without a contraption, only the context's own data tag can name an owner.
		if (contraption == null) return null;

		if (entityObject instanceof Entity entity) {
			SableShipCompat.ShipClaim shipClaim = SableShipCompat.findClaim(manager, entity);
			if (shipClaim.subLevel() && shipClaim.faction() != null) return shipClaim.faction();

			try {
				Method method = entity.getClass().getMethod("getControllingPlayer");
				Object result = method.invoke(entity);
				// getControllingPlayer is expected to return an Optional holding a UUID. Any other
				// shape, or a missing method, is skipped.
				if (result instanceof Optional<?> optional && optional.orElse(null) instanceof UUID id) {
					Faction faction = manager.getFactionByPlayer(id);
					if (faction != null) return faction;
				}
			} catch (ReflectiveOperationException | RuntimeException ignored) {
			}
			for (Entity passenger : entity.getPassengers()) {
				if (passenger instanceof ServerPlayer player) {
					Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
					if (faction != null) return faction;
				}
			}
		}

		Object anchor = readField(contraption, "anchor");
		return anchor instanceof BlockPos pos ? findPositionOwner(manager, level, pos) : null;
	}

	private static Faction findTaggedContraptionOwner(FactionManager manager, Object contraption) {
		Object blocksObject = invokeNoArg(contraption, "getBlocks");
		if (!(blocksObject instanceof Map<?, ?> blocks)) return null;
		for (Object blockInfo : blocks.values()) {
			Object tagObject = invokeNoArg(blockInfo, "nbt");
			// Block info is tried first through an accessor method nbt(), then through a field of
			// that name.
			if (!(tagObject instanceof CompoundTag)) tagObject = readField(blockInfo, "nbt");
			if (tagObject instanceof CompoundTag tag && tag.hasUUID(OWNER_KEY)) {
				Faction faction = manager.getFactionById(tag.getUUID(OWNER_KEY));
				if (faction != null) return faction;
			}
		}
		return null;
	}

	private static boolean isCreateAssembler(String className) {
		// Matches Create classes by package prefix and a name fragment, so any class in that
		// package whose name contains one of these fragments counts.
		if (!className.startsWith("com.simibubi.create.")) return false;
		return className.contains("BearingBlockEntity")
				|| className.contains("PulleyBlockEntity")
				|| className.contains("PistonBlockEntity")
				|| className.contains("GantryCarriageBlockEntity")
				|| className.contains("CartAssemblerBlockEntity");
	}

	/**
	 * Walks up the superclass chain so inherited private fields are found. A field missing
	 * everywhere, or any access failure, returns null.
	 */
	private static Object readField(Object instance, String name) {
		if (instance == null) return null;
		Class<?> type = instance.getClass();
		while (type != null) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(instance);
			} catch (NoSuchFieldException ignored) {
				type = type.getSuperclass();
			} catch (ReflectiveOperationException | RuntimeException exception) {
				return null;
			}
		}
		return null;
	}

	private static Object invokeNoArg(Object instance, String name) {
		if (instance == null) return null;
		try {
			// getMethod only finds public methods, inherited ones included. Any failure returns
			// null.
			Method method = instance.getClass().getMethod(name);
			method.setAccessible(true);
			return method.invoke(instance);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			return null;
		}
	}

	private static boolean sameFaction(Faction first, Faction second) {
		// A null faction on either side never matches, so factionless actors and unclaimed owners
		// rely on the bypass rules.
		return first != null && second != null && first.getId().equals(second.getId());
	}

	/**
	 * Holds the claiming faction and the chunk whose claim protects the target; for ships this is
	 * the world chunk under the ship.
	 */
	public record ProtectedTarget(Faction faction, ChunkPos chunk) {}
}
