/*
 * Copies skills from a target entity onto the living owner of a predator mist projectile, on the
 * server only. devourRandomSkills and devourAllSkills build a candidate pool from the target's
 * learned skills, filtered by canDevour and ownerHasSkill. Each candidate then passes through the
 * SKILL_PLUNDER event, which can veto it or swap it, and is learned with the predator instance's
 * remove time. devourAllSkills goes on to tryUniquePlunderOnKill, which rolls a 10% chance to take
 * one unique skill and stores the victim in the predator instance's NBT so that victim is not
 * rolled again. It can also feed imitator learning through Mimicry or Universal Shapeshift, gated
 * by an EP comparison.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.BeelzebuthSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.ability.skill.unique.PredatorSkill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Logic to copy skills from a target entity onto the owner of a predator mist projectile.
 */
public final class NightmarePredationHelper {
    /**
     * Key in the predator instance's tag for a compound that maps entity type ids to true, one
     * entry per mob type already plundered.
     */
    private static final String TAG_UNIQUE_PLUNDERED_MOBS = "uniquePlunderedMobs";
    /**
     * Key in the predator instance's tag for a list of player UUID strings already plundered.
     */
    private static final String TAG_UNIQUE_PLUNDERED_PLAYERS = "uniquePlunderedPlayers";
    /**
     * Compared against the string form of the predator skill's registry name.
     */
    private static final String SCAVENGER_SKILL_ID = "trnightmare:scavenger";
    /**
     * Chance per kill to plunder a unique skill.
     */
    private static final float UNIQUE_KILL_PLUNDER_CHANCE = 0.10F;

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private NightmarePredationHelper() {
    }

    /**
     * A null predator skill counts as allowed. Only Scavenger and the three ultimate skill classes
     * below are refused.
     */
    private static boolean canPredationPlunderUniqueSkills(@Nullable ManasSkill predatorSkill) {
        if (predatorSkill == null) return true;
        // Scavenger never plunders unique skills on kill.
        if (SCAVENGER_SKILL_ID.equals(String.valueOf(predatorSkill.getRegistryName()))) return false;
        // Neither do Beelzebuth, Azathoth and Nodens
        return !(predatorSkill instanceof BeelzebuthSkill)
                && !(predatorSkill instanceof AzathothSkill)
                && !(predatorSkill instanceof NodensSkill);
    }

