// Stand-in for Minecraft's EquipmentSlotGroup: the slots an item's attribute modifiers apply in.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public enum EquipmentSlotGroup {
    ANY("any", s -> true), MAINHAND("mainhand", EquipmentSlot.MAINHAND), OFFHAND("offhand", EquipmentSlot.OFFHAND),
    HAND("hand", s -> s.getType() == EquipmentSlot.Type.HAND), FEET("feet", EquipmentSlot.FEET), LEGS("legs", EquipmentSlot.LEGS),
    CHEST("chest", EquipmentSlot.CHEST), HEAD("head", EquipmentSlot.HEAD), ARMOR("armor", EquipmentSlot::isArmor), BODY("body", EquipmentSlot.BODY);
    /**
     * Unlike the game's enum, no numeric id is kept, so there is no id lookup or stream codec.
     */
    private final String key;
    private final Predicate<EquipmentSlot> predicate;
    EquipmentSlotGroup(String key, Predicate<EquipmentSlot> p) { this.key = key; this.predicate = p; }
    EquipmentSlotGroup(String key, EquipmentSlot slot) { this(key, s -> s == slot); }
    public boolean test(EquipmentSlot s) { return predicate.test(s); }
    public String getSerializedName() { return key; }
    public static EquipmentSlotGroup bySlot(EquipmentSlot s) {
        return switch (s) { case MAINHAND -> MAINHAND; case OFFHAND -> OFFHAND; case FEET -> FEET; case LEGS -> LEGS; case CHEST -> CHEST; case HEAD -> HEAD; case BODY -> BODY; };
    }
}
