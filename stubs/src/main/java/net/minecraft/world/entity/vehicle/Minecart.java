// Stand-in for the game's Minecart: the plain rideable cart; a player who right-clicks it gets in.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecart extends AbstractMinecart {
    public Minecart(EntityType<? extends Minecart> type, Level level) {
        super(type, level);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Unlike the game, sneaking is ignored.
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
