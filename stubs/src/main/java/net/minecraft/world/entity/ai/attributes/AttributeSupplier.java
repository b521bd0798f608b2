// Stand-in for Minecraft's AttributeSupplier: the attributes (and base values) an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    /**
     * Only base values are kept, so no instance starts with default modifiers, unlike Minecraft.
     */
    private final Map<Holder<Attribute>, Double> instances;
    AttributeSupplier(Map<Holder<Attribute>, Double> instances) { this.instances = Map.copyOf(instances); }
    public static Builder builder() { return new Builder(); }
    public AttributeInstance createInstance(java.util.function.Consumer<AttributeInstance> onDirty, Holder<Attribute> a) {
        Double base = instances.get(a);
        if (base == null) return null;
        AttributeInstance i = new AttributeInstance(a, onDirty);
        i.setBaseValue(base);
        return i;
    }
    public Set<Holder<Attribute>> attributes() { return instances.keySet(); }
    public boolean hasAttribute(Holder<Attribute> a) { return instances.containsKey(a); }
    public double getValue(Holder<Attribute> a) { Double d = instances.get(a); if (d == null) throw new IllegalArgumentException("Can't find attribute " + a.getRegisteredName()); return d; }
    public double getBaseValue(Holder<Attribute> a) { return getValue(a); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> builder = new LinkedHashMap<>();
        public Builder() {}
        public Builder(AttributeSupplier from) { builder.putAll(from.instances); }
        public Builder add(Holder<Attribute> a) { builder.put(a, a.value().getDefaultValue()); return this; }
        public Builder add(Holder<Attribute> a, double v) { builder.put(a, v); return this; }
        public boolean hasAttribute(Holder<Attribute> a) { return builder.containsKey(a); }
        public void combine(Builder other) { builder.putAll(other.builder); }
        /**
         * Adding after build is allowed here, whereas Minecraft's builder throws.
         */
        public AttributeSupplier build() { return new AttributeSupplier(builder); }
    }
}
