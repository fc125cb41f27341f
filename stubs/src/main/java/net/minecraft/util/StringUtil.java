// Stand-in for the game's StringUtil: text helpers for player input.
package net.minecraft.util;

public class StringUtil {
    // Drops the section sign, control characters and DEL, which chat does not allow.
    public static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
