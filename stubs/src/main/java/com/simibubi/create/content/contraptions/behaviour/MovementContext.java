// Stand-in for Create's MovementContext: one carried block of a moving contraption, in the level it moves through.
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

/**
 * Create's MovementContext also holds position, motion, rotation and a data tag, which this stub
 * lacks.
 */
public class MovementContext {
    public final Level world;
    public final BlockPos localPos;
    public final BlockState state;
    public final CompoundTag blockEntityData;
    public final Contraption contraption;

    public MovementContext(Level world, StructureBlockInfo info, Contraption contraption) {
        this.world = world;
        this.localPos = info.pos();
        this.state = info.state();
        this.blockEntityData = info.nbt();
        this.contraption = contraption;
    }
}
