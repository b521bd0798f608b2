// Stand-in for Minecraft's ArmorItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceLocation;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(withArmorAttributes(material, type, properties)); this.material = material; this.type = type;
    }
    /**
     * Unlike Minecraft, whose armour modifiers also add knockback resistance when the material's
     * value is above zero, only armour and toughness are added here, and properties that already
     * carry modifiers come back untouched.
     */
    private static Item.Properties withArmorAttributes(Holder<ArmorMaterial> material, Type type, Item.Properties p) {
        if (p.attributes != ItemAttributeModifiers.EMPTY) return p;
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        EquipmentSlotGroup g = EquipmentSlotGroup.bySlot(type.getSlot());
        return p.attributes(ItemAttributeModifiers.builder()
            .add(Attributes.ARMOR, new AttributeModifier(id, material.value().getDefense(type), AttributeModifier.Operation.ADD_VALUE), g)
            .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, material.value().toughness(), AttributeModifier.Operation.ADD_VALUE), g).build());
    }
    /**
     * The game's right click with a piece: it goes on in its slot and what was worn there comes to the hand (a creative player keeps
     * the piece in hand); the same piece, or a worn one that prevents armour change (not in creative), fails.
     */
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Unlike Minecraft, a successful swap awards no item-used stat here.
        ItemStack held = player.getItemInHand(hand); EquipmentSlot slot = player.getEquipmentSlotForItem(held); ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.matches(held, worn) || EnchantmentHelper.has(worn, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE) && !player.isCreative()) return InteractionResultHolder.fail(held);
        ItemStack back = worn.isEmpty() ? held : worn.copyAndClear();
        player.setItemSlot(slot, player.isCreative() ? held.copy() : held.copyAndClear());
        return InteractionResultHolder.sidedSuccess(back, level.isClientSide());
    }
    public Type getType() { return type; }
    public Holder<ArmorMaterial> getMaterial() { return material; }
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    public int getDefense() { return material.value().getDefense(type); }
    @Override public int getEnchantmentValue() { return material.value().enchantmentValue(); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"), BODY(EquipmentSlot.BODY, 16, "body");
        private final EquipmentSlot slot; private final int durability; private final String name;
        Type(EquipmentSlot slot, int durability, String name) { this.slot = slot; this.durability = durability; this.name = name; }
        public int getDurability(int multiplier) { return durability * multiplier; }
        public EquipmentSlot getSlot() { return slot; }
        public String getName() { return name; }
    }
}
