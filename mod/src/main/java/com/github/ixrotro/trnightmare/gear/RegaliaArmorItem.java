/*
 * Defines wearable armor pieces grouped into named styles, and how a worn set grants a status
 * effect. The nested Regalia enum holds each style's material, durability, rarity, tooltip color,
 * piece list and optional bonus effect, and groups variant styles under a base style through
 * family(). Each RegaliaArmorItem is one piece of one style, and its item properties are built
 * from the enum before the superclass constructor runs. On the server, inventoryTick keeps gear
 * energy set up on outfit pieces, and through the worn chestplate it re-applies the style's bonus
 * effect while every piece of the family is worn. Tooltips read the style id and color.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.config.gear.SetBonusConfig;

import io.github.manasmods.tensura.handler.GearHandler;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Armor and outfit pieces grouped into regalia styles, with an optional set-bonus effect
 * granted while the full set is worn.
 */
public class RegaliaArmorItem extends ArmorItem {

    /**
     * The four armor slots, from head to feet.
     */
    private static final EquipmentSlot[] SET_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * One flat durability for every outfit piece; properties() uses it as given and does not scale
     * it by the piece type.
     */
    private static final int OUTFIT_DURABILITY = 5000;

    /**
     * Each constant is one style: the first group uses the four-piece constructor with a set
     * bonus, and the outfit group uses the constructor that takes a piece list.
     */
    public enum Regalia {
        /**
         * Arguments are material, base durability, rarity, tooltip color, fire resistance and the
         * bonus supplier; the effect is looked up each time inventoryTick calls the supplier, not
         * when the enum is built.
         */
        VALKYRIE(TensuraArmorMaterials.MITHRIL, 40, Rarity.RARE, ChatFormatting.AQUA, false,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION)),
        /**
         * A null supplier means wearing the full set grants no effect, because inventoryTick stops
         * when bonus is null.
         */
        THORNROSE(TensuraArmorMaterials.PURE_MAGISTEEL, 60, Rarity.RARE, ChatFormatting.RED, false, null),
        ARCHMAGE(TensuraArmorMaterials.LOW_MAGISTEEL, 35, Rarity.EPIC, ChatFormatting.BLUE, true,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION)),
        ONMYOJI(TensuraArmorMaterials.MONSTER_LEATHER_A, 32, Rarity.RARE, ChatFormatting.LIGHT_PURPLE, false,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE)),
        WITCH(TensuraArmorMaterials.PURE_MAGISTEEL, 60, Rarity.UNCOMMON, ChatFormatting.DARK_PURPLE, false, null),
        PRIEST(TensuraArmorMaterials.LOW_MAGISTEEL, 35, Rarity.EPIC, ChatFormatting.YELLOW, true, null),
        SHOGUN(TensuraArmorMaterials.ADAMANTITE, 46, Rarity.EPIC, ChatFormatting.GOLD, true,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST)),
        /**
         * Same values as SHOGUN, and family() maps it to SHOGUN, so pieces of the two styles can
         * be mixed in one full set.
         */
        ONNA_SHOGUN(TensuraArmorMaterials.ADAMANTITE, 46, Rarity.EPIC, ChatFormatting.GOLD, true,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST)),
        SAMURAI(TensuraArmorMaterials.MITHRIL, 38, Rarity.RARE, ChatFormatting.RED, false,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN)),
        /**
         * family() maps this to SAMURAI, so a set may mix pieces of both styles.
         */
        ONNA_MUSHA(TensuraArmorMaterials.MITHRIL, 38, Rarity.RARE, ChatFormatting.RED, false,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN)),
        MONTSUKI(TensuraArmorMaterials.MONSTER_LEATHER_B, 26, Rarity.UNCOMMON, ChatFormatting.DARK_AQUA, false,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION)),
        /**
         * family() maps this to MONTSUKI, so it shares that style's set check and dye rule.
         */
        FURISODE(TensuraArmorMaterials.MONSTER_LEATHER_B, 26, Rarity.UNCOMMON, ChatFormatting.DARK_AQUA, false,
                () -> TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION)),
        KANNUSHI(TensuraArmorMaterials.MITHRIL, 45, Rarity.RARE, ChatFormatting.WHITE, false, null),
        /**
         * family() maps this to KANNUSHI; with no bonus supplier, a full set only affects
         * dyeability and tooltips.
         */
        MIKO(TensuraArmorMaterials.MITHRIL, 45, Rarity.RARE, ChatFormatting.WHITE, false, null),
        /* ==================== Outfits (5000-durability wearables) ==================== */
        GINTOKI(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        /**
         * Outfit constants put the color first, then the material, then the pieces that exist;
         * durability becomes 5000, rarity epic, and there is no bonus.
         */
        BENIMARU_FF(ChatFormatting.DARK_BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        BENIMARU(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        TSUNADE(ChatFormatting.GREEN, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        /**
         * The only outfit with ADAMANTITE rather than HIHIIROKANE as its material.
         */
        UTAHIME(ChatFormatting.RED, TensuraArmorMaterials.ADAMANTITE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        NEZUKO(ChatFormatting.LIGHT_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        /**
         * Only two pieces, so a full set here means chestplate and leggings only; no helmet or
         * boots are checked.
         */
        INUYASHA(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS),
        SESSHOMARU(ChatFormatting.WHITE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        PENDRAGON(ChatFormatting.BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        /**
         * family() maps this to PENDRAGON, and both list the same three pieces, so the full-set
         * check uses chestplate, leggings and boots.
         */
        ARTORIA(ChatFormatting.BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        ALBEDO(ChatFormatting.WHITE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        HERMES_TRISMEGISTUS(ChatFormatting.DARK_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        AINZ_OOAL_GOWN(ChatFormatting.DARK_RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        AINZ_ROBES(ChatFormatting.DARK_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        RAVEN(ChatFormatting.DARK_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        ALUCARD(ChatFormatting.DARK_RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        REINHARD(ChatFormatting.WHITE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        ZHONGLI(ChatFormatting.GOLD, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SILVER_WOLF(ChatFormatting.BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        AVENTURINE(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        HIMEKO(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        LELOUCH(ChatFormatting.DARK_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        KOSEKI_BIJOU(ChatFormatting.LIGHT_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        FUWAWA(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        MOCOCO(ChatFormatting.LIGHT_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        ICHIGO(ChatFormatting.GOLD, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        PHAINON(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        HATSUNE_MIKU(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        LUFFY(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        GOJO(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        FRIEREN(ChatFormatting.GOLD, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        FERN(ChatFormatting.DARK_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        MAOMAO(ChatFormatting.GREEN, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        FIREFLY(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SPARXIE(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SPARKLE(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        ROBIN(ChatFormatting.LIGHT_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        MEGUMIN(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SANS(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        NATSU(ChatFormatting.GOLD, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        TOHRU(ChatFormatting.LIGHT_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SAILOR_SENSHI(ChatFormatting.BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        BUTLER(ChatFormatting.GRAY, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        /**
         * family() maps this to BUTLER, so maid and butler pieces count toward the same set.
         */
        MAID(ChatFormatting.GRAY, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        MAL_CROWETT(ChatFormatting.GOLD, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        VELVEROSA(ChatFormatting.DARK_RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        CC(ChatFormatting.GREEN, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        ASUNA(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        ULTIMA(ChatFormatting.DARK_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        CARRERA(ChatFormatting.YELLOW, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        TESTAROSSA(ChatFormatting.WHITE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        GUY(ChatFormatting.DARK_RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        VELZARD(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        VELDORA(ChatFormatting.DARK_AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        RAIN(ChatFormatting.BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        /**
         * family() maps this to RAIN; both have four pieces.
         */
        MISERY(ChatFormatting.DARK_GREEN, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        MILIM(ChatFormatting.LIGHT_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        DIABLO(ChatFormatting.DARK_GRAY, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SHION(ChatFormatting.DARK_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SOUEI(ChatFormatting.BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        HAKUROU(ChatFormatting.WHITE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        YUUKI(ChatFormatting.GRAY, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        HINATA(ChatFormatting.WHITE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SHIZU(ChatFormatting.GOLD, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        CHLOE(ChatFormatting.BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        RAMIRIS(ChatFormatting.YELLOW, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        LEON(ChatFormatting.GOLD, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        LUMINOUS(ChatFormatting.DARK_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        HAKOS_BAELZ(ChatFormatting.RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        YASUO(ChatFormatting.BLUE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        /**
         * family() maps this to YASUO, whose list has no helmet, so the full-set check only covers
         * chestplate, leggings and boots and a YONE helmet is never required.
         */
        YONE(ChatFormatting.DARK_RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        RIMURU(ChatFormatting.AQUA, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        SHINSHA(ChatFormatting.LIGHT_PURPLE, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS),
        IZIS(ChatFormatting.DARK_RED, TensuraArmorMaterials.HIHIIROKANE,
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS);

        /**
         * Passed to ArmorItem as the material, so it sets protection values from that material.
         */
        public final Holder<ArmorMaterial> material;
        /**
         * For four-piece styles this is a base that properties() scales per piece type; for
         * outfits it is the final durability of each piece.
         */
        public final int durability;
        /**
         * Sets the item rarity in properties().
         */
        public final Rarity rarity;
        /**
         * Used only to color the style line of the tooltip.
         */
        public final ChatFormatting color;
        /**
         * When true, properties() marks the item fire resistant; outfits always set false.
         */
        public final boolean fireResistant;

        /**
         * Set only by the four-piece constructor; the outfit constructor always leaves it null.
         */
        @Nullable
        private final Supplier<Holder<MobEffect>> bonus;

        /**
         * The pieces that exist for this style; wearsFullSet reads this list from the family, not
         * from the style itself.
         */
        private final List<ArmorItem.Type> pieces;
        /**
         * Chooses flat versus scaled durability and turns on the periodic gear-energy check in
         * inventoryTick.
         */
        private final boolean outfit;

        /** Gear style with all four armor pieces and an optional set-bonus effect. */
        Regalia(Holder<ArmorMaterial> material, int durability, Rarity rarity, ChatFormatting color, boolean fireResistant,
                @Nullable Supplier<Holder<MobEffect>> bonus) {
            this.material = material;
            this.durability = durability;
            this.rarity = rarity;
            this.color = color;
            this.fireResistant = fireResistant;
            this.bonus = bonus;
            // Every four-piece style gets all four types, so a full set of these needs all four
            // slots filled.
            this.pieces = List.of(ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
                    ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS);
            // Styles built here never get the outfit behaviour, even if their durability were
            // large.
            this.outfit = false;
        }

        /** Epic outfit made of the given pieces, without a set-bonus effect. */
        Regalia(ChatFormatting color, Holder<ArmorMaterial> material, ArmorItem.Type... pieces) {
            this.material = material;
            // Ignores any base durability; each piece of an outfit gets 5000.
            this.durability = OUTFIT_DURABILITY;
            this.rarity = Rarity.EPIC;
            this.color = color;
            this.fireResistant = false;
            this.bonus = null;
            // List.of copies the varargs into an unmodifiable list and rejects null entries; an
            // empty list would make wearsFullSet return true without checking any slot.
            this.pieces = List.of(pieces);
            this.outfit = true;
        }

        /**
         * Returns the same unmodifiable list each time, so callers cannot change it.
         */
        public List<ArmorItem.Type> pieces() {
            return pieces;
        }

        public boolean outfit() {
            return outfit;
        }

        /** Translation suffix: {@code item.trnightmare.regalia.style.<id>} and the set-bonus key. */
        public String id() {
            // For example, ONNA_SHOGUN becomes "onna_shogun"; Locale.ROOT keeps the lowercasing
            // from depending on the system language.
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Base style whose piece list and dye rules this style shares; styles without a parent
         * return themselves.
         */
        public Regalia family() {
            // Only these eight variants point to another style; every other style, outfit or not,
            // is its own family, so two different base styles never count as one set.
            return switch (this) {
                case ONNA_SHOGUN -> SHOGUN;
                case ONNA_MUSHA -> SAMURAI;
                case FURISODE -> MONTSUKI;
                case MIKO -> KANNUSHI;
                case ARTORIA -> PENDRAGON;
                case MAID -> BUTLER;
                case MISERY -> RAIN;
                case YONE -> YASUO;
                default -> this;
            };
        }

        /** Outfits take dyes; so do the montsuki, kannushi, shogun and samurai families. */
        public boolean dyeable() {
            // Checks the parent, so a variant follows its base: FURISODE maps to MONTSUKI and is
            // dyeable, while WITCH maps to itself, is not an outfit, and is not.
            Regalia parent = family();
            return parent == MONTSUKI || parent == KANNUSHI
                    || parent == SHOGUN || parent == SAMURAI
                    || outfit();
        }
    }

    /**
     * The style this piece belongs to; final and set once in the constructor.
     */
    private final Regalia regalia;

    /**
     * One item is built per style and piece type, and the type decides which slot it is worn in.
     */
    public RegaliaArmorItem(Regalia regalia, ArmorItem.Type type) {
        // Properties are built by a static helper because the superclass call must come first,
        // before any fields can be used.
        super(regalia.material, type, properties(regalia, type));
        this.regalia = regalia;
    }

    /**
     * Builds the single-stack, rarity-tagged and possibly fire-resistant settings for one piece.
     */
    private static Item.Properties properties(Regalia regalia, ArmorItem.Type type) {
        // The durability call picks flat or scaled values: VALKYRIE's base of 40 gives a helmet 40
        // × 11 = 440 and a chestplate 40 × 16 = 640 through the vanilla per-type factor, while any
        // outfit piece gets 5000.
        Item.Properties properties = new Item.Properties()
                .stacksTo(1)
                .rarity(regalia.rarity)
                .durability(regalia.outfit ? regalia.durability : type.getDurability(regalia.durability));
        // fireResistant() returns the same builder, so either branch returns one properties
        // object.
        return regalia.fireResistant ? properties.fireResistant() : properties;
    }

    /**
     * Accessor so other code can tell which style a piece belongs to.
     */
    public Regalia regalia() {
        return regalia;
    }

    /** True when {@code entity} wears every piece of the style's family. */
    public static boolean wearsFullSet(LivingEntity entity, Regalia style) {
        // Iterates the family's piece list, so slots the family lacks, such as the helmet for
        // YASUO, are not checked and may hold anything.
        for (ArmorItem.Type type : style.family().pieces()) {
            EquipmentSlot slot = type.getSlot();
            // An empty slot or a piece that is not regalia fails the instanceof test and ends the
            // check at once with false.
            if (!(entity.getItemBySlot(slot).getItem() instanceof RegaliaArmorItem armor)
                    || armor.regalia.family() != style.family()) {
                return false;
            }
        }
        // Reached only when every listed slot holds a piece of the same family.
        return true;
    }

    /**
     * Makes sure the stack has a positive MAX_EP component, and hands it to the gear handler to
     * set up if not.
     */
    private static void ensureGearEp(ItemStack stack, Level level) {
        Double maxEp = stack.get(TensuraDataComponents.MAX_EP.get());
        // A present positive value means the stack is already set up, so nothing changes; this
        // check runs often and usually stops here.
        if (maxEp != null && maxEp > 0.0) {
            return;
        }
        // Clears a zero or negative value before re-initialising, so the handler sees the
        // component as missing.
        stack.remove(TensuraDataComponents.MAX_EP.get());
        GearHandler.initiateGearExistence(level, stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Server only, outfits only, and once every 20 game ticks; the level's game time is used,
        // so all outfit stacks in a level are checked on the same tick.
        if (!level.isClientSide() && this.regalia.outfit && (level.getGameTime() % 20L) == 0L) {
            // This runs for every outfit piece, before the chestplate-only filter below.
            ensureGearEp(stack, level);
        }
        // Only chestplate items continue, so each worn set applies its bonus through one piece;
        // every style's piece list includes a chestplate.
        if (level.isClientSide() || this.getType() != ArmorItem.Type.CHESTPLATE) {
            return;
        }
        // Uses the wearer's own tick counter, so the bonus is refreshed every 40 ticks per entity,
        // not on one shared tick.
        if (!(entity instanceof LivingEntity living) || (living.tickCount % 40) != 0) {
            return;
        }

        // Config is read on each refresh, so turning set bonuses or potion effects off stops new
        // applications; an effect already applied lasts until it runs out.
        SetBonusConfig cfg = SetBonusConfig.get();
        // Outfits always have a null bonus, so they always stop here.
        if (!cfg.enabled || !cfg.potionEffects || this.regalia.bonus == null) {
            return;
        }

        // Reference check: a chestplate carried in the inventory, or a second copy, does not apply
        // the bonus; only the stack actually in the chest slot does.
        if (living.getItemBySlot(EquipmentSlot.CHEST) != stack) {
            return;
        }

        // The style passed in is mapped to its family inside wearsFullSet, so the variant pieces
        // checked above also count here.
        if (!wearsFullSet(living, this.regalia)) {
            return;
        }

        // Resolves the effect holder from the style's supplier at this point, each time the bonus
        // is refreshed.
        var mapped = this.regalia.bonus.get();
        // Lasts 60 ticks at amplifier 0 and is refreshed every 40, so each new application comes
        // 20 ticks before the last one would end and the effect never lapses; it is ambient, shows
        // no particles, and shows its icon.
        living.addEffect(new MobEffectInstance(mapped, 60, 0, true, false, true));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The style name key is built from id(), e.g. item.trnightmare.regalia.style.valkyrie,
        // colored with the style's color.
        tooltip.add(Component.translatable("item.trnightmare.regalia.style." + regalia.id())
                .withStyle(regalia.color));
        // Added for every style, including styles and outfits with no bonus effect, so each id
        // needs a set_bonus translation key.
        tooltip.add(Component.translatable("item.trnightmare.regalia.set_bonus." + regalia.id())
                .withStyle(ChatFormatting.GRAY));
        // The tailoring hint appears only where dyeable() is true: all outfits plus the montsuki,
        // kannushi, shogun and samurai families.
        if (regalia.dyeable()) {
            tooltip.add(Component.translatable("item.trnightmare.regalia.tailor_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