    /**
     * Restricts the default plunder pool for devour-style abilities: no temporary, unmastered, unique or ultimate
     * skills, and magic only when copiable and the chance roll succeeds.
     * We make some exceptions for Starve and Degenerate though.
     */
    public static boolean canDevour(ManasSkillInstance instance, @Nullable ManasSkill predatorSkill, float magicChance,
                                    RandomSource random, boolean rimuruMode) {
        // Temporary copies and instances with negative mastery are rejected before any tag check,
        // so they are never copied whatever their type.
        if (instance.isTemporarySkill() || instance.getMastery() < 0) {
            return false;
        } else {
            // Skills tagged NO_PLUNDERING or BATTLEWILL are rejected outright.
            if (!instance.is(TensuraSkillTags.NO_PLUNDERING) && !instance.is(TensuraSkillTags.BATTLEWILL)) {
                // The predator's own skill is never copied back onto its owner.
                if (predatorSkill != null && instance.getSkill() == predatorSkill) {
                    return false;
                } else if (instance.is(TensuraSkillTags.MAGIC)) {
                    // Magic is taken only when it is tagged copiable and the chance is positive.
                    // With a chance of 0.25, a roll of 0.2 copies it and a roll of 0.3 does not.
                    // Each call rolls again.
                    if (magicChance > 0.0F && instance.is(TensuraSkillTags.COPIABLE_MAGIC)) {
                        return random.nextFloat() <= magicChance;
                    } else {
                        return false;
                    }
                } else if (!instance.is(TensuraSkillTags.SKILLS)) {
                    // Anything that is neither magic nor tagged SKILLS is left alone.
                    return false;
                } else if (predatorSkill == UniqueSkills.PREDATOR.get() && instance.getSkill() == UniqueSkills.STARVED.get()) {
                    // Both exceptions are unique skills, so they come before the unique check.
                    return true;
                } else if (instance.getSkill() == UniqueSkills.DEGENERATE.get()) {
                    // Degenerate is copiable only when the RIMURU_MODE game rule is on, whichever
                    // predator skill is used.
                    return rimuruMode;
                } else if (instance.is(TensuraSkillTags.UNIQUE_SKILLS) || instance.is(TensuraSkillTags.ULTIMATE_SKILLS)) {
                    // Tagged unique and ultimate skills are refused here, after the Starved and
                    // Degenerate exceptions above.
                    return false;
                } else {
                    // Fallback for untagged skills: a Skill of type UNIQUE or ULTIMATE is still
                    // refused, and a ManasSkill that is not a Skill is refused too.
                    if (instance.getSkill() instanceof Skill skill) {
                        return skill.getType() != Skill.SkillType.ULTIMATE && skill.getType() != Skill.SkillType.UNIQUE;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }

    /**
     * A temporary copy, or one with negative mastery, does not count as owned, so such a skill can
     * still be plundered as a permanent one.
     */
    public static boolean ownerHasSkill(LivingEntity owner, ManasSkill skill) {
        Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(owner).getSkill(skill);
        if (existing.isEmpty()) return false;
        ManasSkillInstance inst = existing.get();
        return !inst.isTemporarySkill() && inst.getMastery() >= 0;
    }

    @Nullable
    public static LivingEntity resolvePlunderOwner(PredatorMistProjectile projectile) {
        // Returns null on the client, for a dead or non-living owner, or when the projectile
        // carries no skill instance. Callers stop on null.
        if (projectile.level().isClientSide) return null;
        Entity ownerEntity = projectile.getOwner();
        if (ownerEntity instanceof LivingEntity owner && owner.isAlive()) {
            ManasSkillInstance skill = projectile.getSkill();
            if (skill == null) return null;
            return owner;
        }
        return null;
    }

    /**
     * Tries {@code attempts} times to plunder a random allowed skill from {@code target} onto {@code owner}.
     */
    public static void devourRandomSkills(PredatorMistProjectile projectile, LivingEntity target, LivingEntity owner,
                                          int attempts, float magicChance) {
        // Same as the overload below, with the anti-skill bypass off.
        devourRandomSkills(projectile, target, owner, attempts, magicChance, false);
    }

    /**
     * Tries {@code attempts} times to plunder a random allowed skill from {@code target} onto {@code owner}.
     */
    public static void devourRandomSkills(PredatorMistProjectile projectile, LivingEntity target, LivingEntity owner,
                                          int attempts, float magicChance, boolean bypassAntiSkill) {
        // Zero or negative attempts do nothing.
        if (projectile.level().isClientSide || attempts <= 0) return;
        LivingEntity plunderer = resolvePlunderOwner(projectile);
        // The caller's owner must be the projectile's own resolved owner. Otherwise the call is
        // silently ignored.
        if (plunderer == null || plunderer != owner) return;

        // Targets whose entity type carries NO_SKILL_PLUNDER give nothing.
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return;
        ManasSkill predatorSkill = projectile.getSkill() != null ? projectile.getSkill().getSkill() : null;
        // The predator instance's remove time is passed to SkillHelper.learnSkill for every skill
        // taken, or -1 when there is no instance.
        int removeTime = projectile.getSkill() != null ? projectile.getSkill().getRemoveTime() : -1;

        // Copied into an ArrayList because the loop removes entries. The magic chance is rolled
        // once per skill while the pool is built, so a magic skill that fails that roll stays out
        // for every attempt.
        List<ManasSkillInstance> pool = new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(inst -> NightmarePredationHelper.canDevour(inst, predatorSkill, magicChance,
                        target.getRandom(),
                        target.level().getGameRules().getBoolean(TensuraGameRules.RIMURU_MODE)))
                .filter(inst -> !ownerHasSkill(plunderer, inst.getSkill()))
                .toList());
        if (pool.isEmpty()) return;

        RandomSource random = target.getRandom();
        // Each attempt picks uniformly from what remains, and the pick is removed whatever the
        // outcome, so no skill is tried twice. With 3 attempts and a pool of 2, the loop ends
        // after two.
        for (int i = 0; i < attempts && !pool.isEmpty(); i++) {
            ManasSkillInstance stolen = pool.get(random.nextInt(pool.size()));
            Changeable<ManasSkill> changeable = Changeable.of(stolen.getSkill());
            // A listener can veto the plunder, or replace the skill through the Changeable. The
            // skill actually learned is changeable.get(), not necessarily the stolen one.
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, plunderer, bypassAntiSkill, changeable)
                    .isFalse()) {
                pool.remove(stolen);
                continue;
            }

            // The level-up sound plays only when learning succeeds.
            if (SkillHelper.learnSkill(plunderer, changeable.get(), removeTime)) {
                plunderer.level().playSound(null,
                        plunderer.getX(), plunderer.getY(), plunderer.getZ(),
                        SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS,
                        1.0F, 1.0F);
                pool.remove(stolen);
            } else {
                pool.remove(stolen);
            }
        }
    }

    /**
     * Copies every allowed skill on {@code target} to {@code owner}, then tries a unique plunder and
     * imitator learning.
     */
    public static void devourAllSkills(PredatorMistProjectile projectile, LivingEntity target, LivingEntity owner,
                                       float magicChance) {
        devourAllSkills(projectile, target, owner, magicChance, false);
    }

    /**
     * Copies every allowed skill on {@code target} to {@code owner}, then tries a unique plunder and
     * imitator learning.
     */
    public static void devourAllSkills(PredatorMistProjectile projectile, LivingEntity target, LivingEntity owner,
                                       float magicChance, boolean bypassAntiSkill) {
        // Same guards as devourRandomSkills, except there is no attempts count: every candidate is
        // tried.
        if (projectile.level().isClientSide) return;
        LivingEntity plunderer = resolvePlunderOwner(projectile);
        if (plunderer == null || plunderer != owner) return;

        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return;
        ManasSkill predatorSkill = projectile.getSkill() != null ? projectile.getSkill().getSkill() : null;
        int removeTime = projectile.getSkill() != null ? projectile.getSkill().getRemoveTime() : -1;

        // Built exactly like the random pool. Magic skills are rolled once each here.
        List<ManasSkillInstance> targetSkills = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(inst -> NightmarePredationHelper.canDevour(inst, predatorSkill, magicChance,
                        target.getRandom(),
                        target.level().getGameRules().getBoolean(TensuraGameRules.RIMURU_MODE)))
                .filter(inst -> !ownerHasSkill(plunderer, inst.getSkill()))
                .toList();
        for (ManasSkillInstance targetInstance : targetSkills) {
            if (targetInstance.isTemporarySkill() || targetInstance.getMastery() < 0) {
                continue;
            }
            Changeable<ManasSkill> changeable = Changeable.of(targetInstance.getSkill());
            // A veto skips only this skill. The rest of the list is still tried.
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, plunderer, bypassAntiSkill, changeable)
                    .isFalse()) continue;
            if (SkillHelper.learnSkill(plunderer, changeable.get(), removeTime)) {
                plunderer.level().playSound(null,
                        plunderer.getX(), plunderer.getY(), plunderer.getZ(),
                        SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS,
                        1.0F, 1.0F);
            }
        }

