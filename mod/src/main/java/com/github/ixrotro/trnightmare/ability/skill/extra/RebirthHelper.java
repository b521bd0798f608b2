/*
 * Marks Rebirth-spawned entities and uses Tensura event hooks to veto plundering their skills and
 * draining their maximum EP. It also provides two small helpers, one for the Rebirth magicule cost
 * and one for reading stored EP. markRebirthed writes each marker both as a persistent-data
 * boolean and as an entity tag, and hasMarker accepts either form. So an entity carrying only a
 * plain "no_skill_plunder" tag set elsewhere is still protected. The vetoes only apply once
 * register has added the listeners.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.util.TRNHelper;

import dev.architectury.event.EventResult;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Central rules for Rebirth spawns. Rebirthed entities are marked so that their skills
 * and maximum EP cannot be plundered, and they drop no EP.
 */
public final class RebirthHelper {

    /**
     * Serves as both an NBT key and an entity tag, and on its own implies both the skill and the
     * max-EP protection.
     */
    public static final String TAG_REBIRTH_SUMMON = "trnightmare_rebirth_summon";

    private RebirthHelper() {
    }

    public static void register() {
        // Non-living targets always pass; a living target with either marker gets interruptFalse,
        // which cancels the plunder.
        TensuraSkillEvents.SKILL_PLUNDER.register((target, owner, steal, skillHolder) ->
                target instanceof LivingEntity living && blocksSkillPlunder(living)
                        ? EventResult.interruptFalse()
                        : EventResult.pass());
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((target, drainer, drainType, gainType, amount, isMaxDrain) -> {
            // Only a maximum-EP drain is vetoed; ordinary EP drains and other drain types on a
            // marked entity pass through. Boolean.TRUE.equals treats a null flag as false.
            if (blocksMaxEpPlunder(target)
                    && drainType.get() == EnergyHelper.DrainType.EP
                    && Boolean.TRUE.equals(isMaxDrain.get())) {
                return EventResult.interruptFalse();
            }

            return EventResult.pass();
        });
    }

    public static double getStoredRebirthEp(CompoundTag tag, @Nullable LivingEntity fallback) {
        // A missing key reads as 0, so absent, zero or negative stored EP all fall through to the
        // fallback.
        double storedEp = tag.getDouble("storedEP");
        if (storedEp > 0) return storedEp;
        // With no fallback entity the result is 0.
        return fallback != null ? EnergyHelper.getMaxEP(fallback) : 0;
    }

    /**
     * Consume Rebirth's cost from the player's base maximum magicule (from TRNHelper).
     * Fails without changes if the cost exceeds it.
     */
    public static boolean spendRebirthMagicule(Player player, double epCost) {
        // A zero or negative cost succeeds without touching the player.
        if (epCost <= 0) return true;
        double baseMaxMagicule = TRNHelper.getBaseMaxMagicule(player);
        if (epCost > baseMaxMagicule) return false;
        // Writes the base value minus the cost, e.g. base 1000 and cost 300 give a maximum
        // magicule of 700; a cost equal to the base leaves 0.
        EnergyHelper.setMaxMagicule(player, baseMaxMagicule - epCost);
        return true;
    }

    public static void markRebirthed(LivingEntity entity) {
        entity.getPersistentData().putBoolean(TAG_REBIRTH_SUMMON, true);
        entity.getPersistentData().putBoolean("no_max_ep_plunder", true);
        entity.getPersistentData().putBoolean("no_skill_plunder", true);
        entity.addTag(TAG_REBIRTH_SUMMON);
        entity.addTag("no_max_ep_plunder");
        entity.addTag("no_skill_plunder");
        // Stops the marked entity from dropping EP.
        TensuraEPCapability.setSkippingEPDrop(entity, true);
    }

    public static boolean blocksSkillPlunder(LivingEntity entity) {
        return hasMarker(entity, TAG_REBIRTH_SUMMON) || hasMarker(entity, "no_skill_plunder");
    }

    public static boolean blocksMaxEpPlunder(LivingEntity entity) {
        return hasMarker(entity, TAG_REBIRTH_SUMMON) || hasMarker(entity, "no_max_ep_plunder");
    }

    private static boolean hasMarker(LivingEntity entity, String tag) {
        // Either storage form counts, so markers set only as NBT or only as tags are both seen.
        return entity.getPersistentData().getBoolean(tag) || entity.getTags().contains(tag);
    }
}
