/*
 * Defines armor pieces whose material, durability multiplier, rarity and fire resistance come from
 * the Style given to the constructor, through static helpers that run inside the super call.
 * Attribute modifiers come from the parent, and for the two Hihiirokane styles they are rebuilt
 * once with armor and toughness raised, then cached. On server ticks where the wearer's tick count
 * is a multiple of 40, the worn chestplate checks the config and wearsFullSet before refreshing
 * its style's effects.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.config.gear.SetBonusConfig;

import io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/**
 * Armory armor piece in one of the {@link ArmoryWeaponItem.Style} styles. Material,
 * durability, rarity and fire resistance follow the style.
 *
 * <p>SET BONUS: a chestplate of a full matching-style set grants potion effects
 * every 40 ticks while worn in the chest slot (when enabled in the set bonus
 * config). The handler is gated to the chestplate so it fires once per set.
 * Seraphic and Voidsteel pieces get +10% armor and toughness instead.
 */
public class ArmoryArmorItem extends ArmorItem {

    /**
     * All four slots must hold a piece of the same style; the order only decides which mismatch is
     * found first.
     */
    private static final EquipmentSlot[] SET_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final ArmoryWeaponItem.Style style;
    /**
     * Lazily built cache for the scaled modifiers; stays null until the first call on a Seraphic
     * or Voidsteel piece and is never built for the other styles.
     */
    private ItemAttributeModifiers scaled;

    public ArmoryArmorItem(ArmoryWeaponItem.Style style, ArmorItem.Type type) {
        // material and properties are static because they run before this.style is assigned.
        super(material(style), type, properties(style, type));
        this.style = style;
    }

    private static Holder<ArmorMaterial> material(ArmoryWeaponItem.Style style) {
        // The switch expression covers every Style constant, so a new constant without a case here
        // stops compilation rather than falling through.
        return switch (style) {
            case RUNEFORGED -> TensuraArmorMaterials.LOW_MAGISTEEL;
            case MOONSILVER -> TensuraArmorMaterials.MITHRIL;
            case IRONBOUND -> TensuraArmorMaterials.PURE_MAGISTEEL;
            case HELLFORGED -> TensuraArmorMaterials.ORICHALCUM;
            case SERAPHIC, VOIDSTEEL -> TensuraArmorMaterials.HIHIIROKANE;
        };
    }

    private static Item.Properties properties(ArmoryWeaponItem.Style style, ArmorItem.Type type) {
        // This is a multiplier, not the final durability: type.getDurability multiplies it by the
        // slot's base value, so an Ironbound chestplate gets 60 × 16 = 960.
        int durability = switch (style) {
            case RUNEFORGED -> 35;
            case MOONSILVER -> 45;
            case HELLFORGED -> 42;
            case IRONBOUND -> 60;
            case SERAPHIC, VOIDSTEEL -> 88;
        };
        Item.Properties props = new Item.Properties().stacksTo(1)
                .rarity(style.rarity).durability(type.getDurability(durability));
        if (style.fireResistant) {
            props = props.fireResistant();
        }
        return props;
    }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        ItemAttributeModifiers base = super.getDefaultAttributeModifiers();
        // Hihiirokane premiums: +10% defense/toughness for this piece.
        if (style != ArmoryWeaponItem.Style.SERAPHIC && style != ArmoryWeaponItem.Style.VOIDSTEEL) {
            return base;
        }
        // The parent's modifiers are read only on the first call; later calls return the cached
        // copy.
        if (this.scaled == null) {
            ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
            for (ItemAttributeModifiers.Entry entry : base.modifiers()) {
                AttributeModifier mod = entry.modifier();
                // Attributes are matched by comparing their underlying values by identity, so
                // every other attribute passes through untouched.
                boolean armorStat = entry.attribute().value() == Attributes.ARMOR.value()
                        || entry.attribute().value() == Attributes.ARMOR_TOUGHNESS.value();
                // Each modifier keeps its id, operation and slot; only the amount changes, so an
                // 8-point armor modifier becomes 8.8 and a 3-point toughness modifier becomes 3.3.
                AttributeModifier out = armorStat
                        ? new AttributeModifier(mod.id(), mod.amount() * 1.1D, mod.operation())
                        : mod;
                b.add(entry.attribute(), out, entry.slot());
            }
            this.scaled = b.build();
        }
        return this.scaled;
    }

    public ArmoryWeaponItem.Style style() {
        return style;
    }

    /** True when the entity wears all four armory pieces of {@code style}. */
    public static boolean wearsFullSet(LivingEntity entity, ArmoryWeaponItem.Style style) {
        for (EquipmentSlot slot : SET_SLOTS) {
            // An empty slot or any non-armory item fails the instanceof check, so a partial set
            // returns false at once.
            if (!(entity.getItemBySlot(slot).getItem() instanceof ArmoryArmorItem armor)
                    || armor.style != style) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server applies effects, and only every 40th tick of the wearer. The effects
        // last 60 ticks, so each refresh overlaps the previous one by 20 ticks and they never
        // lapse.
        if (level.isClientSide() || getType() != ArmorItem.Type.CHESTPLATE
                || !(entity instanceof LivingEntity living) || living.tickCount % 40 != 0) {
            return;
        }
        SetBonusConfig cfg = SetBonusConfig.get();
        // The reference check on the chest slot keeps a spare chestplate carried elsewhere in the
        // inventory from granting the bonus.
        if (!cfg.enabled || !cfg.potionEffects || living.getItemBySlot(EquipmentSlot.CHEST) != stack
                || !wearsFullSet(living, style)) {
            return;
        }
        List<Holder<MobEffect>> bonuses = switch (style) {
            case IRONBOUND -> List.of(MobEffects.DIG_SPEED, MobEffects.SATURATION,
                    MobEffects.DAMAGE_RESISTANCE);
            case HELLFORGED -> List.of(MobEffects.FIRE_RESISTANCE);
            // These four styles get no effects, so the loop below does nothing for them.
            case RUNEFORGED, MOONSILVER, SERAPHIC, VOIDSTEEL -> List.of();
        };
        for (Holder<MobEffect> effect : bonuses) {
            // The flags are ambient on, particles hidden and icon shown, at amplifier 0, so each
            // effect is level I.
            living.addEffect(new MobEffectInstance(effect, 60, 0, true, false, true));
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // The translation key ends in the style's lowercase name, for example
        // item.trnightmare.armory.armor_style.hellforged.
        tooltip.add(Component.translatable("item.trnightmare.armory.armor_style." + style.id())
                .withStyle(style.color));
        tooltip.add(Component.translatable("item.trnightmare.armory.set_bonus." + style.id())
                .withStyle(ChatFormatting.GRAY));
    }
}
