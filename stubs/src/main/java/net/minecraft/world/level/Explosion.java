// Stand-in for the game's Explosion: the blocks a blast will break, worked out before they are broken.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Collects every non-air block within the radius. */
    public void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos pos = center.offset(dx, dy, dz);
                    // Unlike the game, blast resistance is ignored; every non-air block in the
                    // sphere is taken.
                    if (!level.getBlockState(pos).is(Blocks.AIR)) toBlow.add(pos);
                }
    }

    /** Breaks the blocks still in the list. */
    public void finalizeExplosion(boolean spawnParticles) {
        for (BlockPos pos : toBlow) level.destroyBlock(pos, false);
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }
}
