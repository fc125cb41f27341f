package me.lanralio.factionfriction.compat.goety;

import me.lanralio.factionfriction.config.FFConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

/**
 * Lets Goety's entities through claim protection when the server whitelists them. Matches by the
 * entity type's namespace only, so no class of that mod is linked.
 */
public final class GoetyClaimCompat {
    private GoetyClaimCompat() {}

    public static boolean bypassesClaimProtection(Entity entity) {
        if (entity == null || !FFConfig.WHITELIST_GOETY_ENTITIES.get()) return false;
        return "goety".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace());
    }
}
