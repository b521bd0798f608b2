// Stand-in for Minecraft's AttributeInstance: a base value plus modifiers, computing the value.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new HashSet<>();
    private double baseValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute; this.onDirty = onDirty; this.baseValue = attribute.value().getDefaultValue();
    }
    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double v) { if (v != baseValue) { baseValue = v; onDirty.accept(this); } }
    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }
    public Collection<AttributeModifier> getModifiers(AttributeModifier.Operation op) { return modifiers.values().stream().filter(m -> m.operation() == op).toList(); }
    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }
    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(id); }
    public void addTransientModifier(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }
    public void addOrUpdateTransientModifier(AttributeModifier m) { modifiers.put(m.id(), m); onDirty.accept(this); }
    public void addPermanentModifier(AttributeModifier m) { addTransientModifier(m); permanent.add(m.id()); }
    public void addOrReplacePermanentModifier(AttributeModifier m) { modifiers.put(m.id(), m); permanent.add(m.id()); onDirty.accept(this); }
    public void removeModifier(AttributeModifier m) { removeModifier(m.id()); }
    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        if (modifiers.remove(id) == null) return false;
        onDirty.accept(this); return true;
    }
    /** Takes another instance's base value and modifiers (as a client's copy takes its server instance's). */
    public void replaceFrom(AttributeInstance o) { removeModifiers(); baseValue = o.baseValue; modifiers.putAll(o.modifiers); }
    public void removeModifiers() { modifiers.clear(); permanent.clear(); onDirty.accept(this); }
    /**
     * Recomputed on every call, where Minecraft caches the value until the instance is marked
     * dirty.
     */
    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.ADD_VALUE)) base += m.amount();
        double v = base;
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.ADD_MULTIPLIED_BASE)) v += base * m.amount();
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) v *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(v);
    }
    /** Saved with the entity: the attribute's id, its base value and its permanent modifiers. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", attribute.getRegisteredName());
        tag.putDouble("base", baseValue);
        ListTag list = new ListTag();
        for (ResourceLocation id : permanent) {
            AttributeModifier m = modifiers.get(id);
            CompoundTag mod = new CompoundTag();
            mod.putString("id", id.toString()); mod.putDouble("amount", m.amount()); mod.putString("operation", m.operation().getSerializedName());
            list.add(mod);
        }
        if (!list.isEmpty()) tag.put("modifiers", list);
        return tag;
    }
    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag mod = list.getCompound(i);
            for (AttributeModifier.Operation op : AttributeModifier.Operation.values()) if (op.getSerializedName().equals(mod.getString("operation")))
                addOrReplacePermanentModifier(new AttributeModifier(ResourceLocation.parse(mod.getString("id")), mod.getDouble("amount"), op));
        }
        onDirty.accept(this);
    }
}
