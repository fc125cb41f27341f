// Stand-in for Sable's helper: finds the sub-level (ship) holding a position or carrying an entity, and projects plot positions into the world.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ActiveSableCompanion {
    /** The sub-level whose plot holds the position, or null (only server levels have sub-levels here). */
    public SubLevel getContaining(Level level, Vec3i pos) {
        if (!(level instanceof ServerLevel serverLevel)) return null;
        for (SubLevel subLevel : SubLevelContainer.getContainer(serverLevel).getAllSubLevels()) {
            if (subLevel.plotContains(pos)) return subLevel;
        }
        return null;
    }

    /** The sub-level whose plot the entity is in. */
    public SubLevel getContaining(Entity entity) {
        return getContaining(entity.level(), entity.blockPosition());
    }

    /** The sub-level whose block the entity stands on in the world, else that of the entity it rides. */
    public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
        if (!(entity.level() instanceof ServerLevel serverLevel)) return null;
        BlockPos below = entity.blockPosition().below();
        for (SubLevel subLevel : SubLevelContainer.getContainer(serverLevel).getAllSubLevels()) {
            if (subLevel.getBlocks().contains(subLevel.toPlot(below))) return subLevel;
        }
        for (Entity vehicle : serverLevel.getEntities()) {
            if (vehicle.getPassengers().contains(entity)) return getTrackingOrVehicleSubLevel(vehicle);
        }
        return null;
    }

    /** Where a point in a sub-level's plot stands in the world; a point outside every plot is returned as it is. */
    public Vec3 projectOutOfSubLevel(Level level, Position pos) {
        SubLevel subLevel = getContaining(level, BlockPos.containing(pos));
        return subLevel == null ? new Vec3(pos.x(), pos.y(), pos.z()) : subLevel.toWorld(pos);
    }
}
