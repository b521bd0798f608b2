// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, made on demand from its supplier.
package net.minecraft.world.entity.ai.attributes;

import com.google.common.collect.Multimap;
import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirty = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }
    private void onDirty(AttributeInstance i) { if (i.getAttribute().value().isClientSyncable()) dirty.add(i); }
    /** The synced instances changed since the last call (what the game's attribute update sends), then none until they change again. */
    public Collection<AttributeInstance> getAttributesToSync() { List<AttributeInstance> out = List.copyOf(dirty); dirty.clear(); return out; }
    public Collection<AttributeInstance> getSyncableAttributes() { return attributes.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList(); }
    /** The instance for an attribute; one the type lacks starts at the attribute's default (never null). */
    public AttributeInstance getInstance(Holder<Attribute> a) {
        return attributes.computeIfAbsent(a, k -> { AttributeInstance i = supplier.createInstance(this::onDirty, k); return i != null ? i : new AttributeInstance(k, this::onDirty); });
    }
    public boolean hasAttribute(Holder<Attribute> a) { return attributes.get(a) != null || supplier.hasAttribute(a); }
    public boolean hasModifier(Holder<Attribute> a, ResourceLocation id) { AttributeInstance i = attributes.get(a); return i != null ? i.getModifier(id) != null : false; }
    public double getValue(Holder<Attribute> a) { AttributeInstance i = attributes.get(a); return i != null ? i.getValue() : supplier.hasAttribute(a) ? supplier.getValue(a) : a.value().getDefaultValue(); }
    public double getBaseValue(Holder<Attribute> a) { AttributeInstance i = attributes.get(a); return i != null ? i.getBaseValue() : supplier.hasAttribute(a) ? supplier.getBaseValue(a) : a.value().getDefaultValue(); }
    /** Saved with the entity: each attribute instance it has. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance i : attributes.values()) list.add(i.save());
        return list;
    }
    /** Reads saved instances back, each into the instance of the registered attribute of its id. */
    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.tryParse(tag.getString("id"))).ifPresent(a -> getInstance(a).load(tag));
        }
    }
    public void removeAttributeModifiers(Multimap<Holder<Attribute>, AttributeModifier> mods) {
        mods.asMap().forEach((a, ms) -> { AttributeInstance i = attributes.get(a); if (i != null) ms.forEach(m -> i.removeModifier(m.id())); });
    }
}
