// Stand-in for the game's MutableComponent: a component whose style and appended parts can be changed.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    /**
     * This pattern also takes %d as an argument, but the game's translator accepts only s and %
     * after the percent sign, so %d in a lang entry is substituted here and not by the game.
     */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    // A literal when args is null; otherwise text is a translation key.
    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        // Only the colour is set here; the game's version applies the whole format, so bold,
        // italic and similar formats also take effect there.
        style = style.withColor(format.getColor());
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(args == null ? text : translate(text, args));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    // Substitutes %s, %d and %n$s/%n$d with the arguments; a missing key gives the key itself.
    private static String translate(String key, Object[] args) {
        String pattern = Lang.TABLE.get(key);
        if (pattern == null) {
            return key;
        }
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARGUMENT.matcher(pattern);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            out.append(pattern, last, matcher.start());
            last = matcher.end();
            if (matcher.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
            } else {
                out.append(matcher.group());
            }
        }
        return out.append(pattern.substring(last)).toString();
    }

    // The mod's English lang file, read once from the class path; empty when it is not there.
    private static final class Lang {
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            InputStream in = MutableComponent.class.getClassLoader()
                    .getResourceAsStream("assets/factionfriction/lang/en_us.json");
            if (in == null) {
                return table;
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    table.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return table;
        }
    }
}
