// Stand-in for the game's AdvancementProgress: which criteria of an advancement a player has met.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    private AdvancementProgress(Set<String> criteria) {
        this.criteria = criteria;
    }

    public static AdvancementProgress start(Set<String> criteria) {
        return new AdvancementProgress(criteria);
    }

    public boolean grant(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    public boolean isDone() {
        return !criteria.isEmpty() && done.containsAll(criteria);
    }
}
