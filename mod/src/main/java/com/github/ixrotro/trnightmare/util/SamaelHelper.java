/*
 * Runs the server-side effects of the Samael skill. It grants the bundled spacetime skills, checks
 * which numbered mode sits in the active slot, and carries out each mode. Nihility is a pool held
 * by NihilityHelper. While a mastered Samael has Nihility Supply slotted, the pool fills from
 * lethal dose gains, from spatial damage and from a passive tick every second; Nihilistic Poison
 * hits drain it. Melee touches go through onTouchMelee, which needs the owner's poison instance
 * before any mode fires. Limit End cores are injected on hit or by a key press, and the press
 * detonates existing cores first. Most tuning numbers come from cfg().
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.battlewill.BattlewillHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.beam.LimitEndEntity;
import com.github.ixrotro.trnightmare.main.ultimates.azathoth.AzathothBarrierHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

public final class SamaelHelper {

    // 0-based mode slot indices.
    public static final int MODE_BLOODY_BITE = 0;
    public static final int MODE_POISON_REFINEMENT = 1;
    public static final int MODE_DEATH_WORLD = 2;
    public static final int MODE_NIHILISTIC_POISON = 3;
    public static final int MODE_NIHILITY_SUPPLY = 4;
    public static final int MODE_MULTIDIMENSIONAL_BARRIER = 5;
    public static final int MODE_LIMIT_END = 6;

    /**
     * 1200 ticks is sixty seconds at the standard 20 ticks per second.
     */
    public static final int DEATH_WORLD_CURSE_TICKS = 1200;

    /**
     * Fixed id of the barrier attribute modifier. The toggle decides on or off only by whether a
     * modifier with this id is present, so the id must stay stable for saved entities to turn off
     * correctly.
     */
    private static final ResourceLocation BARRIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "samael_multidimensional_barrier");

    private SamaelHelper() {
    }

    /**
     * Looks up the Samael section of the registered config on every call rather than storing it,
     * so callers always read the current values.
     */
    public static NightmareUltSkillConfig.Samael cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Samael;
    }

    // ==================================================================
    // Spacetime Package — learned with Samael
    // ==================================================================

    /**
     * Grants the spacetime package that comes with Samael: Spacetime Manipulation (if registered),
     * Spatial Domination, Multilayer Barrier and Spatial Motion. Idempotent.
     */
    public static void grantSpacetimePackage(LivingEntity entity) {
        // Spacetime Manipulation comes from a compat skill and may be absent from the registry.
        ManasSkill manip = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        if (manip != null && SkillAPI.getSkillsFrom(entity).getSkill(manip).isEmpty()) {
            SkillHelper.learnSkill(entity, manip);
        }
        // Each bundled skill goes through learnIfMissing, so calling the package grant again adds
        // nothing already known.
        learnIfMissing(entity, ExtraSkills.SPATIAL_DOMINATION.get());
        learnIfMissing(entity, ExtraSkills.MULTILAYER_BARRIER.get());
        learnIfMissing(entity, ExtraSkills.SPATIAL_MOTION.get());
    }

    /** Idempotent, null-safe learn — avoids re-adding a skill the player already knows. */
    private static void learnIfMissing(LivingEntity entity, ManasSkill skill) {
        if (skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).isEmpty()) {
            SkillHelper.learnSkill(entity, skill);
        }
    }

    // ==================================================================
    // Slot / mode checks
    // ==================================================================

    public static boolean isModeInSlot(Skill skill, LivingEntity owner, ManasSkillInstance instance, int mode) {
        return DeadlyPoisonHelper.isModeInSlot(owner, instance, mode);
    }

    public static boolean isNihilitySupplyInSlot(LivingEntity owner, ManasSkillInstance samael) {
        // Nihility Supply counts only once Samael is mastered. An unmastered instance returns
        // false even if the mode is selected, which gates all three nihility gain paths below.
        return samael.isMastered(owner) && DeadlyPoisonHelper.isModeInSlot(owner, samael, MODE_NIHILITY_SUPPLY);
    }

    /**
     * Entry point for poison skills reporting a dose gain. It drops non-positive gains and owners
     * without Samael, then forwards the gain with the owner's Samael instance.
     */
    public static void onLethalDoseGainedFromPoisonSkill(LivingEntity owner, double gained) {
        if (gained <= 0) return;
        if (!SkillUtils.hasSkill(owner, UltimateSkills.SAMAEL.get())) return;
        SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.SAMAEL.get())
                .ifPresent(s -> onLethalDoseGained(s, owner, gained));
    }

    public static void onLethalDoseGained(ManasSkillInstance samael, LivingEntity owner, double amount) {
        if (!isNihilitySupplyInSlot(owner, samael)) return;
        if (amount <= 0) return;
        // The gain is scaled straight by the config factor. For example, a gain of 10 with a
        // factor of 0.5 adds 5 nihility, and the action bar shows 5.
        double added = amount * cfg().nihilityPerLethalDosePercent;
        // Stops here when the config factor is zero or negative, so the pool never shrinks on this
        // path.
        if (added <= 0) return;
        NihilityHelper.add(owner, added);
        if (owner instanceof Player p) {
            p.displayClientMessage(Component.translatable(
                            "trnightmare.skill.samael.nihility_gained", (int) Math.round(added))
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /**
     * Adds the owner's whole current lethal dose as nihility. Since onEntityTick calls this once
     * per second, a steady dose of 30 yields 30 nihility per second.
     */
    public static void tickNihilitySupplyPassive(ManasSkillInstance samael, LivingEntity owner) {
        if (!isNihilitySupplyInSlot(owner, samael)) return;
        ManasSkillInstance doseInst = DeadlyPoisonHelper.resolvePoisonInstance(owner);
        if (doseInst == null) return;
        double dose = DeadlyPoisonHelper.getLethalDose(doseInst);
        if (dose <= 0) return;
        NihilityHelper.add(owner, dose);
    }

    @SubscribeEvent
    public static void onEntityTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Throttles the passive to every 20th tick of the player's own tick counter, which is once
        // per second.
        if (player.tickCount % 20 != 0) return;
        SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.SAMAEL.get())
                .ifPresent(inst -> tickNihilitySupplyPassive(inst, player));
    }

    public static void onSpatialDamageForNihility(Skill skill, ManasSkillInstance instance,
                                                  LivingEntity owner, DamageSource source, float dealt) {
        if (dealt <= 0) return;
        if (!isNihilitySupplyInSlot(owner, instance)) return;
        if (!BreakerHelper.isSpatialDamage(source)) return;
        double per = cfg().nihilityPerSpatialDamage;
        if (per <= 0) return; // a non-positive setting disables the gain
        // The config value is damage per point of nihility. For example, 50 spatial damage with a
        // setting of 25 gives 2. The guard above keeps this division away from zero.
        double added = dealt / per;
        NihilityHelper.add(owner, added);
        if (owner instanceof Player p && added > 0) {
            p.displayClientMessage(Component.translatable(
                            "trnightmare.skill.samael.nihility_gained", (int) Math.round(added))
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    public static void toggleMultidimensionalBarrier(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (attr == null) return;
        // A barrier already present means this press turns it off.
        if (attr.getModifier(BARRIER) != null) {
            // Turning OFF: drop the shield; no mastery is gained for this.
            attr.removeModifier(BARRIER);
            AzathothBarrierHelper.syncFault(entity);
            return;
        }
        // Turning ON: grant the HP-scaled multilayer shield, larger when mastered.
        boolean mastered = instance.isMastered(entity);
        // The multiplier is chosen once, when the barrier turns on.
        double mult = mastered
                ? cfg().barrierHealthMultiplierMastered
                : cfg().barrierHealthMultiplier;
        // Shield size is max health times the multiplier, for example 40 max health times 2 gives
        // 80. The value is fixed when the barrier turns on, so later max health changes take
        // effect only after toggling off and on.
        attr.addOrReplacePermanentModifier(new AttributeModifier(
                BARRIER, entity.getMaxHealth() * mult, AttributeModifier.Operation.ADD_VALUE));
        AzathothBarrierHelper.syncFault(entity);
        // Mastery is earned only when the barrier is switched on.
        instance.addMasteryPoint(entity);
    }

    // ==================================================================
    // Mode execution
    // ==================================================================

    public static void onTouchMelee(Skill skill, ManasSkillInstance instance,
                                    LivingEntity owner, LivingEntity target, DamageSource source) {
        // Effects apply only on the server side.
        if (owner.level().isClientSide()) return;
        if (!DeadlyPoisonHelper.isMeleeTouch(owner, target, source)) return;
        ManasSkillInstance doseInst = DeadlyPoisonHelper.resolvePoisonInstance(owner);
        // Every mode here, Limit End included, needs a resolved poison instance; without one the
        // touch does nothing.
        if (doseInst == null) return;

        // Each mode is checked separately, so any of the modes found in the slot all apply to the
        // same hit.
        if (isModeInSlot(skill, owner, instance, MODE_BLOODY_BITE)) {
            DeadlyPoisonHelper.tryBloodyBiteOnTouch(instance, doseInst, owner, target);
        }
        if (isModeInSlot(skill, owner, instance, MODE_NIHILISTIC_POISON)) {
            onNihilisticTouch(instance, owner, target);
        }
        // Limit End: while the mastered Samael has the mode slotted, every melee hit injects a core.
        if (instance.isMastered(owner) && isModeInSlot(skill, owner, instance, MODE_LIMIT_END)) {
            injectLimitEnd(instance, owner, target);
        }
    }

    /** Adds Limit End cores on {@code target}, paying the injection cost for each one. */
    public static void injectLimitEnd(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        // Rejects hitting oneself and dead targets before any cost is paid.
        if (target == owner || !target.isAlive()) return;
        // A host whose Limit End has already bloomed takes no further cores.
        LimitEndEntity existing = LimitEndEntity.find(owner.level(), owner, target);
        if (existing != null && existing.isBloomed()) return;

        // The returned core count is shown against limitEndCoresToBloom in the action bar message.
        int cores = LimitEndEntity.inject(owner, instance, MODE_LIMIT_END, target,
                // Each core costs energy; injection stops once the owner runs dry.
                () -> !EnergyHelper.isOutOfEnergy(owner, 0, cfg().limitEndInjectCost));

        // No message is sent when no core was added, for example when the owner was already out of
        // energy.
        if (cores > 0 && owner instanceof Player p) {
            p.displayClientMessage(Component.translatable("trnightmare.skill.samael.limit_end.injected",
                            cores, cfg().limitEndCoresToBloom)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    public static void pressLimitEnd(ManasSkillInstance instance, LivingEntity owner) {
        // Unmastered owners get only a locked notice; neither detonation nor injection runs.
        if (!instance.isMastered(owner)) {
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.samael.limit_end.locked")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // The cooldown is keyed by the Limit End mode index, and it is skipped when the owner may
        // ignore cooldowns.
        if (instance.onCoolDown(MODE_LIMIT_END) && !instance.canIgnoreCoolDown(owner, MODE_LIMIT_END)) return;

        // Detonate every Limit End of this owner within range.
        int detonated = LimitEndEntity.detonateAll(owner, cfg().limitEndDetonateRange);
        if (detonated > 0) {
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.samael.limit_end.detonate")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
            }
            // Returning here means one press never both detonates and injects.
            return;
        }

        // Nothing detonated: inject into the targeted living entity instead.
        LivingEntity target = BattlewillHelper.getTarget(owner, cfg().limitEndInjectRange);
        // With no target in range the press does nothing further.
        if (target != null) injectLimitEnd(instance, owner, target);
    }

    /** Each melee hit drains Samael's nihility, then stacks this owner's lethal dose on the target;
     *  at 100 the dose bursts into spiritual and void damage and is cleared. */
    public static void onNihilisticTouch(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        double maxPool = NihilityHelper.max(owner);
        double drainPct = instance.isMastered(owner)
                ? cfg().nihilisticNihilityDrainMastered
                : cfg().nihilisticNihilityDrain;
        // The drain setting is a percent of the maximum pool, not of the current amount. For
        // example, a 1000 maximum with 5 percent costs 50 per hit.
        double nihCost = maxPool * (drainPct / 100.0);

        // A zero cost skips consumption entirely. A failed consume aborts before the dose stacks,
        // so an empty pool adds nothing to the target.
        if (nihCost > 0 && !NihilityHelper.tryConsume(owner, nihCost)) {
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.samael.nihility_empty")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        DeadlyPoisonHelper.addTargetLethalDose(target, owner.getUUID(), cfg().nihilisticTargetDoseBonus);
        // The dose is stored per owner UUID, so stacks from different owners on one target stay
        // separate.
        double targetDose = DeadlyPoisonHelper.getTargetLethalDose(target, owner.getUUID());
        if (owner instanceof Player p) {
            p.displayClientMessage(Component.translatable("trnightmare.skill.samael.target_dose",
                            (int) Math.round(targetDose))
                    .withStyle(ChatFormatting.DARK_GREEN), true);
        }

        // The burst fires at 100 or above. For example, a dose of 90 plus a bonus of 15 reaches
        // 105 and bursts.
        if (targetDose >= 100.0) {
            float spirit = cfg().nihilisticBurstSpiritual;
            // Void damage scales with the maximum pool, not the amount left. For example, 1000
            // times 0.2 gives 200.
            double voidDmg = maxPool * cfg().nihilisticBurstNihilityFraction;
            // The damage source is marked to bypass anti-skill before the spiritual hit uses it.
            DamageSource src = VoidDamageHelper.markAntiSkillBypass(
                    DeadlyPoisonHelper.damageSource(instance, owner, MODE_NIHILISTIC_POISON));
            TensuraDamageHelper.directSpiritualHurt(target, owner, src, spirit);
            VoidDamageHelper.dealVoidDamage(target, owner, voidDmg);
            // Removing this persistent-data key resets the owner's stack on the target, so the
            // next burst must build up to 100 again.
            target.getPersistentData().remove("trnightmare_lethal_dose_from_" + owner.getUUID());
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.samael.nihilistic_burst")
                        .withStyle(ChatFormatting.DARK_RED), true);
            }
        }
    }

    /**
     * Runs the overload void burn only on the server and only for entities holding Samael; the
     * burn itself is in NihilityHelper.
     */
    public static void tickNihilityOverload(LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (!SkillUtils.hasSkill(entity, UltimateSkills.SAMAEL.get())) return;
        NihilityHelper.tickOverloadVoidBurn(entity);
    }

    @Nullable
    public static ManasSkillInstance resolvePoisonInstance(LivingEntity owner) {
        return DeadlyPoisonHelper.resolvePoisonInstance(owner);
    }
}
