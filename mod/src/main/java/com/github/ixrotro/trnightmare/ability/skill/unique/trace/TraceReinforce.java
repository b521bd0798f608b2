/*
 * Temporarily raises a held item's main-hand attack damage and max durability, and undoes the
 * change. apply records the boost in a compound under KEY in custom data, holding the end tick and
 * the original max durability, and tags the bonus modifier with the MODIFIER id. strip uses both
 * to restore the item and then removes the compound. expired only compares the stored tick with
 * the current game time, so the caller is left to call strip.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.trace;

import com.github.ixrotro.trnightmare.config.ability.skill.TraceConfig;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class TraceReinforce {
    public static final ResourceLocation MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "trace_reinforce");
    public static final String KEY = "trnightmare_reinforce";

    private TraceReinforce() {
    }

    public static boolean reinforced(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData != null && customData.contains(KEY);
    }

    /**
     * Copy of the reinforce compound, or an empty compound when it is absent, so missing keys read
     * as 0.
     */
    private static CompoundTag state(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData == null ? new CompoundTag() : customData.copyTag().getCompound(KEY);
    }

    /**
     * A reinforced stack with no until entry reads 0 and so counts as expired at once.
     */
    public static boolean expired(ItemStack stack, long now) {
        return reinforced(stack) && now >= state(stack).getLong("until");
    }

    public static boolean apply(ItemStack stack, long now, boolean heroic) {
        if (stack.isEmpty()) return false;
        TraceConfig.ReinforceSettings config = TraceConfig.get().reinforce;
        // The heroic bonus can only raise the effect, since values under 1 are treated as 1.
        double multiplier = heroic ? Math.max(1D, config.heroicProjectionBonus) : 1D;
        // The duration is at least one second; weaponSeconds 30 at game time 1000 gives until
        // 1600.
        long until = now + Math.max(1, config.weaponSeconds) * 20L;
        // Reapplying to an already reinforced stack only moves the end time forward, so bonuses
        // never stack and the stored original durability is kept.
        if (reinforced(stack)) {
            CompoundTag state = state(stack);
            state.putLong("until", until);
            // Refresh duration only.
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(KEY, state));
            return true;
        }
        // The bonus is a share of the base damage, which excludes this modifier; damage 7 with
        // bonus 0.5 and heroic multiplier 1.5 adds 5.25.
        double extraDamage = TraceProjection.damage(stack)
                * Math.max(0D, config.weaponDamageBonus) * multiplier;
        // Items that would gain neither damage nor durability are refused, and the caller reports
        // the failure.
        if (extraDamage <= 0D && !stack.isDamageableItem()) return false;
        CompoundTag state = new CompoundTag();
        state.putLong("until", until);
        if (extraDamage > 0D) {
            ItemAttributeModifiers modifiers = stack.getAttributeModifiers();
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers.withModifierAdded(
                    Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(MODIFIER, extraDamage,
                            AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND));
        }
        if (stack.isDamageableItem()) {
            int original = stack.getMaxDamage();
            // The max durability from before the boost is saved so that strip can restore it
            // exactly.
            state.putInt("maxDamage", original);
            // The durability factor is floored at 1 so that reinforcement never shrinks it; 250
            // with factor 2 becomes 500.
            stack.set(DataComponents.MAX_DAMAGE, Math.max(1, (int) Math.round(
                    original * Math.max(1D, config.weaponDurability * multiplier))));
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(KEY, state));
        return true;
    }

    /**
     * Rebuilds the modifiers without any entry carrying MODIFIER, restores the saved max
     * durability and removes the KEY compound; on an unreinforced stack it does nothing.
     */
    public static void strip(ItemStack stack) {
        if (!reinforced(stack)) return;
        CompoundTag state = state(stack);
        var modifiers = ItemAttributeModifiers.builder();
        for (var entry : stack.getAttributeModifiers().modifiers()) {
            if (!entry.modifier().id().equals(MODIFIER)) {
                modifiers.add(entry.attribute(), entry.modifier(), entry.slot());
            }
        }
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers.build());
        if (state.contains("maxDamage")) {
            int original = java.lang.Math.max(1, state.getInt("maxDamage"));
            stack.set(DataComponents.MAX_DAMAGE, original);
            // Damage is clamped below the restored maximum so that wear taken while boosted cannot
            // leave the item at or past breaking; with 250 restored and 400 damage, the value
            // becomes 249.
            if (stack.getDamageValue() >= original) stack.setDamageValue(original - 1);
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.remove(KEY);
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
