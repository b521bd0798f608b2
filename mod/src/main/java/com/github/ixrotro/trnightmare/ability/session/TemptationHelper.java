/*
 * Carries out the server-side effects of the Temptation abilities: single-target charms, two area
 * fields that put timed marker, vision and jamming effects on enemies, and a two-step Punitive
 * Domination that first highlights targets and then punishes them. Who is affected is decided by
 * comparing the caster's and the target's max EP, by ally checks and by resistance skills. When a
 * charm path here has a target, it first asks applyMindControlTagFallback, which turns targets
 * that do not allow mind control into fallback Fear and stops the charm. A successful charm is
 * stored in the target's existence storage as a temporary owner or a neutral-target UUID, and
 * markDirty follows each change. The scan sends glow colours to the owner's client and the execute
 * pass sends an empty map that clears them.
 */
package com.github.ixrotro.trnightmare.ability.session;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraGameplayCompat;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.PunitiveDominationGlowPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.config.ability.skill.IntrinsicSkillConfig;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Shared logic for the Temptation magic (Lust) abilities: the charm rules, the Temptation
 * World field, and the Tempter nihilistic-vision field.
 */
public final class TemptationHelper {

    /**
     * Only static helpers; no instance is ever created.
     */
    private TemptationHelper() {
    }

    /** Ally rule: identity, allied player, or subordinate ally. */
    public static boolean isAlly(net.minecraft.world.entity.LivingEntity owner,
            net.minecraft.world.entity.LivingEntity other) {
        // An entity always counts as its own ally, so area loops and single-target callers never
        // hit the caster.
        if (other == owner) {
            return true;
        }
        // Two players are judged only by team alliance; the subordinate check below is used only
        // when at least one side is not a player.
        if (owner instanceof net.minecraft.world.entity.player.Player pO
                && other instanceof net.minecraft.world.entity.player.Player pT) {
            return pO.isAlliedTo(pT);
        }
        return io.github.manasmods.tensura.util.SubordinateHelper.isAlly(owner, other);
    }

