// Stand-in for Xaero's World Map HighlighterRegistry: the highlighters the map draws, closed once loading ends.
package xaero.map.highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HighlighterRegistry {
    private final List<ChunkHighlighter> highlighters = new ArrayList<>();
    private boolean ended;

    public void register(ChunkHighlighter highlighter) {
        if (ended) throw new IllegalStateException("Highlighters can only be registered while the world map loads");
        highlighters.add(highlighter);
    }

    public void end() {
        ended = true;
    }

    public List<ChunkHighlighter> getHighlighters() {
        return Collections.unmodifiableList(highlighters);
    }
}
