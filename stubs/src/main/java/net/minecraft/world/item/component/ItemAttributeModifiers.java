// Stand-in for Minecraft's ItemAttributeModifiers: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);
    public ItemAttributeModifiers withTooltip(boolean show) { return new ItemAttributeModifiers(modifiers, show); }
    public static Builder builder() { return new Builder(); }
    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        List<Entry> l = new ArrayList<>();
        for (Entry e : modifiers) if (!e.matches(attribute, modifier.id())) l.add(e);
        l.add(new Entry(attribute, modifier, slot)); return new ItemAttributeModifiers(List.copyOf(l), showInTooltip);
    }
    public void forEach(EquipmentSlotGroup slot, BiConsumer<Holder<Attribute>, AttributeModifier> f) { for (Entry e : modifiers) if (e.slot == slot) f.accept(e.attribute, e.modifier); }
    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> f) { for (Entry e : modifiers) if (e.slot.test(slot)) f.accept(e.attribute, e.modifier); }
    public double compute(double base, EquipmentSlot slot) {
        double v = base;
        for (Entry e : modifiers) if (e.slot.test(slot)) {
            double a = e.modifier.amount();
            switch (e.modifier.operation()) { case ADD_VALUE -> v += a; case ADD_MULTIPLIED_BASE -> v += a * base; case ADD_MULTIPLIED_TOTAL -> v += v * a; }
        }
        return v;
    }
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        public boolean matches(Holder<Attribute> a, net.minecraft.resources.ResourceLocation id) { return a.equals(attribute) && modifier.is(id); }
    }
    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();
        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) { entries.add(new Entry(attribute, modifier, slot)); return this; }
        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(entries), true); }
    }
}
