// Stand-in for the game's Style: the colour and boldness of a piece of text (null: not set).
package net.minecraft.network.chat;

public record Style(Integer color, Boolean bold) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(int rgb) {
        return new Style(rgb, bold);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold);
    }
}
