/*
 * Drives two combat skills for a Vampirism minion each server tick: Fighter is placed in the
 * active preset and toggled on, and Merciless is placed there in mode 1 and then held in short
 * bursts. A burst's start and end ticks live in the minion's persistent data, so state survives
 * between ticks without any field on this class. tick runs the Fighter step and then the Merciless
 * step; each step exits early if the skill is not learned, not autocastable or cannot be used
 * right now.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.entity.minion.MinionEntity;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Keeps Fighter (toggle) and Merciless (hold burst) active for Vampirism minions.
 * Merciless is held for a random window that starts by chance while the minion has a hostile target;
 * the hold ends early when the minion runs out of energy or the skill stops the hold.
 * Skill slot/mode are configured here so the skills sit in the active preset.
 */
public final class VampirismMinionUniqueSkillSupport {

    /**
     * Both keys are read with getInt, which yields 0 when a key is absent, so an anchor above 0 is
     * what marks an active hold.
     */
    private static final String TAG_MERC_ANCHOR = "trnightmare:merc_hold_anchor";
    private static final String TAG_MERC_UNTIL = "trnightmare:merc_hold_until";

    private VampirismMinionUniqueSkillSupport() {}

    /** Call once per server tick for a living minion. */
    public static void tick(MinionEntity<?> minion) {
        if (!minion.isAlive()) {
            return;
        }
        tickFighter(minion);
        tickMercilessHold(minion);
    }

    private static void tickFighter(MinionEntity<?> minion) {
        ManasSkill fighter = UniqueSkills.FIGHTER.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(fighter)) {
            return;
        }
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(minion).getSkill(fighter);
        if (opt.isEmpty()) {
            return;
        }
        ManasSkillInstance inst = opt.get();
        if (!inst.canInteractSkill(minion)) {
            return;
        }
        // If Fighter is not in the active preset, it goes into the first empty slot of slots 0 to
        // 2; when all three are taken, slot 0 is overwritten.
        IAbility ability = TensuraStorages.getAbilityFrom(minion);
        if (!ability.isAbilityInActivePreset(fighter)) {
            assignSkillToFirstEmptySlot(ability, fighter, 0);
            if (!ability.isAbilityInActivePreset(fighter)) {
                ability.setAbilitySlot(0, fighter, 0);
            }
            ability.markDirty();
        }

