// Stand-in for Minecraft's BooleanProperty: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) { super(name, Boolean.class); }
    public static BooleanProperty create(String name) { return new BooleanProperty(name); }
    public Collection<Boolean> getPossibleValues() { return List.of(false, true); }
    public String getName(Boolean v) { return v.toString(); }
    public Optional<Boolean> getValue(String s) { return "true".equals(s) ? Optional.of(true) : "false".equals(s) ? Optional.of(false) : Optional.empty(); }
}
