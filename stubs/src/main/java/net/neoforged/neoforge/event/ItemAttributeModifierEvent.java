// Stand-in for NeoForge's ItemAttributeModifierEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack itemStack;
    private final net.minecraft.world.item.component.ItemAttributeModifiers defaultModifiers;
    public ItemAttributeModifierEvent(ItemStack itemStack, net.minecraft.world.item.component.ItemAttributeModifiers defaultModifiers) { this.itemStack = itemStack; this.defaultModifiers = defaultModifiers; }
    public ItemStack getItemStack() { return itemStack; }
    private final List<net.minecraft.world.item.component.ItemAttributeModifiers.Entry> added = new java.util.ArrayList<>();
    public boolean addModifier(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier modifier, net.minecraft.world.entity.EquipmentSlotGroup slot) {
    added.add(new net.minecraft.world.item.component.ItemAttributeModifiers.Entry(attribute, modifier, slot)); return true;
    }
    /** The default modifiers with the added ones (an added one replaces a default of the same attribute and id). */
    public net.minecraft.world.item.component.ItemAttributeModifiers build() {
        net.minecraft.world.item.component.ItemAttributeModifiers m = defaultModifiers;
        for (var e : added) m = m.withModifierAdded(e.attribute(), e.modifier(), e.slot());
        return m;
    }
}
