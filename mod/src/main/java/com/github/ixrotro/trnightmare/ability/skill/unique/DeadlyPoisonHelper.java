/*
 * Runs the server-side logic of a poison skill that shares one Lethal Dose meter with the Samael
 * ultimate skill. The meter is a value from 0 to 100 kept in each skill instance's NBT. It grows
 * from Detect Weakness hits and from holding Poison Refinement. Every gain is copied to the
 * owner's other poison instance and reported to SamaelHelper. A separate per-victim dose is kept
 * in the target's persistent data, keyed by owner UUID. Bloody Bite picks direct damage or a
 * Cursed Poison tier from the owner's dose, and Deadly Domain spends a full meter and resets both
 * instances. A death listener grants EP to players who kill an entity carrying Cursed Poison.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SamaelHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Registers the class on the mod's event bus, so onCursedPoisonKillBonus receives LivingDeathEvent
 * without any manual registration.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DeadlyPoisonHelper {

    // ── NBT / IDs (keep stable)
    public static final String TAG_LETHAL_DOSE = "trnightmare_lethal_dose";
    /**
     * The owner's UUID string is appended to this prefix, so several owners each keep their own
     * dose on the same victim.
     */
    public static final String TAG_TARGET_DOSE_PREFIX = "trnightmare_lethal_dose_from_";
    /**
     * Holds the game second (game time divided by 20) of the last Detect Weakness gain, used to
     * limit gains to one per second.
     */
    public static final String TAG_LAST_WEAKNESS_GAME_SEC = "trnightmare_last_weakness_sec";
    /**
     * Boolean in the owner's persistent data. It is true only while applyBloodyBiteStrike is
     * dealing its damage.
     */
    public static final String PERSIST_BLOODY_BITE = "trnightmare_bloody_bite_active";

    /**
     * The string form of this id is the persistent-data key read by isThoughtAccelerationOn. The
     * same id is passed to ThoughtAccelerationSkill.onToggle.
     */
    public static final ResourceLocation THOUGHT_ACCEL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "deadly_poison_thought_accel");
    /**
     * Fixed modifier id, which lets setRefinementSlow remove the slow before re-adding it, so at
     * most one copy is ever attached.
     */
    public static final ResourceLocation REFINEMENT_SLOW = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "poison_refinement_slow");
    public static final ResourceLocation STAT_LETHAL_DOSE_FULL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "lethal_dose_at_100");

    // ── All damage values, MP costs, cooldowns, thresholds: NightmareUniqueSkillConfig.DeadlyPoison

    // ── Modes
    public static final int MODE_BLOODY_BITE = 0;
    /**
     * The mode indices double as cooldown slots and as the mode argument for damage sources and
     * effect attribution.
     */
    public static final int MODE_POISON_REFINEMENT = 1;
    public static final int MODE_DEADLY_DOMAIN = 2;
    public static final int MODE_CURSED_POISON = 3;

    /**
     * Used with AABB.inflate, so the area is a box reaching 16 blocks past each face of the
     * owner's bounding box, not a sphere.
     */
    public static final int DOMAIN_RADIUS = 16;
    public static final int BLOODY_BITE_EFFECT_TICKS = 600;
    /**
     * Cooldown in seconds set on the Bloody Bite slot after each successful touch strike.
     */
    public static final int BLOODY_BITE_COOLDOWN_SEC = 1;
    public static final int REFINEMENT_RELEASE_COOLDOWN_SEC = 2;

    private DeadlyPoisonHelper() {}

    /**
     * Skills that are Tensura Skill instances get a CURSE damage source tagged with the mode; any
     * other skill falls back to a plain mob attack from the owner.
     */
    public static DamageSource damageSource(ManasSkillInstance instance, LivingEntity owner, int mode) {
        if (instance.getSkill() instanceof Skill skill) {
            return skill.createSource(instance, owner, TensuraDamageTypes.CURSE, mode);
        }
        return owner.damageSources().mobAttack(owner);
    }

    // ── Config access ──────────────────────────────────────────────────────────

    public static NightmareUniqueSkillConfig.DeadlyPoison cfg() {
        // Looks up the config on every call instead of caching it, so config reloads apply to the
        // next use.
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).DeadlyPoison;
    }

    // ── Shared Lethal Dose (Samael + Deadly Poison share one meter; pool cap 100) ──

    @Nullable
    public static ManasSkillInstance resolvePoisonInstance(LivingEntity owner) {
        // Samael is preferred when the owner has both skills. The result is null when the owner
        // has neither.
        Optional<ManasSkillInstance> samael = SkillAPI.getSkillsFrom(owner)
                .getSkill(UltimateSkills.SAMAEL.get());
        if (samael.isPresent()) return samael.get();
        return SkillAPI.getSkillsFrom(owner).getSkill(UniqueSkills.DEADLY_POISON.get()).orElse(null);
    }

    public static double getLethalDose(ManasSkillInstance instance) {
        // A missing key reads as 0.0. Stored values are capped at 100 on read.
        double v = instance.getOrCreateTag().getDouble(TAG_LETHAL_DOSE);
        return Math.min(100.0, v);
    }

    public static double getLethalDose(LivingEntity owner) {
        ManasSkillInstance inst = resolvePoisonInstance(owner);
        // Owners without either poison skill report a dose of 0.
        return inst == null ? 0 : getLethalDose(inst);
    }

    private static void setLethalDoseOnInstance(ManasSkillInstance instance, double value) {
        // Clamps into the range 0 to 100, so 130 is stored as 100 and -5 as 0. markDirty flags the
        // instance so the change is saved and synced.
        double v = Math.max(0, Math.min(100.0, value));
        instance.getOrCreateTag().putDouble(TAG_LETHAL_DOSE, v);
        instance.markDirty();
    }

    /** Sets dose on one instance (Samael or Deadly Poison). */
    public static void setLethalDose(ManasSkillInstance instance, double value) {
        // Writes only the given instance and does not mirror. Callers who need both instances to
        // agree use setLethalDoseForOwner.
        setLethalDoseOnInstance(instance, value);
    }

    /** Syncs the shared pool onto both Samael and Deadly Poison instances. */
    public static void setLethalDoseForOwner(LivingEntity owner, double value) {
        // Writes the same clamped value to each of the two skills the owner actually has; absent
        // skills are skipped.
        SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.SAMAEL.get())
                .ifPresent(i -> setLethalDoseOnInstance(i, value));
        SkillAPI.getSkillsFrom(owner).getSkill(UniqueSkills.DEADLY_POISON.get())
                .ifPresent(i -> setLethalDoseOnInstance(i, value));
    }

    /**
     * Filters by identity so the instance that just received the value is not written twice.
     */
    private static void mirrorLethalDose(LivingEntity owner, ManasSkillInstance source, double value) {
        SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.SAMAEL.get())
                .filter(i -> i != source)
                .ifPresent(i -> setLethalDoseOnInstance(i, value));
        SkillAPI.getSkillsFrom(owner).getSkill(UniqueSkills.DEADLY_POISON.get())
                .filter(i -> i != source)
                .ifPresent(i -> setLethalDoseOnInstance(i, value));
    }

    /** Adds to the shared Lethal Dose pool (capped at 100). */
    public static void addLethalDose(ManasSkillInstance instance, LivingEntity owner, double amount) {
        // Zero or negative amounts are ignored, so this method can only raise the meter.
        if (amount <= 0) return;
        double before = getLethalDose(instance);
        double after = Math.min(100.0, before + amount);
        // Worked example: before 95 and amount 10 give after 100 and gained 5. A meter already at
        // 100 gives gained 0 and returns early, with no stat and no Samael callback.
        double gained = after - before;
        if (gained <= 0) return;

        setLethalDoseOnInstance(instance, after);
        mirrorLethalDose(owner, instance, after);

        // The stat is awarded only on the transition from below 100 to 100, not on later gains
        // while the meter is full.
        if (before < 100.0 && after >= 100.0 && owner instanceof ServerPlayer sp) {
            sp.awardStat(Stats.CUSTOM.get(STAT_LETHAL_DOSE_FULL), 1);
        }

        // Passes the gain actually applied after capping, not the requested amount.
        SamaelHelper.onLethalDoseGainedFromPoisonSkill(owner, gained);
    }

    // ── Per-target Lethal Dose (NBT on victim) ─────────────────────────────────

    public static double getTargetLethalDose(LivingEntity target, UUID ownerId) {
        String key = TAG_TARGET_DOSE_PREFIX + ownerId.toString();
        // A missing key reads as 0. Values are capped at 100.
        return Math.min(100.0, target.getPersistentData().getDouble(key));
    }

    public static void addTargetLethalDose(LivingEntity target, UUID ownerId, double amount) {
        String key = TAG_TARGET_DOSE_PREFIX + ownerId.toString();
        CompoundTag pd = target.getPersistentData();
        // Caps the sum at 100, so a stored 90 plus 20 is written as 100.
        double after = Math.min(100.0, pd.getDouble(key) + amount);
        pd.putDouble(key, after);
    }

    // ── Thought Acceleration ───────────────────────────────────────────────────

    public static boolean isThoughtAccelerationOn(LivingEntity entity) {
        // Reads a boolean, which is false when the key has never been set.
        return entity.getPersistentData().getBoolean(THOUGHT_ACCEL.toString());
    }

    public static void setThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT_ACCEL, on);
    }

    public static boolean isSkillInActivePreset(LivingEntity entity, ManasSkillInstance instance) {
        return TensuraSkillCompat.isSkillInSlot(entity, instance.getSkill());
    }

    public static boolean isModeInSlot(LivingEntity entity, ManasSkillInstance instance, int mode) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        // An entity without ability storage is treated as not having the mode slotted.
        return ability != null && ability.isAbilityInActivePreset(instance.getSkill(), mode);
    }

    public static boolean isModeLearned(ManasSkillInstance instance, LivingEntity entity, Skill skill, int mode) {
        // A mode counts as learned once the progress stored under its mode id reaches the
        // requirement. A missing entry reads as 0, so a mode with a zero requirement is always
        // learned.
        double req = skill.getLearningPointRequirement(instance, entity, mode);
        return instance.getOrCreateTag().getDouble(skill.getModeId(instance, mode)) >= req;
    }

    // ── Detect Weakness (1/sec on hit) ─────────────────────────────────────────

    public static void onHitDetectWeakness(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        if (!isSkillInActivePreset(owner, instance)) return;
        // Converts ticks to whole game seconds, for example tick 4010 becomes second 200. Several
        // hits in the same second then share one value.
        long sec = owner.level().getGameTime() / 20L;
        CompoundTag tag = instance.getOrCreateTag();
        // Allows at most one gain per game second. With no stored value the last second reads as
        // 0, so any hit from second 1 onward passes.
        if (sec - tag.getLong(TAG_LAST_WEAKNESS_GAME_SEC) < 1L) return;
        tag.putLong(TAG_LAST_WEAKNESS_GAME_SEC, sec);
        addLethalDose(instance, owner, cfg().detectWeaknessPerHit);
    }

    // ── Bloody Bite: on-touch strike (melee, MP cost per hit) ──────────────────

    public static void tryBloodyBiteOnTouch(ManasSkillInstance instance, ManasSkillInstance doseInstance,
                                            LivingEntity owner, LivingEntity target) {
        // The cooldown check runs before the MP check, so a bite on cooldown does not touch MP.
        if (instance.onCoolDown(MODE_BLOODY_BITE)) return;
        double cost = cfg().bloodyBiteMpCost;
        // A positive result aborts before any damage, cooldown or mastery. The cast truncates a
        // fractional cost, for example 2.9 becomes 2.
        if (EnergyHelper.isOutOfMagiculeConsuming(owner, (int) cost) > 0) return;

        // The dose comes from doseInstance, which may be a different instance holding the shared
        // meter. Cooldown and mastery are still recorded on instance.
        applyBloodyBiteStrike(instance, owner, target, getLethalDose(doseInstance));
        instance.setCoolDown(BLOODY_BITE_COOLDOWN_SEC, MODE_BLOODY_BITE);
        instance.addMasteryPoint(owner);
    }

    /**
     * Tiers use inclusive upper bounds. A dose equal to weaknessThresholdMid takes the second
     * branch and applies Cursed Poison at amplifier 1; doses above weaknessThresholdHigh get
     * amplifier 3.
     */
    public static void applyBloodyBiteStrike(ManasSkillInstance instance, LivingEntity owner,
                                             LivingEntity target, double ownerDose) {
        // Re-entrancy guard: the strike's own damage must not trigger another strike.
        if (owner.getPersistentData().getBoolean(PERSIST_BLOODY_BITE)) return;
        // The flag is set before target.hurt, because damage handlers may call back into the bite
        // while this strike is still running.
        owner.getPersistentData().putBoolean(PERSIST_BLOODY_BITE, true);
        try {
            if (ownerDose <= cfg().weaknessThresholdLow) {
                float factor = resistanceFactor(target);
                // The physical and spiritual parts are scaled by the same factor. The physical
                // part goes through normal hurt, and the spiritual part is applied directly with
                // that same source.
                float phys = cfg().bloodyBitePhysicalDamage * factor;
                float spirit = cfg().bloodyBiteSpiritualDamage * factor;
                DamageSource physSrc = damageSource(instance, owner, MODE_BLOODY_BITE);
                target.hurt(physSrc, phys);
                TensuraDamageHelper.directSpiritualHurt(target, owner, physSrc, spirit);
            } else if (ownerDose <= cfg().weaknessThresholdMid) {
                applyEffectTier(target, owner, instance, NightmareMobEffects.CURSED_POISON,
                        cfg().cursedPoisonDurationTicks, 1);
            } else if (ownerDose <= cfg().weaknessThresholdHigh) {
                applyEffectTier(target, owner, instance, NightmareMobEffects.CURSED_POISON,
                        cfg().cursedPoisonDurationTicks, 2);
            } else {
                applyEffectTier(target, owner, instance, NightmareMobEffects.CURSED_POISON,
                        cfg().cursedPoisonDurationTicks, 3);
            }
        } finally {
            // Clearing the flag in finally keeps future bites possible even if a damage call
            // throws.
            owner.getPersistentData().remove(PERSIST_BLOODY_BITE);
        }
    }

    /**
     * The factors multiply. With both resistances toggled the result is 0.75 × 0.5 = 0.375, and
     * with neither it stays 1.
     */
    private static float resistanceFactor(LivingEntity target) {
        float f = 1f;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            f *= 0.75f;
        }
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
            f *= 0.5f;
        }
        return f;
    }

    private static void applyEffectTier(LivingEntity target, LivingEntity owner, ManasSkillInstance instance,
                                        Holder<MobEffect> effect,
                                        int durationTicks, int amplifier) {
        // Created as non-ambient with visible particles and an icon. Passing it through
        // TensuraMobEffect.addEffect records the owner, the skill and the Bloody Bite mode as its
        // source.
        MobEffectInstance inst = new MobEffectInstance(effect, durationTicks, amplifier, false, true, true);
        TensuraMobEffect.addEffect(target, inst, owner, instance.getSkill(), MODE_BLOODY_BITE);
    }

    // ── Poison Refinement: drain MP per second, short cooldown on release ──────

    public static void setRefinementSlow(LivingEntity owner, boolean active) {
        AttributeInstance attr = owner.getAttribute(Attributes.MOVEMENT_SPEED);
        // Entities with no movement speed attribute are left unchanged.
        if (attr == null) return;
        // Removing first makes repeated calls idempotent. ADD_MULTIPLIED_TOTAL with -0.75 scales
        // final speed to 25 percent.
        attr.removeModifier(REFINEMENT_SLOW);
        if (active) {
            attr.addTransientModifier(new AttributeModifier(
                    REFINEMENT_SLOW, -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void displayPoisonRefinementProgress(ManasSkillInstance instance, Player player) {
        double lethalDose = getLethalDose(instance);
        // The HUD text turns red once the meter is full and is dark green otherwise.
        ChatFormatting color = lethalDose >= 100 ? ChatFormatting.RED : ChatFormatting.DARK_GREEN;
        String doseStr = SkillUtils.ROUND_DOUBLE.format(lethalDose);
        player.displayClientMessage(Component.translatable(
                "trnightmare.skill.deadly_poison.hud.refinement", doseStr).withStyle(color), true);
    }

    /**
     * Returns true to keep the hold going and false once MP runs out; on the client it returns
     * true without doing anything. Worked trace at heldTicks 40: the HUD updates, one second of
     * dose is added, particles are sent and the brewing sound plays. The sound check sits inside
     * the every-20-ticks path, so it fires on every second gain.
     */
    public static boolean tickPoisonRefinement(ManasSkillInstance instance, LivingEntity owner, int heldTicks) {
        if (owner.level().isClientSide()) return true;
        // The slow is applied only on the first held tick. Removal happens in
        // onPoisonRefinementReleased.
        if (heldTicks == 1) {
            setRefinementSlow(owner, true);
        }
        // Refreshes the HUD every 4 ticks between the once-per-second gains.
        if (owner instanceof Player player && heldTicks % 4 == 0) {
            displayPoisonRefinementProgress(instance, player);
        }
        if (heldTicks % 20 != 0) return true;

        // Mastery picks the faster per-second rate.
        double perSec = instance.isMastered(owner)
                ? cfg().refinementPercentPerSecondMastered : cfg().refinementPercentPerSecond;
        double mpCost = cfg().refinementMpPerSecond;
        // Insufficient MP ends the hold before any dose is added for that second.
        if (EnergyHelper.isOutOfMagiculeConsuming(owner, (int) mpCost) > 0) {
            return false;
        }
        addLethalDose(instance, owner, perSec);
        if (owner instanceof Player player) {
            displayPoisonRefinementProgress(instance, player);
        }
        if (owner.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.EFFECT, owner.getX(), owner.getY() + 1.0, owner.getZ(),
                    6, 0.35, 0.5, 0.35, 0.02);
            if (heldTicks % 40 == 0) {
                sl.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                        SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, 0.35f,
                        1.0f + owner.getRandom().nextFloat() * 0.2f);
            }
        }
        return true;
    }

    public static void onPoisonRefinementReleased(ManasSkillInstance instance, LivingEntity owner, int mode) {
        setRefinementSlow(owner, false);
        // Applies the release cooldown to whichever mode slot the caller passes.
        instance.setCoolDown(REFINEMENT_RELEASE_COOLDOWN_SEC, mode);
    }

    // ── Deadly Domain: 100%, 16-block SHP, clears shared meter on cast ─────────

    public static boolean tryDeadlyDomain(ManasSkillInstance instance, LivingEntity owner) {
        // Requires this instance's meter to be full. A failed cast only shows a message to
        // players; it consumes nothing and returns false.
        if (getLethalDose(instance) < 100.0) {
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable(
                        "trnightmare.skill.deadly_poison.domain.not_ready").withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        boolean mastered = instance.isMastered(owner);
        float shp = mastered ? cfg().domainShpDamageMastered : cfg().domainShpDamage;
        // Mastery selects both damage values together.
        float nonSpirit = mastered ? cfg().domainNonSpiritualDamageMastered : cfg().domainNonSpiritualDamage;

        AABB box = owner.getBoundingBox().inflate(DOMAIN_RADIUS);
        for (LivingEntity entity : owner.level().getEntitiesOfClass(
                LivingEntity.class, box, LivingEntity::isAlive)) {
            // The caster and anyone allied to it are never hit.
            if (entity == owner) continue;
            if (entity.isAlliedTo(owner)) continue;

            // Spiritual lifeforms take the SHP value and others take the non-spiritual value; both
            // are then scaled by the target's spiritual resistances.
            float amount = isSpiritualLifeform(entity) ? shp : nonSpirit;
            amount *= resistanceFactor(entity);
            TensuraDamageHelper.directSpiritualHurt(entity, owner, damageSource(instance, owner, MODE_DEADLY_DOMAIN), amount);
        }

        // The meter is reset on both instances only after every target has been damaged, so the
        // whole cast spends one full meter.
        setLethalDoseForOwner(owner, 0.0);
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.6f, 1.2f);
        instance.addMasteryPoint(owner);
        return true;
    }

    // ── Cursed Poison: ranged Cursed Poison T1 press (fixed mode slot 3) ───────

    public static boolean tryCursedPoisonPress(ManasSkillInstance instance, LivingEntity owner, Skill skill) {
        // Mastery is checked before the mode requirement. Non-players fail both checks silently.
        if (!instance.isMastered(owner)) {
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable(
                        "tensura.skill.not_mastered").withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        if (!isModeLearned(instance, owner, skill, MODE_CURSED_POISON)) {
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable(
                        "tensura.skill.mode_not_learned").withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                owner, cfg().cursedPoisonRange, false);
        // With no target found, nothing is spent and no cooldown is set.
        if (target == null) return false;

        // Amplifier 0 makes this tier I, below the amplifiers 1 to 3 that Bloody Bite applies at
        // higher doses.
        MobEffectInstance effect = new MobEffectInstance(
                NightmareMobEffects.CURSED_POISON,
                cfg().cursedPoisonDurationTicks,
                0,
                false, true, true);
        TensuraMobEffect.addEffect(target, effect, owner, skill, MODE_CURSED_POISON);
        // The cooldown and mastery point are applied only after the effect has been placed on a
        // target.
        instance.setCoolDown(cfg().cursedPoisonCooldownSeconds, MODE_CURSED_POISON);
        instance.addMasteryPoint(owner);
        return true;
    }

    public static boolean isSpiritualLifeform(LivingEntity entity) {
        return RaceUtils.isSpiritual(entity);
    }

    public static boolean isMeleeTouch(LivingEntity owner, LivingEntity target, DamageSource source) {
        // Counts as melee only when the owner is the direct entity, which leaves out projectiles,
        // and the attack is physical and not self-inflicted.
        return source.getDirectEntity() == owner
                && target != owner
                && TensuraDamageHelper.isPhysicalAttack(source);
    }

    // ── Cursed Poison kill bonus (EP fraction to the killing player when the victim was cursed) ───────

    @SubscribeEvent
    public static void onCursedPoisonKillBonus(LivingDeathEvent event) {
        // Runs on the server only, because EP is server-side storage.
        if (event.getEntity().level().isClientSide()) return;
        LivingEntity dead = event.getEntity();
        if (!dead.hasEffect(NightmareMobEffects.CURSED_POISON)) return;

        // Kill credit is preferred. The damage source's entity is used only when no player holds
        // credit.
        Player killer = dead.getKillCredit() instanceof Player p ? p : null;
        if (killer == null && event.getSource().getEntity() instanceof Player attacker) {
            killer = attacker;
        }
        if (killer == null) return;

        IExistence ex = TensuraStorages.getExistenceFrom(killer);
        // The bonus scales with the killer's current EP. For example, EP 1000 with a fraction of
        // 0.1 becomes 1100.
        double bonus = ex.getEP() * cfg().cursedKillEpBonusFraction;
        ex.setEP(ex.getEP() + bonus);
        ex.markDirty();
    }

}
