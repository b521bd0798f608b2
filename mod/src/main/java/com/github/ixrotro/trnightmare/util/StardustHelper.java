package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.api.IStardustAbility;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Single access point for the Nightmare stardust pool mechanic.
 *
 * <p>The maximum comes from the {@link NeoNightmareAttributes#MAX_STARDUST} attribute;
 * the current value is stored in the player's Nightmare capability.
 */
public final class StardustHelper {
    private StardustHelper() {}

    /** @return {@code true} iff the entity has the star blessing tag. */
    public static boolean hasStardust(LivingEntity entity) {
        return TrueDragonBlessingsTag.has(entity, "star_blessing");
    }

    /** @return the maximum stardust including modifiers, or 0 without the attribute. */
    public static double maxStardust(LivingEntity entity) {
        AttributeInstance attr =
                entity.getAttribute(NeoNightmareAttributes.MAX_STARDUST);
        return attr == null ? 0 : attr.getValue();
    }

    /** @return the BASE stardust pool (before modifier addition). */
    public static double baseMaxStardust(LivingEntity entity) {
        AttributeInstance attr =
                entity.getAttribute(NeoNightmareAttributes.MAX_STARDUST);
        return attr == null ? 0 : attr.getBaseValue();
    }

    /**
     * @return the entity's currently-available stardust; 0 for anything that is not a player.
     */
    public static int currentStardust(LivingEntity entity) {
        if (entity instanceof Player player) {
            // A player without the capability reads as 0.
            return NightmarePlayerCapability.getFrom(player)
                    .map(cap -> cap.getCurrentStardust())
                    .orElse(0);
        }
        return 0;
    }

    /**
     * Writes the current value AND syncs it to the client. Server-side players only.
     * Clamped to [0, rounded max].
     */
    public static void setCurrent(LivingEntity entity, int value) {
        // Client-side calls return without writing, so only the server value is stored and synced
        // out.
        if (entity.level().isClientSide()) return;
        // Only players carry the Nightmare capability, so other entities are left unchanged.
        if (!(entity instanceof Player player)) return;
        // The max is rounded first, then the value is clamped: with a max of 99.6 and a value of
        // 150 the result is 100, and -5 gives 0. The min against an int keeps the result in int
        // range before the cast.
        int clamped = (int) Math.max(0L, Math.min(value, Math.round(maxStardust(entity))));
        // Store the value and sync it so the client mirrors it.
        NightmarePlayerCapability.getFrom(player).ifPresent(cap -> {
            cap.setCurrentStardust(clamped);
            NightmarePlayerCapability.sync(player);
        });
    }

    /** Adds {@code delta} (positive or negative), clamped against [0, max]. */
    public static void increaseCurrent(LivingEntity entity, int delta) {
        // The clamping happens in setCurrent, so over-spending floors at zero: 5 + (-8) stores 0.
        setCurrent(entity, currentStardust(entity) + delta);
    }

    /**
     * Writes the BASE cap on the {@link NeoNightmareAttributes#MAX_STARDUST}
     * attribute. Does NOT touch the current pool.
     */
    public static void setBase(LivingEntity entity, int value) {
        AttributeInstance attr =
                entity.getAttribute(NeoNightmareAttributes.MAX_STARDUST);
        if (attr == null) return;
        attr.setBaseValue((double) value);
    }

    /**
     * Stardust check for a skill cast. Skills implementing {@link IStardustAbility}
     * decide for themselves; any other skill is never out of stardust.
     */
    public static boolean isOutOfStardust(LivingEntity entity, ManasSkillInstance instance,
            int mode) {
        return isOutOfStardust(entity, instance, mode, 1F);
    }

    /**
     * As {@link #isOutOfStardust(LivingEntity, ManasSkillInstance, int)} with a
     * {@code costMultiplier} passed on to the ability.
     */
    public static boolean isOutOfStardust(LivingEntity entity, ManasSkillInstance instance,
            int mode, float costMultiplier) {
        // Skills that do not implement IStardustAbility never count as out of stardust, whatever
        // the mode or multiplier.
        if (instance.getSkill() instanceof IStardustAbility ability) {
            return ability.isOutOfStardust(entity, instance, mode, costMultiplier);
        }
        return false;
    }

    /** Whether the entity cannot afford {@code amount} stardust; drains it when it can. */
    public static boolean isOutOfStardust(LivingEntity entity, int amount) {
        // An amount of zero or less, infinite materials, or a non-player caster always passes and
        // nothing is drained.
        if (amount <= 0 || entity.hasInfiniteMaterials() || !(entity instanceof Player)) return false;
        // On a shortfall the pool stays untouched; nothing is partly drained.
        if (currentStardust(entity) - amount < 0) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.lack_stardust")
                        .withStyle(ChatFormatting.RED), true);
            }
            return true;
        }
        // The drain goes through setCurrent, so the new value is clamped and synced to the client.
        setCurrent(entity, currentStardust(entity) - amount);
        return false;
    }
}
