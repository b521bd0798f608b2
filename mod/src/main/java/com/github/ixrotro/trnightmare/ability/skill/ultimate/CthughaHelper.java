/*
 * Holds the Cthugha skill's shared logic: an ally test, a Fault Field movement-speed modifier tied
 * to the Multilayer Barrier attribute, magicule-paid damage absorption while that field is
 * present, and the once-per-second Scorching Excitation stance. The Fault Field exists only as a
 * modifier on movement speed. Calling `syncFaultField` keeps it matched to barrier points, and
 * `tryAbsorbWithFaultField` only acts when that modifier is present. Configuration is read from
 * the registry on every `cfg()` call and falls back to defaults.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Shared logic for the Cthugha skill.
 */
public final class CthughaHelper {

    public static final ResourceLocation STAT_MASAYUUKI_DEFEATS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "masayuuki_defeats");

    /**
     * Modifier id on the barrier attribute. It is only ever removed in the code shown.
     */
    private static final ResourceLocation MULTIDIMENSIONAL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthugha_multidimensional_barrier");
    private static final ResourceLocation FAULT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthugha_fault_field");

    /**
     * Borrows the Spatial Domination config for the magicule cost per point of damage and for the
     * field's speed factor.
     */
    private static final ExtraSkillConfig.SpatialManipulation SPATIAL = SpatialDominationSkill.CONFIG;

    /**
     * Defaults used when the config is not registered or its Cthugha section is null.
     */
    private static final NightmareUltSkillConfig.Cthugha FALLBACK = new NightmareUltSkillConfig.Cthugha();

    private CthughaHelper() {}

    private static NightmareUltSkillConfig.Cthugha cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Cthugha != null ? root.Cthugha : FALLBACK;
    }

    // ── ally check ──────────────────────────────────────────────────────────

    /** Two players are allies by team; otherwise SubordinateHelper decides. */
    public static boolean isAlly(LivingEntity owner, LivingEntity other) {
        // The owner counts as its own ally, so the allies scan in `tickScorchExcitation` includes
        // the owner.
        if (other == owner) return true;
        if (owner instanceof Player op && other instanceof Player otherP) {
            return op.isAlliedTo(otherP);
        }
        return SubordinateHelper.isAlly(owner, other);
    }

    // ── Multilayer Barrier phase ─────────────────────────────────────────────

    /**
     * Applies the Fault Field (movement-speed modifier) only while the holder
     * still has Multilayer Barrier points. Removes the modifier once they hit zero.
     */
    public static void syncFaultField(LivingEntity owner) {
        if (hasBarrierPoints(owner)) applyFaultField(owner);
        else removeFaultField(owner);
    }

    /** True while the holder still has Multilayer Barrier points. */
    public static boolean hasBarrierPoints(LivingEntity owner) {
        AttributeInstance att = owner.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        return att != null && att.getValue() > 0.0;
    }

    /** Charges magicule for damage taken under the Fault Field and takes the part it paid for off
     *  the amount: all of it, or, when the magicule runs short, only the covered part. Always
     *  returns true. */
    public static boolean tryAbsorbWithFaultField(LivingEntity victim, DamageSource source, Changeable<Float> amount) {
        // Without the modifier, damage passes through unchanged.
        if (!hasFaultField(victim)) return true;
        // 1. Bypasses Invulnerability 2. Dimension Fault 3. Severance
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        if (source.is(TensuraTags.DamageTypes.BYPASS_DIMENSION_FAULT)) return true;
        if (TensuraDamageHelper.isSeveranceDamage(source, victim, true)) return true;

        float damageCanceled = amount.get();
        // The cast applies to the damage before the multiplication, so the fraction is free. With
        // a cost of 10 and 7.6 damage, 70 magicule is requested. If 30 of it is lacking, 3 damage
        // goes unpaid, 4.6 is cancelled and 3.0 remains.
        double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(victim,
                (int) damageCanceled * SPATIAL.magiculeCostFieldDamage);
        if (lackedMagicule > 0) {
            damageCanceled -= lackedMagicule / SPATIAL.magiculeCostFieldDamage;
        }
        // take off only the part the available magicule paid for
        amount.set(amount.get() - damageCanceled);
        return true;
    }

    private static boolean hasFaultField(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        return speed != null && speed.getModifier(FAULT) != null;
    }

    private static void applyFaultField(LivingEntity target) {
        AttributeInstance speed = Objects.requireNonNull(target.getAttribute(Attributes.MOVEMENT_SPEED));
        // Uses an ADD_MULTIPLIED_TOTAL modifier of factor minus 1. A factor of 0.5 gives -0.5,
        // which halves speed. Replacing by id means repeated syncs never stack.
        speed.addOrReplacePermanentModifier(new AttributeModifier(FAULT,
                SPATIAL.faultFieldSpeed - 1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removeFaultField(LivingEntity target) {
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(FAULT);
    }

    /** Strips every barrier-phase modifier. */
    public static void clearBarrierState(LivingEntity owner) {
        // Removes both modifier ids, so the next `syncFaultField` rebuilds the Fault Field from
        // the barrier points alone.
        AttributeInstance barrier = owner.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) barrier.removeModifier(MULTIDIMENSIONAL);
        removeFaultField(owner);
    }

    /**
     * Tick for the active Scorching Excitation stance. Self-only mode covers the
     * owner alone; the allies mode scans an AABB around the owner.
     *
     * @return true to keep ticking, false to end the skill.
     */
    public static boolean tickScorchExcitation(ManasSkillInstance instance, LivingEntity owner,
                                               int heldTicks, int mode, boolean selfOnly) {
        // Work happens only every 20 held ticks. Tick 0 passes this check, so overcap applies
        // immediately, while boosts and mastery require positive ticks.
        if (heldTicks % 20 != 0) return true;
        // Energy is checked each second, and running out ends the stance.
        if (EnergyHelper.isOutOfEnergy(owner, instance, mode)) return false;

        // The two modes keep separate overcap rates.
        double mpRate = selfOnly ? cfg().scorchSelfMagiculeOvercapRate : cfg().scorchAllyMagiculeOvercapRate;

        if (selfOnly) {
            // Adds a fraction of max magicule without clamping. With max 1000 and rate 0.05 that
            // is +50 per second, which can exceed the maximum.
            applyMagiculeOverCap(owner, mpRate);
            // Steps are only seen on multiples of 20. A step of 100 fires at 100, 200 and so on,
            // while a step of 30 fires only at 60, 120 and so on.
            if (heldTicks > 0 && heldTicks % cfg().scorchAllyBoostTickStep == 0) {
                applyAllyBoost(owner, owner, heldTicks, cfg().scorchAllyBoostTickStep);
            }
            if (heldTicks > 0 && heldTicks % cfg().scorchInsanityTickStepSelf == 0) {
                applyInsanity(owner, owner, heldTicks, cfg().scorchInsanityTickStepSelf);
            }
        } else {
            AABB box = owner.getBoundingBox().inflate(cfg().scorchRadius);
            // Picks up every living ally inside the box, the owner included.
            List<LivingEntity> nearby = owner.level().getEntitiesOfClass(LivingEntity.class, box,
                    e -> isAlly(owner, e) && e.isAlive());
            for (LivingEntity ally : nearby) {
                applyMagiculeOverCap(ally, mpRate);
                if (heldTicks > 0 && heldTicks % cfg().scorchAllyBoostTickStep == 0) {
                    applyAllyBoost(owner, ally, heldTicks, cfg().scorchAllyBoostTickStep);
                }
                if (heldTicks > 0 && heldTicks % cfg().scorchInsanityTickStepAllies == 0) {
                    applyInsanity(owner, ally, heldTicks, cfg().scorchInsanityTickStepAllies);
                }
            }
        }

        // Mastery likewise advances only when its step lines up with a multiple of 20.
        if (heldTicks % cfg().scorchMasteryTickStep == 0 && heldTicks > 0) {
            instance.addMasteryPoint(owner);
        }
        return true;
    }

    private static void applyMagiculeOverCap(LivingEntity target, double fractionOfMax) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        double maxMp = EnergyHelper.getMaxMagicule(target);
        existence.setMagicule(existence.getMagicule() + maxMp * fractionOfMax);
        existence.markDirty();
    }

    private static void applyAllyBoost(LivingEntity source, LivingEntity target,
                                              int heldTicks, int step) {
        // Creative players are skipped.
        if (target instanceof Player tp && tp.isCreative()) return;
        MobEffectInstance current = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST));
        int time;  int amp;
        // A fresh boost lasts the base duration at amplifier 1.
        if (current == null || heldTicks <= 0) {
            time = cfg().scorchAllyBoostBaseDuration;
            amp = 0;
        } else {
            // Otherwise the duration is the remaining time plus 2, and the amplifier is the excess
            // over base divided by step, plus 1. Java division truncates toward zero. With base
            // 200, step 100 and 150 ticks left, the new duration is 152 and the amplifier is 0+1.
            time = current.getDuration() + 2;
            amp = (time - cfg().scorchAllyBoostBaseDuration) / step;
        }
        // The arguments are the duration, the amplifier, ambient, a hidden particle flag and a
        // shown icon.
        MobEffectInstance boost = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST),
                time, amp + 1, true, false, true);
        TensuraMobEffect.addEffect(target, boost, source, null, 0);
    }

    private static void applyInsanity(LivingEntity source, LivingEntity target,
                                             int heldTicks, int step) {
        // Follows the same stacking rule as Ally Boost, with Insanity's own base duration and
        // step, and skips creative players.
        if (target instanceof Player tp && tp.isCreative()) return;
        MobEffectInstance current = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        int time;  int amp;
        if (current == null || heldTicks <= 0) {
            time = cfg().scorchInsanityBaseDuration;
            amp = 0;
        } else {
            // For example, with a base of 100, a step of 60 and 158 ticks left, the new duration
            // is 160 and the amplifier is 1+1.
            time = current.getDuration() + 2;
            amp = (time - cfg().scorchInsanityBaseDuration) / step;
        }
        MobEffectInstance insanity = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                time, amp + 1, true, false, true);
        TensuraMobEffect.addEffect(target, insanity, source, null, 0);
    }
}
