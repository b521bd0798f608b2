// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement a player has met.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> done = new LinkedHashSet<>();
    public AdvancementProgress(List<String> criteria) { this.criteria = criteria; }
    /**
     * Every listed criterion is required here; Minecraft needs only one criterion from each
     * requirement group.
     */
    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }
    public boolean grantProgress(String c) { return criteria.contains(c) && done.add(c); }
    public boolean revokeProgress(String c) { return done.remove(c); }
    public Iterable<String> getRemainingCriteria() { List<String> l = new ArrayList<>(criteria); l.removeAll(done); return l; }
}
