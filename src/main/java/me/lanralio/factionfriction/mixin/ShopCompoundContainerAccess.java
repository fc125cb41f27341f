package me.lanralio.factionfriction.mixin;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the two underlying halves of a {@link CompoundContainer} (a double chest).
 */
@Mixin(CompoundContainer.class)
public interface ShopCompoundContainerAccess {

    /**
     * Field names are the vanilla ones, so they must match the mapped CompoundContainer fields.
     */
    @Accessor("container1")
    Container factionfriction$first();

    @Accessor("container2")
    Container factionfriction$second();
}
