// Stand-in for Create's Contraption: the blocks a moving structure carries, where it was anchored, and the entity moving it.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class Contraption {
    public Entity entity;
    public BlockPos anchor;
    // Keyed by the block's position relative to the anchor.
    private final Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }
}
