// Stand-in for Xaero's Minimap InfoDisplayCompiler: collects the lines of the minimap's info display.
package xaero.hud.minimap.info.render.compile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class InfoDisplayCompiler {
    private final List<Component> lines = new ArrayList<>();

    public void addLine(Component line) {
        lines.add(line);
    }

    public List<Component> getLines() {
        return Collections.unmodifiableList(lines);
    }
}
