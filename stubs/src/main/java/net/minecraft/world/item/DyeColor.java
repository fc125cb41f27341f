// Stand-in for the game's DyeColor: the dye colours signs take.
package net.minecraft.world.item;

public enum DyeColor {
    BLACK, RED, LIME
}
