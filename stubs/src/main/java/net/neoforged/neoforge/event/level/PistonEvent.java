// Stand-in for NeoForge's PistonEvent: game-bus events for a piston about to move blocks.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * getStructureHelper always resolves an extension; NeoForge's resolves extension or retraction by
 * its move type, which this stub lacks.
 */
public abstract class PistonEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final BlockPos pos;
    private final Direction direction;

    protected PistonEvent(Level level, BlockPos pos, Direction direction) {
        this.level = level;
        this.pos = pos;
        this.direction = direction;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    public PistonStructureResolver getStructureHelper() {
        return new PistonStructureResolver(level, pos, direction, true);
    }

    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction) {
            super(level, pos, direction);
        }
    }
}
