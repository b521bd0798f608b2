/*
 * Defines melee weapons whose stats combine a Style, which sets tier, base power, rarity, colour
 * and fire resistance, with a Form, which sets damage scale, attack speed, reach and knockback.
 * The attribute modifiers are computed once per item at construction by static helpers, which run
 * before the instance fields are set. On the server, each hit applies the style's signature effect
 * before the parent's hit handling runs. Damage against undead is raised separately, through the
 * attack-damage bonus hook.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.TensuraToolTiers;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Armory weapon: {@link Style} is the metal (tier, base power, rarity),
 * {@link Form} is how it is shaped (damage scale/speed/reach/knockback). One item
 * class covers every style and form pair.
 *
 * Style signatures fire on hit; Seraphic deals +50% damage against undead.
 */
public class ArmoryWeaponItem extends SwordItem {

    /**
     * Dedicated ids for the optional reach and knockback modifiers, separate from the base damage
     * and speed ids inherited from the parent.
     */
    private static final ResourceLocation REACH_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "armory_reach");
    private static final ResourceLocation KNOCKBACK_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "armory_knockback");

    /**
     * power is the total attack damage before the form scales it; the tier passed to SwordItem is
     * a separate value.
     */
    public enum Style {
        //          tier                            power  rarity           color                       fireImmune
        IRONBOUND (TensuraToolTiers.SILVER,          9.0, Rarity.COMMON,   ChatFormatting.GRAY,        false),
        MOONSILVER(TensuraToolTiers.LOW_MAGISTEEL,  18.0, Rarity.UNCOMMON, ChatFormatting.GREEN,       false),
        RUNEFORGED(TensuraToolTiers.HIGH_MAGISTEEL, 28.0, Rarity.UNCOMMON, ChatFormatting.GOLD,        false),
        HELLFORGED(TensuraToolTiers.ORICHALCUM,     42.0, Rarity.RARE,     ChatFormatting.RED,         true),
        SERAPHIC  (TensuraToolTiers.ADAMANTITE,     62.0, Rarity.EPIC,     ChatFormatting.YELLOW,      true),
        VOIDSTEEL (TensuraToolTiers.HIHIIROKANE,    90.0, Rarity.EPIC,     ChatFormatting.DARK_PURPLE, true);

        public final Tier tier;
        public final double power;
        public final Rarity rarity;
        public final ChatFormatting color;
        public final boolean fireResistant;

        Style(Tier tier, double power, Rarity rarity,
              ChatFormatting color, boolean fireResistant) {
            this.tier = tier;
            this.power = power;
            this.rarity = rarity;
            this.color = color;
            this.fireResistant = fireResistant;
        }

        /**
         * The lowercase name feeds the translation keys, for example VOIDSTEEL becomes voidsteel.
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * damageScale multiplies Style.power, speed is the absolute attack speed, and reach and
     * knockback are flat additions that are applied only when positive.
     */
    public enum Form {
        //          mult  aspd  reach knockback polearm
        LONGSWORD (1.00, 1.6, 0.0, 0.0, false),
        GREATSWORD(1.45, 1.0, 0.5, 0.0, false),
        DAGGER    (0.60, 2.4, 0.0, 0.0, false),
        KATANA    (0.95, 1.8, 0.5, 0.0, false),
        SPEAR     (1.05, 1.2, 1.5, 0.0, true),
        BATTLEAXE (1.35, 0.9, 0.5, 0.5, true),
        WARHAMMER (1.50, 0.8, 0.5, 1.5, true),
        SCYTHE    (1.25, 1.1, 1.5, 0.0, true);

        public final double damageScale;
        public final double speed;      // total attack speed (player base: 4.0)
        public final double reach;      // > 0 = extended interaction range
        public final double knockback;  // > 0 = attack knockback bonus
        public final boolean polearm;

        Form(double damageScale, double speed, double reach, double knockback,
             boolean polearm) {
            this.damageScale = damageScale;
            this.speed = speed;
            this.reach = reach;
            this.knockback = knockback;
            this.polearm = polearm;
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Style style;
    private final Form form;

    public ArmoryWeaponItem(Style style, Form form) {
        // The tier goes to the parent, while the damage and speed shown in game come from the
        // modifiers built by properties.
        super(style.tier, properties(style, form));
        this.style = style;
        this.form = form;
    }

    private static Item.Properties properties(Style style, Form form) {
        Item.Properties props = new Item.Properties().stacksTo(1)
                .rarity(style.rarity).attributes(attributes(style, form));
        if (style.fireResistant) {
            props = props.fireResistant();
        }
        return props;
    }

    /** Total damage is the style's power scaled by the form, rounded to whole points;
     *  the modifiers are offsets from the player's base damage (1) and speed (4). */
    private static ItemAttributeModifiers attributes(Style style, Form form) {
        // Math.round gives whole points: Hellforged dagger is 42 × 0.60 = 25.2, which rounds to
        // 25, and Seraphic warhammer is 62 × 1.50 = 93.
        double totalDamage = Math.round(style.power * form.damageScale);
        // The player's base damage of 1 and base speed of 4 are subtracted, so a 25-damage dagger
        // stores +24 damage and its speed of 2.4 stores −1.6.
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, totalDamage - 1.0D,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(BASE_ATTACK_SPEED_ID, form.speed - 4.0D,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
        // Only forms with positive reach get this modifier; a spear adds 1.5 to the interaction
        // range, while a longsword or dagger adds nothing.
        if (form.reach > 0) {
            builder.add(Attributes.ENTITY_INTERACTION_RANGE,
                    new AttributeModifier(REACH_ID, form.reach, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        }
        // Only the battleaxe (0.5) and warhammer (1.5) have positive knockback, so only they get
        // this modifier.
        if (form.knockback > 0) {
            builder.add(Attributes.ATTACK_KNOCKBACK,
                    new AttributeModifier(KNOCKBACK_ID, form.knockback,
                            AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        }
        return builder.build();
    }

    public Style style() {
        return style;
    }

    public Form form() {
        return form;
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Effects are applied only on the server; on the client this method goes straight to the
        // parent call.
        if (!attacker.level().isClientSide()) {
            switch (style) {
                case MOONSILVER -> attacker.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SPEED, 40, 0, false, false, true));
                case RUNEFORGED -> target.addEffect(
                        new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), attacker);
                case HELLFORGED -> target.igniteForSeconds(4.0F);
                case VOIDSTEEL -> target.addEffect(
                        new MobEffectInstance(MobEffects.WITHER, 60, 1), attacker);
                // Ironbound and Seraphic have no on-hit signature, so they land here.
                default -> {
                }
            }
        }
        // The parent's hit handling runs for every style, after any signature effect.
        return super.hurtEnemy(stack, target, attacker);
    }

    /** SERAPHIC's +50% bonus against entities in the undead tag. */
    @Override
    public float getAttackDamageBonus(Entity target, float baseDamage, DamageSource source) {
        // The bonus is half of the damage passed in, so a base of 62 against a zombie adds 31, for
        // 93 in total. Any other style or target gets the parent's bonus.
        if (style == Style.SERAPHIC && target.getType().is(EntityTypeTags.UNDEAD)) {
            return baseDamage * 0.5F;
        }
        return super.getAttackDamageBonus(target, baseDamage, source);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Three tooltip lines, keyed by style name, style perk and form name, each in its own
        // colour.
        tooltip.add(Component.translatable("item.trnightmare.armory.style." + style.id())
                .withStyle(style.color));
        tooltip.add(Component.translatable("item.trnightmare.armory.perk." + style.id())
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.trnightmare.armory.form." + form.id())
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