    /** Spiritual attack nullification blocks; otherwise target EP must not exceed owner EP. */
    public static boolean canAffect(net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.entity.LivingEntity target) {
        // Nullification blocks regardless of EP, so even a far weaker target with this skill is
        // never affected.
        if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            return false;
        }
        // Equal EP still passes: with both at 5000 the target can be affected, while one at 5001
        // cannot.
        return EnergyHelper.getMaxEP(target) <= EnergyHelper.getMaxEP(owner);
    }

    // ---- Mind Control charm ----

    public static void charm(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        // If nothing is targeted within 5 blocks, or the target allows mind control, the work goes
        // to the stock CharmSkill.charm in mode 0; only a blocked target stops early, after it
        // gets fallback Fear.
        net.minecraft.world.entity.LivingEntity target =
                io.github.manasmods.tensura.util.ObjectSelectionHelper.getTargetingEntity(entity, 5.0, false);
        if (target != null && applyMindControlTagFallback(instance, entity, target, 0)) {
            return;
        }
        io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill.charm(instance, entity, 0);
    }

    // ---- Domination charm ----

    /**
     * Domination charm on the entity targeted within 5 blocks. Crouch-casting on a target
     * clears this caster's temporary ownership and neutral mark. Otherwise, a target whose EP
     * exceeds the caster's threshold fails; below it the EP cost is paid, and a low-EP target
     * is tamed (with Mind Control for the mode's duration) while a mid-EP target turns Neutral.
     *
     * <p>Targets that do not allow mind control receive fallback Fear instead.
     */
    public static void charmDomination(ManasSkillInstance instance, LivingEntity entity, boolean mastered) {
        // Unlike charm, a cast with no target does nothing at all, not even the hand swing.
        LivingEntity target = io.github.manasmods.tensura.util.ObjectSelectionHelper.getTargetingEntity(entity, 5.0, false);
        if (target == null) {
            return;
        }
        // The fallback check comes before the crouch branch, so a target that forbids mind control
        // gets Fear even on a crouch-cast.
        if (applyMindControlTagFallback(instance, entity, target, 0)) {
            return;
        }
        java.util.UUID uuid = entity.getUUID();

        // Crouch-cast clears an existing temporary tame and neutral mark
        if (entity.isShiftKeyDown()) {
            // Both clears below are independent: the temporary owner is removed only if it is this
            // caster, while the neutral mark is removed whenever this caster's UUID is in it.
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            if (java.util.Objects.equals(existence.getTemporaryOwner(), uuid)) {
                existence.setTemporaryOwner(null);
                target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
                // Hand the target back to the owner resolved by the ownership compat, if any.
                if (target instanceof io.github.manasmods.tensura.entity.template.subclass.ISubordinate sub) {
                    java.util.UUID resetTo =
                            com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper.resolveResetOwner(target, uuid);
                    // A null reset owner leaves the subordinate's ownership unchanged; the
                    // temporary owner and the Mind Control effect are still cleared.
                    if (resetTo != null) {
                        sub.resetOwner(resetTo);
                    }
                }
                existence.markDirty();
            }
            if (existence.isTargetNeutral(uuid)) {
                existence.removeNeutralTarget(uuid);
                existence.markDirty();
            }
            // The swing shows the crouch-cast ran even when nothing was cleared.
            entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
            return;
        }

        double ownerEp = EnergyHelper.getMaxEP(entity);
        double targetEp = EnergyHelper.getMaxEP(target);
        // EP ratio thresholds, lowered when the target has spiritual attack resistance
        boolean spiritualResist = SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        // All four ratios drop when the target has spiritual attack resistance. With owner EP
        // 10000 and no resistance, the cast fails above 6000, tames at or below 2500 and marks
        // Neutral from 2500 to 5000; with resistance these become 4000, 500 and 500 to 3000.
        double highThreshold = spiritualResist ? 0.4 : 0.6;
        double neutralLow = spiritualResist ? 0.05 : 0.25;
        double neutralHigh = spiritualResist ? 0.3 : 0.5;
        double allyThreshold = spiritualResist ? 0.05 : 0.25;

        // This check comes before any cost, so a failed cast shows the red message and spends
        // nothing.
        if (targetEp > ownerEp * highThreshold) {
            entity.sendSystemMessage(Component.translatable("trnightmare.temptation.charm_domination.fail")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The cost grows with the target: a 2000 EP target costs 2080. It is cast to long for the
        // magicule check, and a positive result from that check stops the cast before any effect.
        double cost = 80.0 + targetEp;
        if (io.github.manasmods.tensura.util.EnergyHelper.isOutOfMagiculeConsuming(entity, (long) cost) > 0) {
            return;
        }
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        // Seconds times 20 ticks: 6000 ticks (300 s) normally, 12000 ticks (600 s) once mastered.
        int duration = (mastered ? 600 : 300) * 20;
        // Because the tame branch is tested first, the neutral branch below only takes targets
        // above allyThreshold. A target between neutralHigh and highThreshold (5000 to 6000 in the
        // example) pays the cost but gets neither branch.
        if (targetEp <= ownerEp * allyThreshold) {
            // Taming goes on unless the force-tame event answers false; on false, the cost is
            // already paid and only the swing follows.
            if (!io.github.manasmods.tensura.event.TensuraEntityEvents.FORCE_TAME_EVENT.invoker()
                    .tame(target, entity, true).isFalse()) {
                MobEffectInstance mindControl = new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), duration, 0,
                        false, false, false);
                // Mind Control is added before the temporary owner is set, so isMindControlledBy
                // sees both as soon as this block ends.
                TensuraMobEffect.addEffect(target, mindControl, entity, instance.getSkill(), 0);
                ex.setTemporaryOwner(uuid);
                // Removing the mob's current attack target stops it from finishing an attack on
                // its new owner.
                if (target instanceof net.minecraft.world.entity.Mob mob) {
                    io.github.manasmods.tensura.util.SubordinateHelper.removeTarget(mob);
                }
                // Only a player caster can tame an ISubordinate; for other casters the temporary
                // owner and the effect are the whole result.
                if (target instanceof io.github.manasmods.tensura.entity.template.subclass.ISubordinate sub
                        && entity instanceof net.minecraft.world.entity.player.Player p) {
                    sub.tame(p);
                }
                ex.markDirty();
            }
        } else if (targetEp <= ownerEp * neutralHigh && targetEp >= ownerEp * neutralLow) {
            // addNeutralTarget is called even if the UUID is already there; applyCharmToTarget
            // checks isTargetNeutral first instead.
            ex.addNeutralTarget(uuid);
            ex.markDirty();
        }
        entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
    }

    /** Spiritual damage followed by void damage, in a single call. */
    public static void dealSpiritualDamage(net.minecraft.world.entity.LivingEntity target,
            net.minecraft.world.entity.LivingEntity attacker, float amount) {
        // The 0.0f second argument is passed straight through to VoidDamageHelper with the
        // spiritual amount.
        VoidDamageHelper.spiritualThenVoid(target, attacker, amount, 0.0f);
    }

    // ---- Temptation World field ----

    /** Counts the learned aspectual magics the entity has mastered. */
    public static int countMasteredAspectualMagics(
            net.minecraft.world.entity.LivingEntity entity) {
        int n = 0;
        // Both conditions must hold, so mastered non-aspectual skills and unmastered aspectual
        // magics are not counted.
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (inst.isMastered(entity) && inst.getSkill() instanceof AspectualMagic) {
                n++;
            }
        }
        return n;
    }

    public static boolean hasSpiritualResist(net.minecraft.world.entity.LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
    }

    /**
     * Pulses the Temptation World field: each living non-creative, non-allied, affectable entity
     * inside the owner's hitbox grown by radius on every axis gets one charm attempt, Demon
     * Lord-style Fear unless the charm diverted to fallback Fear, then a 62-second Temptation mark
     * and optional magic jamming. Returns how many entities were processed.
     */
    public static int applyTemptationWorldField(ServerPlayer owner, ManasSkillInstance instance,
            double radius, boolean azazelJamming) {
        int affected = 0;
        // inflate grows every axis by radius, so the field reaches as far vertically as
        // horizontally, unlike the Tempter field's half-height box.
        AABB box = owner.getBoundingBox().inflate(radius);
        // Owner EP is read once per pulse and shared by every fear calculation in the loop.
        double ownerEp = EnergyHelper.getMaxEP(owner);
        for (net.minecraft.world.entity.LivingEntity target : owner.serverLevel()
                .getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, box, net.minecraft.world.entity.LivingEntity::isAlive)) {
            if (target == owner) {
                continue;
            }
            // Creative players are skipped.
            if (target instanceof net.minecraft.world.entity.player.Player p && p.isCreative()) {
                continue;
            }
            // Allies are skipped before canAffect, so a nullifying ally and a too-strong ally are
            // both silently passed over.
            if (isAlly(owner, target) || !canAffect(owner, target)) {
                continue;
            }
            // One-shot charm attempt (tame/neutral if within the EP threshold; otherwise nothing).
            boolean blockedMindControl = applyCharmToTarget(instance, owner, target, 0);
            // The fear still runs after a normal charm attempt, successful or not; it is skipped
            // only when fallback Fear was already given.
            if (!blockedMindControl) {
                applyDemonLordStyleFear(owner, instance, target, ownerEp);
            }
            // Charmed or feared, the target is marked for the Temptation effects.
            int dur = 62 * 20;
            // 62 * 20 = 1240 ticks. The mark is applied to every processed target, even when
            // neither the charm nor the Demon Lord fear took effect.
            TensuraMobEffect.addEffect(target, new MobEffectInstance(
                    NightmareMobEffects.TEMPTATION_MARKED, dur, 0, false, false, true),
                    owner, instance.getSkill(), 0);
            if (azazelJamming) {
                TensuraMobEffect.addEffect(target, new MobEffectInstance(
                        NightmareMobEffects.TEMPTATION_MAGIC_JAMMING, dur, 0, false, false, true),
                        owner, instance.getSkill(), 0);
            }
            // The count includes targets on which the charm and fear had no effect, since the mark
            // is always applied.
            affected++;
        }
        return affected;
    }

    /**
     * Tempter field: for living targets that are already mind-controlled or feared, mark them,
     * apply nihilistic vision for 62s, and (Azazel chain) jam their magic for 62s.
     */
    public static int applyTempterTemptationWorldField(ServerPlayer owner, ManasSkillInstance instance,
            double radius, boolean azazelJamming) {
        int affected = 0;
        // The box is radius wide on X and Z around the owner's position but only radius * 0.5
        // tall: radius 16 covers Y from 8 below to 8 above the owner's feet.
        AABB box = new AABB(owner.getX() - radius, owner.getY() - radius * 0.5, owner.getZ() - radius,
                owner.getX() + radius, owner.getY() + radius * 0.5, owner.getZ() + radius);
        for (net.minecraft.world.entity.LivingEntity target : owner.serverLevel()
                .getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, box, net.minecraft.world.entity.LivingEntity::isAlive)) {
            if (target == owner || (target instanceof net.minecraft.world.entity.player.Player p && p.isCreative())) {
                continue;
            }
            if (isAlly(owner, target) || !canAffect(owner, target)) {
                continue;
            }
            // This field only strengthens existing control: Mind Control or Fear from any source
            // qualifies, not just this owner's.
            if (!hasCharmOrFear(target)) {
                continue;
            }
            int dur = 62 * 20;
            TensuraMobEffect.addEffect(target, new MobEffectInstance(
                    NightmareMobEffects.TEMPTATION_MARKED, dur, 0, false, false, true),
                    owner, instance.getSkill(), 0);
            TensuraMobEffect.addEffect(target, new MobEffectInstance(
                    NightmareMobEffects.NIHILISTIC_VISION, dur, 0, false, false, true),
                    owner, instance.getSkill(), 0);
            if (azazelJamming) {
                TensuraMobEffect.addEffect(target, new MobEffectInstance(
                        NightmareMobEffects.TEMPTATION_MAGIC_JAMMING, dur, 0, false, false, true),
                        owner, instance.getSkill(), 0);
            }
            affected++;
        }
        return affected;
    }

    /**
     * Any amplifier of either effect counts, and Mind Control is not checked for its owner.
     */
    private static boolean hasCharmOrFear(net.minecraft.world.entity.LivingEntity target) {
        return target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))
                || target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
    }

    /**
     * One-shot charm attempt using the Charm config thresholds.
     * Returns true if the target does not allow mind control and received fallback fear
     * instead (Temptation World then skips its Demon Lord fear).
     */
    private static boolean applyCharmToTarget(ManasSkillInstance instance, LivingEntity owner,
            LivingEntity target, int mode) {
        // This is the only path that returns true; every other exit, including a successful tame
        // or neutral mark, returns false so the caller still applies its own fear.
        if (applyMindControlTagFallback(instance, owner, target, mode)) {
            return true;
        }
        if (!io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill
                .canMindControl(target, owner.level(), true, false)) {
            return false;
        }
        // A rampaging target cannot be charmed, and no fallback Fear is given for this case.
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE))) {
            return false;
        }
        UUID uuid = owner.getUUID();
        IntrinsicSkillConfig.Charm charm = CHARM;
        double ep = EnergyHelper.getMaxEP(owner);
        double targetEp = EnergyHelper.getMaxEP(target);
        // Resistance lowers both thresholds by the same absolute EP amount: with owner EP 10000
        // and resistedMultiplier r, both limits shrink by 10000 * r.
        double resisted = SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                ? ep * charm.resistedMultiplier : 0.0;
        var existence = TensuraStorages.getExistenceFrom(target);
        // The full-charm test is checked first, so the neutral branch only takes targets above the
        // full-charm limit and at or below the neutral limit; above both, nothing happens and no
        // cost is checked.
        if (targetEp <= ep * charm.fullMultiplier - resisted) {
            // Permanent ownership is respected: no temporary tame is layered on top.
            if (com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper
                    .hasPermanentOwner(target, uuid)) {
                return false;
            }
            // The energy check is done per branch, so only targets that will actually be charmed
            // or neutralised are checked against magiculeCost plus their EP.
            if (EnergyHelper.isOutOfEnergy(owner, 0.0, charm.magiculeCost + targetEp)) {
                return false;
            }
            int duration = instance.isMastered(owner) ? charm.controlDurationMastered : charm.controlDuration;
            // A duration of -1 is passed as a non-temporary tame and skips the Mind Control
            // effect, while the temporary owner is still set below.
            if (!io.github.manasmods.tensura.event.TensuraEntityEvents.FORCE_TAME_EVENT.invoker()
                    .tame(target, owner, duration != -1).isFalse()) {
                if (duration != -1) {
                    MobEffectInstance mindControl = new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), duration, 0,
                            false, false, false);
                    // If the effect is refused, the method returns before setting the temporary
                    // owner, though the tame event has already run.
                    if (!TensuraMobEffect.addEffect(target, mindControl, owner, instance.getSkill(), mode)) {
                        return false;
                    }
                }
                existence.setTemporaryOwner(uuid);
                if (target instanceof net.minecraft.world.entity.Mob mob) {
                    io.github.manasmods.tensura.util.SubordinateHelper.removeTarget(mob);
                }
                if (target instanceof io.github.manasmods.tensura.entity.template.subclass.ISubordinate sub
                        && owner instanceof net.minecraft.world.entity.player.Player p) {
                    sub.tame(p);
                }
                existence.markDirty();
            }
        } else if (targetEp <= ep * charm.neutralMultiplier - resisted) {
            if (EnergyHelper.isOutOfEnergy(owner, 0.0, charm.magiculeCost + targetEp)) {
                return false;
            }
            // A target already neutral to this owner is left alone, so repeated pulses don't
            // re-clear its attack target or mark storage dirty again.
            if (!existence.isTargetNeutral(uuid)) {
                existence.addNeutralTarget(uuid);
                if (target instanceof net.minecraft.world.entity.Mob mob) {
                    io.github.manasmods.tensura.util.SubordinateHelper.removeTarget(mob);
                }
                existence.markDirty();
            }
        }
        return false;
    }

    /**
     * Mind-controls the target if it carries Fear at or above the given amplifier.
     * Returns true if the target was charmed or received fallback fear.
     */
    public static boolean forceCharmIfFearAtLeast(ManasSkillInstance instance, LivingEntity owner,
            LivingEntity target, int minimumFearAmplifier) {
        // Null and dead targets are rejected first, so the Fear lookup below never runs on them.
        if (target == null || !target.isAlive()) {
            return false;
        }
        MobEffectInstance fear = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        // Amplifiers start at 0, so minimumFearAmplifier 3 requires Fear IV or higher.
        if (fear == null || fear.getAmplifier() < minimumFearAmplifier) {
            return false;
        }
        if (applyMindControlTagFallback(instance, owner, target, 0)) {
            return true;
        }
        // Unlike applyCharmToTarget there is no EP threshold, energy cost, rampage check,
        // permanent-owner check or tame event here; Fear level alone decides.
        if (!io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill
                .canMindControl(target, owner.level(), true, false)) {
            return false;
        }
        UUID ownerId = owner.getUUID();
        int duration = instance.isMastered(owner) ? CHARM.controlDurationMastered : CHARM.controlDuration;
        // A configured -1 (no time limit) is replaced by 1200 ticks, 60 seconds, because this path
        // always uses a timed effect.
        MobEffectInstance mindControl = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                duration == -1 ? 60 * 20 : duration, 0, false, false, false);
        // When the effect is refused, false is returned and no ownership is recorded.
        if (!TensuraMobEffect.addEffect(target, mindControl, owner, instance.getSkill(), 0)) {
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setTemporaryOwner(ownerId);
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            io.github.manasmods.tensura.util.SubordinateHelper.removeTarget(mob);
        }
        if (target instanceof io.github.manasmods.tensura.entity.template.subclass.ISubordinate sub
                && owner instanceof net.minecraft.world.entity.player.Player p) {
            sub.tame(p);
        }
        existence.markDirty();
        // True here means a real mind-control grant; the fallback path above also returns true but
        // only adds Fear.
        return true;
    }

    /**
     * Returns false and does nothing when the compat layer allows mind control; otherwise applies
     * fallback Fear and returns true so the caller stops its charm.
     */
    private static boolean applyMindControlTagFallback(ManasSkillInstance instance, LivingEntity owner,
            LivingEntity target, int mode) {
        if (TensuraGameplayCompat.allowsMindControl(target)) {
            return false;
        }
        applyFallbackFear(instance, owner, target, mode);
        return true;
    }

    /**
     * Merges with any Fear already present so the target's Fear is never shortened or weakened.
     */
    private static void applyFallbackFear(ManasSkillInstance instance, LivingEntity owner,
            LivingEntity target, int mode) {
        MobEffectInstance existingFear = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        int duration = NO_MIND_CONTROL_FEAR_DURATION;
        int amplifier = NO_MIND_CONTROL_FEAR_AMPLIFIER;
        if (existingFear != null) {
            // Example: an existing Fear with amplifier 3 and 50 ticks left becomes 200 ticks at
            // amplifier 3; a fresh target gets 200 ticks at amplifier 1.
            duration = Math.max(duration, existingFear.getDuration());
            amplifier = Math.max(amplifier, existingFear.getAmplifier());
        }
        MobEffectInstance fear = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                duration, amplifier, false, false, false);
        // The result of addEffect is ignored, so callers report fallback Fear even if the effect
        // was refused.
        TensuraMobEffect.addEffect(target, fear, owner, instance.getSkill(), mode);
    }

    // ---- Demon Lord's Aura-style fear ----

    private static final double HAKI_MIN_EP_RATIO = 2.0;
    /**
     * Demon Lord fear needs owner EP over twice the target's; each further unit of ratio adds half
     * a Fear level, truncated.
     */
    private static final double HAKI_EP_DIFF_MULT = 0.5;
    /**
     * Ticks: both Fear durations are 10 seconds.
     */
    private static final int HAKI_FEAR_DURATION = 200;
    private static final int NO_MIND_CONTROL_FEAR_DURATION = 200;
    private static final int NO_MIND_CONTROL_FEAR_AMPLIFIER = 1;
    /**
     * The charm config is read once, when the class is initialised, and shared by
     * applyCharmToTarget and forceCharmIfFearAtLeast.
     */
    private static final IntrinsicSkillConfig.Charm CHARM =
            ConfigRegistry.getConfig(IntrinsicSkillConfig.class).Charm;

    private static void applyDemonLordStyleFear(LivingEntity owner, ManasSkillInstance instance, LivingEntity target,
            double ownerEp) {
        // Target EP is floored at 1 so the ratio below never divides by zero.
        double targetEp = Math.max(1.0, EnergyHelper.getMaxEP(target));
        double difference = ownerEp / targetEp;
        // A ratio of exactly 2.0 gives no fear.
        if (difference <= HAKI_MIN_EP_RATIO) {
            return;
        }
        // Worked case: owner 10000 and target 1000 give ratio 10, so (int)(0.5 * 8) = 4. A ratio
        // of 2.5 truncates to 0, still a level-one Fear.
        int fearLevel = (int) (HAKI_EP_DIFF_MULT * (difference - HAKI_MIN_EP_RATIO));
        // The level is capped at the Tensura Fear config maximum.
        fearLevel = Math.min(fearLevel, TensuraMobEffect.CONFIG.maxFear);
        if (fearLevel < 0) {
            return;
        }
        // Unlike the fallback Fear this one is ambient and shows an icon.
        MobEffectInstance fear = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                HAKI_FEAR_DURATION, fearLevel, true, false, true);
        TensuraMobEffect.addEffect(target, fear, owner, instance.getSkill(), 0);
    }

    // ---- Punitive Domination ----

    /** Scan/Glow: mark targets within 24 blocks; color by relation. */
    public static void punitiveDominationScan(net.minecraft.world.entity.LivingEntity owner,
            boolean revealHp) {
        // Holds only entities that got a colour; uncoloured entities are left out of the packet.
        java.util.Map<java.util.UUID, Integer> colors =
                new java.util.HashMap<>();
        // Scan and execute both use the owner's hitbox grown by 24 on each axis, so execute can
        // reach every entity the scan could colour.
        AABB box = owner.getBoundingBox().inflate(24.0);
        for (net.minecraft.world.entity.LivingEntity t : owner.level().getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, box, net.minecraft.world.entity.LivingEntity::isAlive)) {
            if (t == owner) {
                continue;
            }
            // Mind-controlled by the owner (blue), feared (red), ally (green).
            int color = -1;
            // The checks are ordered, so an entity that is both mind-controlled and feared shows
            // blue, and feared allies show red.
            if (isMindControlledBy(owner, t)) {
                color = 0x4080FF;
            } else if (hasFear(t)) {
                color = 0xFF4040;
            } else if (isPunitiveAlly(owner, t)) {
                color = 0x55FF55;
            }
            // The glow lasts 200 ticks, 10 seconds.
            if (color != -1) {
                // The glow is set server-side, as an effect that ends by itself after ten seconds;
                // the per-owner colour goes only to the owner through the packet below.
                t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false), owner);
                colors.put(t.getUUID(), color);
            }
            // HP is reported for every living entity in range, coloured or not, one chat line
            // each.
            if (revealHp && owner instanceof net.minecraft.world.entity.player.Player p) {
                // Max health is floored at 1 to avoid division by zero: 15 of 20 health gives 75%
                // HP.
                float pct = t.getHealth() / Math.max(1.0f, t.getMaxHealth()) * 100.0f;
                p.sendSystemMessage(Component.literal(
                        t.getDisplayName().getString() + ": " + (int) pct + "% HP"));
            }
        }
        // Send the glow colors to the owner's client
        if (owner instanceof ServerPlayer sp) {
            // The colour map is built server-side and sent only to this owner, so other players
            // don't get these colours.
            PunitiveDominationGlowPacket pkt = new PunitiveDominationGlowPacket(colors);
            NightmareNetwork.sendTo(pkt, sp);
        }
    }

    /**
     * The trigger pass on mind-controlled or heavily feared non-allies at or below 60% of the
     * owner's EP: a lethal soul-scatter hit, or half their spiritual health without it.
     */
    public static void punitiveDominationExecute(ManasSkillInstance instance,
            net.minecraft.world.entity.LivingEntity owner, boolean spiritualResistBypassHalf) {
        AABB box = owner.getBoundingBox().inflate(24.0);
        // Owner EP is read once and used for every target's 60% test.
        double ownerEp = EnergyHelper.getMaxEP(owner);
        TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL);
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> fear =
                TensuraMobEffects.getReference(TensuraMobEffects.FEAR);
        // One soul-scatter source, credited to the owner, is shared by every hit in this pass.
        DamageSource src = LegacyTensuraDamageSources.soulScatter(owner);
        for (net.minecraft.world.entity.LivingEntity t : owner.level().getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, box, net.minecraft.world.entity.LivingEntity::isAlive)) {
            // isPunitiveAlly is false for any mind-controlled or feared entity, so this skip never
            // removes a target that could qualify below.
            if (t == owner || isPunitiveAlly(owner, t)) {
                continue;
            }
            // Mind control counts only when this owner is the temporary owner, while Fear from any
            // source counts.
            boolean mind = isMindControlledBy(owner, t);
            net.minecraft.world.effect.MobEffectInstance f = t.getEffect(fear);
            // Only targets mind-controlled by the owner or with Fear IV or higher are punished.
            boolean fear4 = f != null && f.getAmplifier() >= 3;
            if (!mind && !fear4) {
                continue;
            }
            // Qualifying targets above 60% of owner EP are left untouched: with owner EP 10000 the
            // limit is 6000.
            if (EnergyHelper.getMaxEP(t) <= ownerEp * 0.6) {
                // Without nullification, the hit is twenty times max health, so a 20-health target
                // takes 400 damage.
                if (canInstantPunitive(t, owner)) {
                    // Lethal soul-scatter hit at twenty times max health.
                    t.hurt(src, t.getMaxHealth() * 20.0f);
                    continue;
                }
                // With nullification the hit uses spiritual health instead: 40 spiritual health
                // gives 20 damage, or 10 when the flag is set and the target has spiritual attack
                // resistance.
                float shp = (float) TensuraStorages.getExistenceFrom(t).getSpiritualHealth();
                float dmg = shp * (spiritualResistBypassHalf && hasSpiritualResist(t) ? 0.25f : 0.5f);
                // Targets with no spiritual health left are not hurt at all.
                if (dmg > 0.0f) {
                    t.hurt(src, dmg);
                }
            }
        }
        // Clear the client-side glow with an empty color map.
        if (owner instanceof ServerPlayer sp) {
            // The empty map clears the glow colours sent by the scan on the owner's client.
            PunitiveDominationGlowPacket clear = new PunitiveDominationGlowPacket(
                    java.util.Map.of());
            NightmareNetwork.sendTo(clear, sp);
        }
    }

    // Allies count only when they are neither mind-controlled by the owner nor feared.
    private static boolean isPunitiveAlly(net.minecraft.world.entity.LivingEntity owner,
            net.minecraft.world.entity.LivingEntity target) {
        // Control or Fear removes ally status, so these entities are coloured and punished like
        // enemies.
        if (isMindControlledBy(owner, target)) {
            return false;
        }
        if (hasFear(target)) {
            return false;
        }
        // Only the subordinate ally check is used here; unlike isAlly, it does not count team
        // allies between players or the owner itself.
        return io.github.manasmods.tensura.util.SubordinateHelper.isAlly(owner, target);
    }

    /** True only for an effect-driven grant from this exact owner. */
    private static boolean isMindControlledBy(net.minecraft.world.entity.LivingEntity owner,
            net.minecraft.world.entity.LivingEntity target) {
        // The effect and the stored temporary owner must both be present; a stale owner UUID
        // without the effect doesn't count.
        if (!target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) {
            return false;
        }
        return java.util.Objects.equals(
                TensuraStorages.getExistenceFrom(target).getTemporaryOwner(), owner.getUUID());
    }

    private static boolean hasFear(net.minecraft.world.entity.LivingEntity target) {
        return target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
    }

    // Spiritual attack nullification blocks the instant soul-scatter hit.
    private static boolean canInstantPunitive(net.minecraft.world.entity.LivingEntity target,
            net.minecraft.world.entity.LivingEntity owner) {
        // Only nullification matters here; plain resistance still allows the lethal hit and only
        // affects the fallback damage in execute.
        if (io.github.manasmods.tensura.ability.SkillUtils.hasSkill(target,
                io.github.manasmods.tensura.registry.skill.ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            return false;
        }
        return true;
    }

    /** True if the entity has learned an ULTIMATE-type skill. */
    public static boolean targetHasUltimate(net.minecraft.world.entity.LivingEntity entity) {
        // Only skills that are Tensura Skill instances can match; other ManasSkill types are never
        // counted.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .anyMatch(si -> {
                    ManasSkill skill = si.getSkill();
                    return skill instanceof io.github.manasmods.tensura.ability.skill.Skill s
                            && s.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE;
                });
    }
}
