package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.battlewill.BattlewillHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.beam.LimitEndEntity;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Shared logic for {@code Samael} (Ultimate): Nihility gain from Lethal Dose
 * and spatial damage, the Nihility Supply passive, Nihilistic Poison and
 * Limit End.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SamaelHelper {

    private SamaelHelper() {}

    /**
     * Mode ids double as slot indices, so they must match the getModeId and getModeName switches
     * in SamaelSkill. Limit End must stay the only locked mode, because nextMode skips a single
     * step.
     */
    public static final int MODE_BLOODY_BITE = 0;
    public static final int MODE_POISON_REFINEMENT = 1;
    public static final int MODE_DEATH_WORLD = 2;
    public static final int MODE_NIHILISTIC_POISON = 3;
    public static final int MODE_NIHILITY_SUPPLY = 4;
    public static final int MODE_LIMIT_END = 5;

    /** Duration (ticks) of the Death World curse. */
    public static final int DEATH_WORLD_CURSE_TICKS = 1_200;

    /**
     * The config is read on every call, so a reloaded value takes effect on the next use without
     * caching here.
     */
    public static NightmareUltSkillConfig.Samael cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Samael;
    }


    // ─── Package grant ──────────────────────────────────────────────────

    /** Grants the spacetime skill package (Spacetime Manipulation, Spatial
     * Domination, Multilayer Barrier, Spatial Motion). Skills already learned
     * are skipped. */
    public static void grantSpacetimePackage(LivingEntity entity) {
        // Spacetime Manipulation is looked up by id and may be absent.
        ManasSkill manip = SkillAPI.getSkillRegistry()
                .get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        // A null result means no skill is registered under that id, and the grant simply skips it.
        // An already learned copy is left untouched.
        if (manip != null && SkillAPI.getSkillsFrom(entity).getSkill(manip).isEmpty()) {
            SkillHelper.learnSkill(entity, manip);
        }
        learnIfMissing(entity, ExtraSkills.SPATIAL_DOMINATION.get());
        learnIfMissing(entity, ExtraSkills.MULTILAYER_BARRIER.get());
        learnIfMissing(entity, ExtraSkills.SPATIAL_MOTION.get());
    }

    /**
     * Null or already learned skills are skipped, so calling the package grant twice adds nothing.
     */
    private static void learnIfMissing(LivingEntity entity, ManasSkill skill) {
        if (skill == null) return;
        if (SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent()) return;
        SkillHelper.learnSkill(entity, skill);
    }

    /** Whether the given mode of this instance is currently set in one of the
     * owner's slots. */
    public static boolean isModeInSlot(
            Skill skill, LivingEntity owner, ManasSkillInstance instance, int mode) {
        return DeadlyPoisonHelper.isModeInSlot(owner, instance, mode);
    }

    /** Nihility Supply counts only when it is in a slot AND Samael itself is
     * mastered. */
    public static boolean isNihilitySupplyInSlot(LivingEntity owner, ManasSkillInstance samael) {
        // Mastery is checked first; an unmastered Samael never counts Nihility Supply, even if
        // that mode sits in a slot.
        return samael.isMastered(owner)
                && DeadlyPoisonHelper.isModeInSlot(owner, samael, MODE_NIHILITY_SUPPLY);
    }


    // ─── Lethal Dose hook ───────────────────────────────────────────────

    /** Entry point for Lethal Dose gains from a poison skill. Does nothing
     * unless the owner has Samael learned. */
    public static void onLethalDoseGainedFromPoisonSkill(
            LivingEntity owner, double gained) {
        // Zero or negative gains stop here, before any skill lookup.
        if (gained <= 0) return;
        if (!SkillUtils.hasSkill(owner, UltimateSkills.SAMAEL.get())) return;
        SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.SAMAEL.get())
                .ifPresent(s -> onLethalDoseGained(s, owner, gained));
    }

    /** When Samael has Nihility Supply in a slot, converts a configured
     * fraction of the Lethal Dose gain into Nihility. */
    public static void onLethalDoseGained(
            ManasSkillInstance samael, LivingEntity owner, double amount) {
        if (!isNihilitySupplyInSlot(owner, samael)) return;
        if (amount <= 0.0) return;
        // The setting is used as a plain multiplier. With 0.25, a gain of 40 Lethal Dose adds 10
        // Nihility.
        double added = amount * cfg().nihilityPerLethalDosePercent;
        // A zero or negative setting turns the conversion off.
        if (added <= 0) return;
        NihilityHelper.add(owner, added);
        if (owner instanceof Player p) {
            // The message shows the rounded amount, so a gain of 2.5 reads as 3.
            p.displayClientMessage(Component.translatable(
                                    "trnightmare.skill.samael.nihility_gained",
                                    (int) Math.round(added))
                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE), true);
        }
    }


    // ─── Nihility Supply passive ────────────────────────────────────────

    /**
     * Called every 20 server ticks from {@link #onEntityTick}. While Samael
     * has Nihility Supply in a slot, adds the owner's current Lethal Dose
     * (from {@link DeadlyPoisonHelper#resolvePoisonInstance}) as Nihility.
     */
    public static void tickNihilitySupplyPassive(
            ManasSkillInstance samael, LivingEntity owner) {
        // The dose is read but not consumed. A dose of 30 adds 30 Nihility on every pass, which is
        // about once a second at 20 ticks per second.
        if (!isNihilitySupplyInSlot(owner, samael)) return;
        ManasSkillInstance doseInst = DeadlyPoisonHelper.resolvePoisonInstance(owner);
        if (doseInst == null) return;
        double dose = DeadlyPoisonHelper.getLethalDose(doseInst);
        if (dose <= 0) return;
        NihilityHelper.add(owner, dose);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Only server players get the passive through this hook; other entities holding Samael are
        // not ticked here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The check uses each player's own tickCount, so players fire on different game ticks,
        // once every 20 of their own ticks.
        if ((player.tickCount % 20) != 0) return;
        SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.SAMAEL.get()).ifPresent(
                inst -> tickNihilitySupplyPassive(inst, player));
    }

    /**
     * Spatial damage dealt while Nihility Supply is active fuels Nihility:
     * adds {@code dealt / nihilityPerSpatialDamage}. Spatial damage is
     * identified by {@link BreakerHelper#isSpatialDamage}.
     */
    public static void onSpatialDamageForNihility(
            Skill skill, ManasSkillInstance instance, LivingEntity owner,
            DamageSource source, float dealt) {
        if (dealt <= 0) return;
        if (!isNihilitySupplyInSlot(owner, instance)) return;
        if (!BreakerHelper.isSpatialDamage(source)) return;
        double per = cfg().nihilityPerSpatialDamage;
        // This guard keeps the division below from dividing by zero or turning the gain negative.
        if (per <= 0) return;
        // Worked example: 50 spatial damage with nihilityPerSpatialDamage at 10 adds 5 Nihility.
        double added = dealt / per;
        NihilityHelper.add(owner, added);
        // Nihility is added before this check, but the message appears only for a positive gain.
        if (owner instanceof Player p && added > 0) {
            p.displayClientMessage(Component.translatable(
                                    "trnightmare.skill.samael.nihility_gained",
                                    (int) Math.round(added))
                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE), true);
        }
    }


    // ─── onTouchEntity dispatch ─────────────────────────────────────────

    /**
     * Fires on owner melee touches (server side, as judged by
     * {@link DeadlyPoisonHelper#isMeleeTouch}). Dispatches to Bloody Bite,
     * Nihilistic Poison and Limit End depending on which modes are in a slot.
     */
    public static void onTouchMelee(
            Skill skill, ManasSkillInstance instance, LivingEntity owner,
            LivingEntity target, DamageSource source) {
        if (owner.level().isClientSide()) return;
        if (!DeadlyPoisonHelper.isMeleeTouch(owner, target, source)) return;
        ManasSkillInstance doseInst = DeadlyPoisonHelper.resolvePoisonInstance(owner);
        // Without a resolved poison instance, no touch mode fires, including Nihilistic Poison and
        // Limit End.
        if (doseInst == null) return;

        // These are independent checks. Every slotted mode fires on the same touch, in this order:
        // Bloody Bite, Nihilistic Poison, then Limit End.
        if (isModeInSlot(skill, owner, instance, MODE_BLOODY_BITE)) {
            DeadlyPoisonHelper.tryBloodyBiteOnTouch(instance, doseInst, owner, target);
        }
        if (isModeInSlot(skill, owner, instance, MODE_NIHILISTIC_POISON)) {
            // Samael's own Nihilistic: drains Nihility, bursts on threshold.
            onNihilisticTouch(instance, owner, target);
        }
        // Limit End injection on touch requires mastery.
        if (instance.isMastered(owner) && isModeInSlot(skill, owner, instance, MODE_LIMIT_END)) {
            injectLimitEnd(instance, owner, target);
        }
    }

    /** Injects Limit End cores into the target unless its Limit End has
     * already bloomed. Injection continues while the owner can pay the
     * configured inject cost. */
    public static void injectLimitEnd(
            ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        // Self-touches and dead targets are ignored.
        if (target == owner || !target.isAlive()) return;
        LimitEndEntity existing = LimitEndEntity.find(owner.level(), owner, target);
        // An existing Limit End that has not bloomed yet can still take more cores; a bloomed one
        // blocks further injection.
        if (existing != null && existing.isBloomed()) return;
        // The supplier is the pay check handed to inject: it reports whether the owner still has
        // energy for limitEndInjectCost.
        int cores = LimitEndEntity.inject(owner, instance, MODE_LIMIT_END, target,
                () -> !EnergyHelper.isOutOfEnergy(owner, 0.0,
                        cfg().limitEndInjectCost));
        // The message shows the returned core count against limitEndCoresToBloom, and only when
        // the count is positive.
        if (cores > 0 && owner instanceof Player pp) {
            pp.displayClientMessage(Component.translatable(
                            "trnightmare.skill.samael.limit_end.injected",
                            cores, cfg().limitEndCoresToBloom)
                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE), true);
        }
    }

    /** Limit End press: detonates every Limit End around the owner first;
     * if none detonated, injects into the targeted mob. Requires mastery. */
    public static void pressLimitEnd(ManasSkillInstance instance, LivingEntity owner) {
        // Mastery is checked before the cooldown, so an unmastered owner always gets the locked
        // message.
        if (!instance.isMastered(owner)) {
            if (owner instanceof Player pp) {
                pp.displayClientMessage(Component.translatable(
                                "trnightmare.skill.samael.limit_end.locked")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
            }
            return;
        }
        if (instance.onCoolDown(MODE_LIMIT_END)
                && !instance.canIgnoreCoolDown(owner, MODE_LIMIT_END)) return;
        // Detonation takes priority. The return below keeps a single press from both detonating
        // and injecting.
        int detonated = LimitEndEntity.detonateAll(owner, cfg().limitEndDetonateRange);
        if (detonated > 0) {
            if (owner instanceof Player pp) {
                pp.displayClientMessage(Component.translatable(
                                "trnightmare.skill.samael.limit_end.detonate")
                        .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE,
                                net.minecraft.ChatFormatting.BOLD), true);
            }
            return;
        }
        LivingEntity target = BattlewillHelper.getTarget(owner, cfg().limitEndInjectRange);
        // With no target in limitEndInjectRange, the press does nothing.
        if (target != null) injectLimitEnd(instance, owner, target);
    }

    /** Samael's Nihilistic Poison: drains a percentage of the owner's max
     * Nihility as the cost, then adds a flat Lethal Dose to the target. Once
     * the target's dose reaches 100, deals spiritual damage plus
     * Nihility-scaled Void damage and resets the target's dose meter. */
    public static void onNihilisticTouch(
            ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        // The max pool, not the current amount, drives both the drain cost and the burst damage.
        double maxPool = NihilityHelper.max(owner);
        double drainPct = instance.isMastered(owner)
                ? cfg().nihilisticNihilityDrainMastered
                : cfg().nihilisticNihilityDrain;
        // Worked example: max pool 1000 and a drain of 5 give a cost of 50 Nihility.
        double nihCost = maxPool * (drainPct / 100.0);
        // A zero cost, from a drain of 0 or an empty max pool, skips payment and still applies the
        // dose.
        if (nihCost > 0) {
            // If payment fails, the touch ends here and no dose is added.
            if (!NihilityHelper.tryConsume(owner, nihCost)) {
                if (owner instanceof Player p) {
                    p.displayClientMessage(Component.translatable(
                                    "trnightmare.skill.samael.nihility_empty")
                            .withStyle(net.minecraft.ChatFormatting.RED), true);
                }
                return;
            }
        }
        DeadlyPoisonHelper.addTargetLethalDose(
                target, owner.getUUID(), cfg().nihilisticTargetDoseBonus);
        // The meter is read back after the add, so the message and the threshold both see the
        // accumulated total.
        double targetDose = DeadlyPoisonHelper.getTargetLethalDose(target, owner.getUUID());
        if (owner instanceof Player p) {
            p.displayClientMessage(Component.translatable(
                            "trnightmare.skill.samael.target_dose", (int) Math.round(targetDose))
                    .withStyle(net.minecraft.ChatFormatting.DARK_GREEN), true);
        }
        // The threshold is fixed at 100. With a bonus of 25 per touch, the fourth touch bursts.
        if (targetDose >= 100.0) {
            float spirit = cfg().nihilisticBurstSpiritual;
            // Worked example: max pool 1000 × fraction 0.1 gives 100 Void damage.
            double voidDmg = maxPool * cfg().nihilisticBurstNihilityFraction;
            DamageSource src = VoidDamageHelper.markAntiSkillBypass(
                    DeadlyPoisonHelper.damageSource(
                            instance, owner, MODE_NIHILISTIC_POISON));
            // Only the spiritual hit uses the marked source. The reset below keys on this owner's
            // UUID, so other owners' meters on the target stay.
            TensuraDamageHelper.directSpiritualHurt(target, owner, src, spirit);
            VoidDamageHelper.dealVoidDamage(target, owner, voidDmg);
            // Reset the per-target dose meter now that the burst has fired.
            target.getPersistentData().remove(
                    "trnightmare_lethal_dose_from_" + owner.getUUID());
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable(
                                "trnightmare.skill.samael.nihilistic_burst")
                        .withStyle(net.minecraft.ChatFormatting.DARK_RED), true);
            }
        }
    }


    // ─── Nihility Overload void-burn tick ──────────────────────────────

    /** Per-tick hook: runs the Nihility Overload void burn for Samael owners
     * on the server. */
    public static void tickNihilityOverload(LivingEntity entity) {
        // Server only, and only for entities that hold Samael.
        if (entity.level().isClientSide()) return;
        if (!SkillUtils.hasSkill(entity, UltimateSkills.SAMAEL.get())) return;
        NihilityHelper.tickOverloadVoidBurn(entity);
    }

    // ─── Helpers ────────────────────────────────────────────────────────

    /** Delegates to {@code DeadlyPoisonHelper.resolvePoisonInstance}. */
    @Nullable
    public static ManasSkillInstance resolvePoisonInstance(LivingEntity owner) {
        return DeadlyPoisonHelper.resolvePoisonInstance(owner);
    }

}
