// Stand-in for Minecraft's IntegerProperty: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class IntegerProperty extends Property<Integer> {
    private final int min, max; private final List<Integer> values = new ArrayList<>();
    /**
     * No bounds are checked; Minecraft's IntegerProperty rejects a negative min or a max not above
     * min, while here max below min just gives no values.
     */
    protected IntegerProperty(String name, int min, int max) { super(name, Integer.class); this.min = min; this.max = max; for (int i = min; i <= max; i++) values.add(i); }
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
    public Collection<Integer> getPossibleValues() { return values; }
    public String getName(Integer v) { return v.toString(); }
    public Optional<Integer> getValue(String s) { try { int v = Integer.parseInt(s); return v >= min && v <= max ? Optional.of(v) : Optional.empty(); } catch (NumberFormatException e) { return Optional.empty(); } }
}
