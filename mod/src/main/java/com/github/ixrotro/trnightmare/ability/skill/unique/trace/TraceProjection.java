/*
 * Decides which item stacks can be traced, prices a projection and builds the projected copy. A
 * projected stack carries a compound under MARK in its custom data, holding owner, level and
 * expiry. projected, mark, expired and remaining all read that compound, and project writes it
 * after clean has reset the copy. damage feeds both traceable and cost, and it skips
 * TraceReinforce's modifier so that a reinforced weapon is judged and priced at its base value.
 * Lifetimes and cost scales come from per-level config lists, indexed by level minus one and
 * clamped to the ends of the list.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.trace;

import com.github.ixrotro.trnightmare.config.ability.skill.TraceConfig;

import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Projection rules: marks, runtime items, cost, and durability. */
public final class TraceProjection {
    /**
     * Key of the custom-data compound that marks a stack as projected; its presence alone is what
     * projected tests.
     */
    public static final String MARK = "trnightmare_trace";
    /**
     * Item tag whose members traceable rejects, alongside the config's list of untraceable keys.
     */
    public static final TagKey<Item> UNTRACEABLE = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "untraceable"));

    private TraceProjection() {
    }

    public static boolean projected(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(MARK);
    }

    /**
     * Returns a copy of the mark compound, or an empty compound when the stack has no custom data
     * or no mark, so reads such as getLong("expires") yield 0 instead of failing.
     */
    public static CompoundTag mark(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag().getCompound(MARK);
    }

    /**
     * Already-projected stacks are refused, so a projection cannot itself be traced. Known weapon
     * classes pass outright; any other item passes only if it has positive main-hand attack
     * damage.
     */
    public static boolean traceable(ItemStack stack) {
        if (stack.isEmpty() || projected(stack) || stack.is(UNTRACEABLE)
                || TraceConfig.get().untraceable.contains(TraceData.key(stack))) return false;
        var item = stack.getItem();
        if (item instanceof TieredItem || item instanceof ProjectileWeaponItem
                || item instanceof TridentItem || item instanceof MaceItem
                || item instanceof ShieldItem) return true;
        return damage(stack) > 0D;
    }

    /**
     * Sums only flat ADD_VALUE attack-damage modifiers that apply to the main hand, ignoring the
     * reinforce modifier, and floors the total at 0; for example +6 and +1 give 7, while a lone -2
     * gives 0.
     */
    public static double damage(ItemStack stack) {
        double value = 0D;
        for (var entry : stack.getAttributeModifiers().modifiers()) {
            if (entry.attribute().is(Attributes.ATTACK_DAMAGE)
                    && entry.slot().test(EquipmentSlot.MAINHAND)
                    && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE
                    && !entry.modifier().id().equals(TraceReinforce.MODIFIER)) {
                value += entry.modifier().amount();
            }
        }
        return Math.max(0D, value);
    }

    /**
     * A missing EP component counts as 0, and negative values are floored at 0.
     */
    public static double ep(ItemStack stack) {
        Double ep = stack.get(TensuraDataComponents.EP.get());
        return ep == null ? 0D : Math.max(0D, ep);
    }

    public static double cost(ItemStack stack, int level) {
        TraceConfig.ProjectionSettings config = TraceConfig.get().projection;
        List<Double> scales = config.levelCostScale;
        // The level picks the scale at index level minus one, clamped to the list; with scales
        // [1.0, 0.8, 0.6], level 1 uses 1.0 and level 5 uses 0.6. An empty list means no scaling.
        double scale = scales.isEmpty() ? 1D
                : scales.get(Math.max(0, Math.min(scales.size() - 1, level - 1)));
        // Example: baseCost 10, damage 7 at perDamage 2, EP 100 at perEp 0.1 and scale 0.8 give
        // (10 + 14 + 10) * 0.8 = 27.2; the result is never below 0, even with negative config
        // values.
        return Math.max(0D, (config.baseCost
                + damage(stack) * config.perDamage
                + ep(stack) * config.perEp) * scale);
    }

    /**
     * Produces a single fresh copy with durability fully restored, the reinforce bonus removed
     * through TraceReinforce.strip and any existing projection mark dropped, so project starts
     * from the base item.
     */
    public static ItemStack clean(ItemStack source) {
        ItemStack copy = source.copyWithCount(1);
        copy.setDamageValue(0);
        TraceReinforce.strip(copy);
        CustomData data = copy.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains(MARK)) {
            CompoundTag tag = data.copyTag();
            tag.remove(MARK);
            // The whole custom-data component is removed when the mark was its only entry, so the
            // copy is left with no empty custom data.
            if (tag.isEmpty()) copy.remove(DataComponents.CUSTOM_DATA);
            else copy.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return copy;
    }

    /**
     * Converts the configured seconds for this level to ticks at 20 per second; with [60, 120],
     * level 1 gives 1200 and level 3 gives 2400. An empty list or a non-positive entry gives 0,
     * which project stores as no expiry.
     */
    public static long lifetimeTicks(int level) {
        List<Integer> lives = TraceConfig.get().projection.lifetimeSeconds;
        if (lives.isEmpty()) return 0L;
        return Math.max(0, lives.get(Math.max(0,
                Math.min(lives.size() - 1, level - 1)))) * 20L;
    }

    public static ItemStack project(ItemStack traced, int level, UUID owner, long now) {
        TraceConfig.ProjectionSettings config = TraceConfig.get().projection;
        ItemStack out = clean(traced);
        // Enchantments survive only from level 4 upward.
        if (level < 4) {
            out.remove(DataComponents.ENCHANTMENTS);
            out.remove(DataComponents.STORED_ENCHANTMENTS);
        }
        // At levels 1 and 2, every attribute modifier except attack speed is multiplied by the
        // level's attribute factor; with 0.5, an attack damage of +6 becomes +3. Modifier ids,
        // operations and slots are kept.
        if (level <= 2) {
            double attributes = level <= 1 ? config.level1Attributes : config.level2Attributes;
            double durability = level <= 1 ? config.level1Durability : config.level2Durability;
            var builder = ItemAttributeModifiers.builder();
            for (var entry : out.getAttributeModifiers().modifiers()) {
                var old = entry.modifier();
                double value = entry.attribute().is(Attributes.ATTACK_SPEED)
                        ? old.amount() : old.amount() * attributes;
                builder.add(entry.attribute(), new AttributeModifier(old.id(), value, old.operation()),
                        entry.slot());
            }
            out.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
            // Max durability is scaled by the level's factor and kept at least 1, so 250 at 0.4
            // becomes 100.
            if (out.isDamageableItem()) {
                out.set(DataComponents.MAX_DAMAGE, Math.max(1, (int) Math.round(
                        out.getMaxDamage() * durability)));
            }
            // EP and MAX_EP are scaled by the same attribute factor when they are present.
            Double epValue = out.get(TensuraDataComponents.EP.get());
            if (epValue != null) out.set(TensuraDataComponents.EP.get(), epValue * attributes);
            Double max = out.get(TensuraDataComponents.MAX_EP.get());
            if (max != null) out.set(TensuraDataComponents.MAX_EP.get(), max * attributes);
        }
        long life = lifetimeTicks(level);
        CompoundTag mark = new CompoundTag();
        mark.putUUID("owner", owner);
        mark.putInt("level", level);
        // An expiry of 0 means permanent: expired then returns false and remaining returns
        // Long.MAX_VALUE.
        mark.putLong("expires", life > 0L ? now + life : 0L);
        CustomData.update(DataComponents.CUSTOM_DATA, out, customTag -> customTag.put(MARK, mark));
        return out;
    }

    /**
     * Unmarked stacks never expire; a marked one expires once the game time reaches the stored
     * tick.
     */
    public static boolean expired(ItemStack stack, long now) {
        if (!projected(stack)) return false;
        long expires = mark(stack).getLong("expires");
        return expires > 0L && now >= expires;
    }

    /**
     * Stacks without a mark read expires as 0 and so also report Long.MAX_VALUE.
     */
    public static long remaining(ItemStack stack, long now) {
        long expires = mark(stack).getLong("expires");
        return expires <= 0L ? Long.MAX_VALUE : Math.max(0L, expires - now);
    }
}
