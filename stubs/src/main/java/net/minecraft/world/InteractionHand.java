// Stand-in for the game's InteractionHand: which hand a player acts with.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
