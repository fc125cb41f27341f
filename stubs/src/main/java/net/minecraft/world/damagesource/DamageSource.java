// Stand-in for the game's DamageSource: the kind of damage and the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    /** The entity that caused the damage (the shooter of an arrow, say). */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that dealt the damage directly (the arrow itself). */
    public Entity getDirectEntity() {
        return directEntity;
    }
}
