// Stand-in for the game's Component: a piece of chat text, literal or translated, with a style and appended parts.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    // The plain text: this part's text (translated when it is a key) followed by the appended parts.
    String getString();

    Style getStyle();

    MutableComponent copy();
}
