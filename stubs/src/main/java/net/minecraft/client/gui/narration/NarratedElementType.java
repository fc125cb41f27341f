// Stand-in for the game's NarratedElementType: the kind of a narrated piece of a widget.
package net.minecraft.client.gui.narration;

/**
 * Only TITLE exists here, whereas the game also has POSITION, HINT and USAGE.
 */
public enum NarratedElementType { TITLE }