        // The toggle is applied only when the skill allows it and it is still off, so onToggleOn
        // runs once per off-to-on change rather than every tick.
        ManasSkill fighterSk = inst.getSkill();
        if (fighterSk.canBeToggled(inst, minion) && !inst.isToggled()) {
            inst.setToggled(true);
            fighterSk.onToggleOn(inst, minion);
        }
    }

    private static void tickMercilessHold(MinionEntity<?> minion) {
        ManasSkill merciless = UniqueSkills.MERCILESS.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(merciless)) {
            return;
        }
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(minion).getSkill(merciless);
        if (opt.isEmpty()) {
            return;
        }
        ManasSkillInstance inst = opt.get();
        if (!(inst.getSkill() instanceof MercilessSkill mercSkill)) {
            return;
        }

        // Losing the ability to use the skill, or having the anti-magic effect, also ends any hold
        // already running.
        if (!inst.canInteractSkill(minion) || minion.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC))) {
            clearMercHold(minion);
            return;
        }

        IAbility ability = TensuraStorages.getAbilityFrom(minion);
        // Merciless must sit in the preset with mode 1, the same mode passed to onHeld and the
        // energy check below.
        if (!ability.isAbilityInActivePreset(merciless, 1)) {
            assignMercilessMode1(ability, merciless);
            ability.markDirty();
        }

        CompoundTag data = minion.getPersistentData();
        int anchor = data.getInt(TAG_MERC_ANCHOR);
        int until = data.getInt(TAG_MERC_UNTIL);

        if (anchor > 0) {
            // tickCount is not saved with the entity while persistent data is, so after a reload
            // tickCount can fall below the stored anchor; that case is treated as a stale hold and
            // cleared.
            if (minion.tickCount >= until || minion.tickCount < anchor) {
                clearMercHold(minion);
                return;
            }
            // Example: anchor 100 and tickCount 130 give heldTicks 30, which onHeld receives as
            // the time held so far.
            int heldTicks = minion.tickCount - anchor;
            if (!EnergyHelper.isOutOfEnergy(minion, inst, 1)) {
                // onHeld returning false ends the hold before its planned end tick.
                boolean keep = mercSkill.onHeld(inst, minion, heldTicks, 1);
                if (!keep) {
                    clearMercHold(minion);
                }
            } else {
                clearMercHold(minion);
            }
            return;
        }

        tryStartMercilessBurst(minion, inst, data);
    }

    private static void tryStartMercilessBurst(
            MinionEntity<?> minion, ManasSkillInstance inst, CompoundTag data) {
        LivingEntity target = minion.getTarget();
        if (target == null || !target.isAlive() || minion.isAlliedTo(target)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(minion, inst, 1)) {
            return;
        }
        // The left side cycles 0 to 10 and the right side is 0 to 7, taken from the UUID, so each
        // minion gets one try every 11 ticks at its own offset; for example, low bits ending in 3
        // try at ticks 3, 14, 25 and so on.
        if ((minion.tickCount % 11) != (minion.getUUID().getLeastSignificantBits() & 7L)) {
            return;
        }

        float roll = mercilessHoldRoll(minion, target);
        if (minion.getRandom().nextFloat() >= roll) {
            return;
        }

        // A started hold lasts 20 to 60 ticks in total.
        int durationTicks = 20 + minion.getRandom().nextInt(41);
        data.putInt(TAG_MERC_ANCHOR, minion.tickCount);
        data.putInt(TAG_MERC_UNTIL, minion.tickCount + durationTicks);
    }

    /**
     * Baseline chance per interval when all gates pass; biased upward when the minion is already in a fight
     * (target wounded / close / likely surrounded).
     */
    private static float mercilessHoldRoll(MinionEntity<?> minion, LivingEntity target) {
        // Example: a target at 25% health (+0.09), 5 blocks away (+0.05), attack 7 (+0.03) and 3
        // nearby entities (+0.054) give 0.279, below the 0.38 cap.
        float base = 0.055F;
        if (target.getHealth() <= target.getMaxHealth() * 0.30F) {
            base += 0.09F;
        } else if (target.getHealth() <= target.getMaxHealth() * 0.55F) {
            base += 0.04F;
        }
        double distSq = minion.distanceToSqr(target);
        // 36 and 324 are squared distances, that is 6 and 18 blocks.
        if (distSq < 36.0D) {
            base += 0.05F;
        } else if (distSq > 324.0D) {
            base -= 0.02F;
        }
        float atk = (float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (atk >= 6.0F) {
            base += 0.03F;
        }
        // Every living, pickable, non-allied entity within 7 blocks is counted, not only hostile
        // mobs, and the target counts too when it is inside the box.
        int hostiles = minion.level().getEntitiesOfClass(
                LivingEntity.class,
                minion.getBoundingBox().inflate(7.0D),
                e -> e != minion && e.isAlive() && !e.isAlliedTo(minion) && e.isPickable()
        ).size();
        // At 0.018 per entity the bonus reaches its 0.12 cap at 7 entities.
        base += Math.min(0.12F, hostiles * 0.018F);

        return Math.clamp(base, 0.028F, 0.38F);
    }

    /**
     * A Merciless slot that already exists is switched to mode 1 in place. Otherwise the first
     * empty slot is used; failing that, it overwrites slot 1 when Fighter is in the active preset,
     * else slot 0.
     */
    private static void assignMercilessMode1(IAbility ability, ManasSkill merciless) {
        for (int i = 0; i < 3; i++) {
            AbilitySlot slot = ability.getAbilitySlot(i);
            if (slot.getSkill() == merciless) {
                ability.setAbilitySlot(i, merciless, 1);
                return;
            }
        }
        assignSkillToFirstEmptySlot(ability, merciless, 1);
        if (!ability.isAbilityInActivePreset(merciless, 1)) {
            int slot = ability.isAbilityInActivePreset(UniqueSkills.FIGHTER.get()) ? 1 : 0;
            ability.setAbilitySlot(slot, merciless, 1);
        }
    }

    /**
     * Only slots 0 to 2 are scanned, and nothing happens when all three are full, so callers check
     * the preset again afterwards.
     */
    private static void assignSkillToFirstEmptySlot(IAbility ability, ManasSkill skill, int mode) {
        for (int i = 0; i < 3; i++) {
            if (ability.getAbilitySlot(i).getSkill() == null) {
                ability.setAbilitySlot(i, skill, mode);
                return;
            }
        }
    }

    private static void clearMercHold(MinionEntity<?> minion) {
        CompoundTag data = minion.getPersistentData();
        data.remove(TAG_MERC_ANCHOR);
        data.remove(TAG_MERC_UNTIL);
    }
}
