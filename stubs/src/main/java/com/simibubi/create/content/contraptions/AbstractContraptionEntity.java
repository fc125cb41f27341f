// Stand-in for Create's AbstractContraptionEntity: the entity that carries a contraption through the level.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A point given relative to this entity, in the level; the stand-in's contraptions do not rotate. */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        return new Vec3(localVec.x + getX(), localVec.y + getY(), localVec.z + getZ());
    }
}