        ManasSkillInstance predatorInstance = projectile.getSkill();
        // Runs even when nothing was copied above, but only after the owner, client and
        // NO_SKILL_PLUNDER guards have passed.
        tryUniquePlunderOnKill(predatorInstance, plunderer, target, bypassAntiSkill);

        // Mimicry --> Imitator
        if (plunderer instanceof ServerPlayer serverPlayer && predatorInstance != null) {
            Optional<ManasSkillInstance> mimicryOpt = SkillAPI.getSkillsFrom(serverPlayer)
                    .getSkill(ExtraSkills.MIMICRY.get());
            if (mimicryOpt.isPresent()) {
                NightmareExtraSkillConfig.Mimicry cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Mimicry;
                double ownerEp = 0, targetEp = 0;
                // If reading EP throws, both values are left at 0, or the target stays at 0.
                // Either way the comparison below does not block, so a failed read never prevents
                // learning.
                try {
                    ownerEp = TensuraStorages.getExistenceFrom(plunderer).getEP();
                    targetEp = TensuraStorages.getExistenceFrom(target).getEP();
                } catch (Exception ignored) {
                }
                // With mimicryEpMaxDifference 0.5 and owner EP 1000, a target above 1500 EP is
                // blocked, while 1500 exactly is allowed.
                boolean blockedByEp = targetEp > ownerEp * (1.0 + cfg.mimicryEpMaxDifference);
                if (!blockedByEp) ImitatorLearningHelper.learnFromTarget(serverPlayer, mimicryOpt.get(), target,
                        cfg.learnRequired, cfg.mimicryAllowUniqueAndUltimate);
            }
            // Universal shapeshift --> imitator as well
            Optional<ManasSkillInstance> shapeshiftOpt = SkillAPI.getSkillsFrom(serverPlayer)
                    .getSkill(ExtraSkills.UNIVERSAL_SHAPESHIFT.get());
            if (shapeshiftOpt.isPresent()) {
                NightmareExtraSkillConfig.UniversalShapeshift cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).UniversalShapeshift;
                double ownerEp = 0, targetEp = 0;
                try {
                    ownerEp = TensuraStorages.getExistenceFrom(plunderer).getEP();
                    targetEp = TensuraStorages.getExistenceFrom(target).getEP();
                } catch (Exception ignored) {
                }
                // A fixed factor here instead of a config value: with owner EP 1000, a target
                // above 1300 EP is blocked.
                boolean blockedByEp = targetEp > ownerEp * 1.3;
                if (!blockedByEp) ImitatorLearningHelper.learnFromTarget(serverPlayer, shapeshiftOpt.get(), target,
                        cfg.learnRequired, cfg.allowUniqueAndUltimate);
            }
        }
    }

    /**
     * {@link #tryUniquePlunderOnKill(ManasSkillInstance, LivingEntity, LivingEntity, boolean)} with a {@code false}
     * bypass-anti-skill flag.
     */
    public static void tryUniquePlunderOnKill(ManasSkillInstance predatorInstance, LivingEntity owner, LivingEntity victim) {
        // Same as the overload below, with the anti-skill bypass off.
        tryUniquePlunderOnKill(predatorInstance, owner, victim, false);
    }

    /**
     * Gives the owner a chance to plunder one unique skill from the victim on kill, at most once per player
     * or mob type for each predator instance. Scavenger, Beelzebuth, Azathoth and Nodens are excluded.
     */
    public static void tryUniquePlunderOnKill(ManasSkillInstance predatorInstance, LivingEntity owner, LivingEntity victim,
                                              boolean bypassAntiSkill) {
        // Server only, and a predator instance is required because the record lives in its tag.
        if (owner.level() instanceof ServerLevel == false || predatorInstance == null) return;
        if (!canPredationPlunderUniqueSkills(predatorInstance.getSkill())) return;
        if (victim.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return;
        // The record check comes before the roll, so an already recorded victim never consumes a
        // roll.
        if (hasUniquePlunderRecord(predatorInstance, victim)) return;
        // nextFloat is in [0, 1), so the roll passes only below 0.10, which is a 10% chance.
        if (owner.getRandom().nextFloat() >= UNIQUE_KILL_PLUNDER_CHANCE) return;

        // Only permanent, non-negative-mastery unique skills the owner lacks, and never the
        // predator's own skill.
        List<ManasSkillInstance> uniques = SkillAPI.getSkillsFrom(victim).getLearnedSkills().stream()
                .filter(inst -> !inst.isTemporarySkill() && inst.getMastery() >= 0.0)
                .filter(inst -> inst.is(TensuraSkillTags.UNIQUE_SKILLS))
                .filter(inst -> !ownerHasSkill(owner, inst.getSkill()))
                .filter(inst -> inst.getSkill() != predatorInstance.getSkill())
                .toList();
        if (uniques.isEmpty()) return;

        ManasSkillInstance pick = uniques.get(owner.getRandom().nextInt(uniques.size()));
        Changeable<ManasSkill> changeable = Changeable.of(pick.getSkill());
        // A veto returns without recording, so a later kill of the same victim can roll again.
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(victim, owner, bypassAntiSkill, changeable).isFalse()) {
            return;
        }
        // A failed learn is not recorded either. Only a successful unique plunder marks the
        // victim.
        if (!SkillHelper.learnSkill(owner, changeable.get(), predatorInstance.getRemoveTime())) return;

        // The tag is edited in place, and markDirty then flags the instance as changed.
        recordUniquePlunder(predatorInstance, victim);
        predatorInstance.markDirty();
        // Pitch 0.85, lower than the 1.0 used for ordinary copies.
        owner.level().playSound(null,
                owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS,
                1.0F, 0.85F);

        // Mimicry learns from the victim (if the owner has it)
        if (owner instanceof ServerPlayer player) {
            Optional<ManasSkillInstance> mimicryOpt = SkillAPI.getSkillsFrom(player)
                    .getSkill(ExtraSkills.MIMICRY.get());
            if (mimicryOpt.isPresent()) {
                ManasSkill predatorSkill = predatorInstance.getSkill();
                // Only these predator skills feed Mimicry here, and unlike devourAllSkills there
                // is no EP gate on this path.
                if (predatorSkill instanceof PredatorSkill
                        || predatorSkill instanceof GluttonySkill
                        || predatorSkill instanceof BeelzebuthSkill
                        || predatorSkill instanceof AzathothSkill) {
                    NightmareExtraSkillConfig.Mimicry cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Mimicry;
                    ImitatorLearningHelper.learnFromTarget(player, mimicryOpt.get(), victim,
                            cfg.learnRequired, cfg.mimicryAllowUniqueAndUltimate);
                }
            }
        }
    }

    /**
     * Players are matched by UUID, so each individual player counts once. Any other entity is
     * matched by its type id, so one kill of a mob type covers every mob of that type. A missing
     * list or compound reads as empty, giving false.
     */
    private static boolean hasUniquePlunderRecord(ManasSkillInstance predatorInstance, LivingEntity victim) {
        CompoundTag tag = predatorInstance.getOrCreateTag();
        if (victim instanceof Player player) {
            ListTag list = tag.getList(TAG_UNIQUE_PLUNDERED_PLAYERS, Tag.TAG_STRING);
            String uuid = player.getUUID().toString();
            for (int i = 0; i < list.size(); i++) {
                if (uuid.equals(list.getString(i))) return true;
            }
            return false;
        }
        CompoundTag mobs = tag.getCompound(TAG_UNIQUE_PLUNDERED_MOBS);
        return mobs.getBoolean(EntityType.getKey(victim.getType()).toString());
    }

    /**
     * A UUID already present is not added twice. The list and the compound are put back into the
     * tag because, when the key was absent, the getter returned a new detached value.
     */
    private static void recordUniquePlunder(ManasSkillInstance predatorInstance, LivingEntity victim) {
        CompoundTag tag = predatorInstance.getOrCreateTag();
        if (victim instanceof Player player) {
            ListTag list = tag.getList(TAG_UNIQUE_PLUNDERED_PLAYERS, Tag.TAG_STRING);
            String uuid = player.getUUID().toString();
            for (int i = 0; i < list.size(); i++) {
                if (uuid.equals(list.getString(i))) return;
            }
            list.add(StringTag.valueOf(uuid));
            tag.put(TAG_UNIQUE_PLUNDERED_PLAYERS, list);
        } else {
            CompoundTag mobs = tag.contains(TAG_UNIQUE_PLUNDERED_MOBS)
                    ? tag.getCompound(TAG_UNIQUE_PLUNDERED_MOBS)
                    : new CompoundTag();
            mobs.putBoolean(EntityType.getKey(victim.getType()).toString(), true);
            tag.put(TAG_UNIQUE_PLUNDERED_MOBS, mobs);
        }
    }

    /**
     * Reads the magic copy chance from the PredatorSkill config, so callers share that setting.
     */
    public static float defaultMagicCopyChance() {
        return PredatorSkill.CONFIG.predationMagicCopy;
    }
}
