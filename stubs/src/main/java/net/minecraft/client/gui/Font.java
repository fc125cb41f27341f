// Stand-in for the game's Font: every visible character is a fixed 6 pixels wide; text is really measured, cut and wrapped by that width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return visible(text).length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in maxWidth; formatting codes take no width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int used = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            if (used + CHAR_WIDTH > maxWidth) {
                break;
            }
            used += CHAR_WIDTH;
            i++;
        }
        return text.substring(0, i);
    }

    /** Wraps at spaces (and at line breaks) so each line fits maxWidth; a word too long for one line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        Style style = text.getStyle();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.forward(line, style));
                }
                line = word;
                while (width(line) > maxWidth) {
                    String head = plainSubstrByWidth(line, maxWidth);
                    if (head.isEmpty()) {
                        head = line.substring(0, 1);
                    }
                    lines.add(FormattedCharSequence.forward(head, style));
                    line = line.substring(head.length());
                }
            }
            lines.add(FormattedCharSequence.forward(line, style));
        }
        return lines;
    }

    /** The characters that show on screen: section-sign formatting codes are dropped. */
    static String visible(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) {
                i++;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString();
    }
}
