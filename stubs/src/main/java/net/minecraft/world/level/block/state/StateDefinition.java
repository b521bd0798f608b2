// Stand-in for Minecraft's StateDefinition: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner; private final List<Property<?>> properties; private final S base;
    StateDefinition(O owner, List<Property<?>> properties, S base) { this.owner = owner; this.properties = List.copyOf(properties); this.base = base; }
    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return properties; }
    public Property<?> getProperty(String name) { for (Property<?> p : properties) if (p.getName().equals(name)) return p; return null; }
    public S any() { return base; }
    public static class Builder<O, S> {
        final O owner; final List<Property<?>> properties = new ArrayList<>();
        public Builder(O owner) { this.owner = owner; }
        /**
         * Skips a repeat silently; Minecraft throws on a duplicate name and validates names and
         * values.
         */
        public Builder<O, S> add(Property<?>... props) { for (Property<?> p : props) if (!properties.contains(p)) properties.add(p); return this; }
        public List<Property<?>> properties() { return properties; }
        public StateDefinition<O, S> create(S base) { return new StateDefinition<>(owner, properties, base); }
    }
}
