/*
 * Tracks which entity is responsible for shell effects. A per-thread stack holds the current
 * source between paired begin and end calls, a weak map links effect objects to their source, and
 * inheritOwner copies an owner from one entity to another.
 */
package me.lanralio.factionfriction.compat.cbcmoreshells;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class CbcMoreShellsProtectionContext {
	private static final ThreadLocal<Deque<Entity>> SOURCES = ThreadLocal.withInitial(ArrayDeque::new);
	private static final Map<Object, Entity> EFFECT_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

	private CbcMoreShellsProtectionContext() {}

	public static void begin(Entity source) {
		SOURCES.get().push(source);
	}

	public static Entity source() {
		return SOURCES.get().peek();
	}

	public static void end() {
		Deque<Entity> sources = SOURCES.get();
		if (!sources.isEmpty()) sources.pop();
		// Removing the thread-local once the stack is empty releases the deque. An end with no
		// matching begin does nothing.
		if (sources.isEmpty()) SOURCES.remove();
	}

	public static void associate(Object effect, Entity source) {
		if (effect != null && source != null) EFFECT_SOURCES.put(effect, source);
	}

	public static Entity sourceFor(Object effect) {
		return EFFECT_SOURCES.get(effect);
	}

	public static void inheritOwner(Entity parent, Entity child) {
		try {
			Object owner = parent.getClass().getMethod("getOwner").invoke(parent);
			if (owner instanceof Entity ownerEntity) {
				// Only an Entity owner is copied. If getOwner or setOwner(Entity) is missing, or a
				// call fails, the child is left unchanged.
				child.getClass().getMethod("setOwner", Entity.class).invoke(child, ownerEntity);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
	}
}
