/*
 * Defines the Samael ultimate skill and routes its mode inputs into SamaelHelper and
 * DeadlyPoisonHelper. Pressing casts Death World or Limit End, holding and releasing drive Poison
 * Refinement, and melee touches go to SamaelHelper.onTouchMelee, which handles Bloody Bite,
 * Nihilistic Poison and Limit End injection by slot. Each hit runs weakness detection and may turn
 * spatial damage into Nihility, and each tick runs the Nihility Overload burn. Learning is gated
 * by the Samael config switch and the NIGHTMARE_ULTS gamerule; automatic evolution also needs the
 * AUTOMATIC_EVOLUTION gamerule, enough max magicules and Deadly Poison as the source unique.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.api.INihilityAbility;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.session.DeathWorldSessionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Samael — Nihility (Void) ultimate evolved from Deadly Poison. Six modes:
 * Bloody Bite, Poison Refinement, Death World, Nihilistic Poison, Nihility
 * Supply and Limit End (the last one only once mastered). Mode ids are the
 * {@code MODE_*} constants in {@link SamaelHelper}.
 */
public class SamaelSkill extends UltimateSkill implements INihilityAbility {

    /**
     * Texture returned unchanged by getSkillIcon.
     */
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "textures/ability/skill/ultimate/samael.png");

    public SamaelSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /** Steps to the neighbouring mode, skipping Limit End while Samael is not mastered. */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        // Wraps in both directions over 0..max, then skips Limit End once if Samael is not
        // mastered. With max 5 and unmastered, forward from 4 gives 5, which is Limit End, so it
        // wraps to 0; reverse from 0 gives 5 and steps back to 4. A single skip is enough because
        // only one mode is locked.
        int max = getModes(instance) - 1;
        int next = reverse ? (current == 0 ? max : current - 1) : (current == max ? 0 : current + 1);
        if (next == SamaelHelper.MODE_LIMIT_END && !instance.isMastered(entity)) {
            next = reverse ? (next == 0 ? max : next - 1) : (next == max ? 0 : next + 1);
        }
        return next;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must cover every MODE_* id from 0 to 5; nextMode derives its wrap point from this count.
        return 6;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case SamaelHelper.MODE_BLOODY_BITE -> "samael.bloody_bite";
            case SamaelHelper.MODE_POISON_REFINEMENT -> "samael.poison_refinement";
            case SamaelHelper.MODE_DEATH_WORLD -> "samael.death_world";
            case SamaelHelper.MODE_NIHILISTIC_POISON -> "samael.nihilistic_poison";
            case SamaelHelper.MODE_NIHILITY_SUPPLY -> "samael.nihility_supply";
            case SamaelHelper.MODE_LIMIT_END -> "samael.limit_end";
            // Ids outside 0..5 fall back to the parent class's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case SamaelHelper.MODE_BLOODY_BITE -> Component.translatable("trnightmare.skill.mode.samael.bloody_bite");
            case SamaelHelper.MODE_POISON_REFINEMENT -> Component.translatable("trnightmare.skill.mode.samael.poison_refinement");
            case SamaelHelper.MODE_DEATH_WORLD -> Component.translatable("trnightmare.skill.mode.samael.death_world");
            case SamaelHelper.MODE_NIHILISTIC_POISON -> Component.translatable("trnightmare.skill.mode.samael.nihilistic_poison");
            case SamaelHelper.MODE_NIHILITY_SUPPLY -> Component.translatable("trnightmare.skill.mode.samael.nihility_supply");
            case SamaelHelper.MODE_LIMIT_END -> Component.translatable("trnightmare.skill.mode.samael.limit_end");
            default -> super.getModeName(instance, mode);
        };
    }

    // ─── Toggle ──────────────────────────────────────────────────────────

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Uses the same mastery threshold as canTick.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling only switches Deadly Poison's thought acceleration on or off for this instance;
        // no other state changes.
        DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting releases the Nihility tied to this skill, then turns thought acceleration off
        // only if it is still on. The refinement slow is cleared unconditionally, in case the
        // skill is forgotten while refining.
        onNihilitySkillForgotten(entity);
        // Clear any residual toggle state.
        if (DeadlyPoisonHelper.isThoughtAccelerationOn(entity)) {
            DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, false);
        }
        DeadlyPoisonHelper.setRefinementSlow(entity, false);
    }

    // ─── Acquisition ─────────────────────────────────────────────────────

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The config switch and the gamerule are the only gates: both later branches return true,
        // so mastery does not affect the result.
        if (!SamaelHelper.cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(
                com.github.ixrotro.trnightmare.world.TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (instance.getMastery() < 0) return true;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Gates are checked in order: the AUTOMATIC_EVOLUTION gamerule, Samael not yet learned,
        // the config switch, the NIGHTMARE_ULTS gamerule, and max magicules of at least
        // mpAcquirement. The evolution call runs only when all of them pass.
        if (!entity.level().getGameRules().getBoolean(
                com.github.ixrotro.trnightmare.world.TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Never evolve again if Samael is already learned.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .toList()
                .contains(this)) {
            return false;
        }
        if (!SamaelHelper.cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(
                com.github.ixrotro.trnightmare.world.TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (EnergyHelper.getMaxMagicule(entity) < SamaelHelper.cfg().mpAcquirement) return false;
        // Evolves from Deadly Poison under the DEADLY_POISON_TO_SAMAEL conditions, showing the
        // dark-green evolution message; its result decides acquisition.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.SAMAEL.get(),
                EvolutionConditions.DEADLY_POISON_TO_SAMAEL,
                Component.translatable("trnightmare.evolution.samael")
                        .withStyle(ChatFormatting.DARK_GREEN),
                UniqueSkills.DEADLY_POISON.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies of Samael do not receive the barrier skill or Spacetime Manipulation.
        if (!instance.isTemporarySkill()) {
            MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
            TensuraSkillInstance manipulation = new TensuraSkillInstance(ExtraSkills.SPACETIME_MANIPULATION.get());
            SkillHelper.learnSkill(entity, manipulation);
        }
    }

    @Override
    public void onPressed(
            ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Press actions run only on the server.
        if (entity.level().isClientSide()) return;

        // Death World needs a ServerPlayer, so other entities pressing in this mode do nothing.
        // Pressing in any mode other than Death World or Limit End does nothing here; those
        // effects come from touches, slots or holding instead.
        if (mode == SamaelHelper.MODE_DEATH_WORLD && entity instanceof ServerPlayer player) {
            DeathWorldSessionHelper.castDeathWorld(player, instance);
        } else if (mode == SamaelHelper.MODE_LIMIT_END) {
            SamaelHelper.pressLimitEnd(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == SamaelHelper.MODE_POISON_REFINEMENT) {
            // While Poison Refinement is on cooldown the hold returns false without ticking
            // refinement; other modes always return true.
            if (instance.onCoolDown(mode)) return false;
            return DeadlyPoisonHelper.tickPoisonRefinement(instance, entity, heldTicks);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == SamaelHelper.MODE_POISON_REFINEMENT) {
            // Ends Poison Refinement when the key is let go; releases in other modes do nothing.
            DeadlyPoisonHelper.onPoisonRefinementReleased(instance, entity, mode);
        }
    }

    public boolean onTouchEntity(
            ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        // The helper makes its own server-side and melee checks. Returning true with the amount
        // untouched lets the touch proceed as dealt.
        SamaelHelper.onTouchMelee(this, instance, owner, target, source);
        return true;
    }

    public boolean onEffectAdded(
            ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source,
            Changeable<MobEffectInstance> effect) {
        // The owner is immune to newly applied Cursed Poison.
        if (effect.get().getEffect().value() == NightmareMobEffects.CURSED_POISON.get()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        // Returns early on the client so dose and Nihility changes happen only on the server.
        if (owner.level().isClientSide()) return true;
        ManasSkillInstance doseInst = DeadlyPoisonHelper.resolvePoisonInstance(owner);
        // Weakness detection needs a resolved Lethal Dose instance; when none resolves, only the
        // spatial Nihility step runs.
        if (doseInst != null) DeadlyPoisonHelper.onHitDetectWeakness(doseInst, owner, target);
        // Passes the amount as it stands at this hook; the helper adds Nihility only for spatial
        // damage while Nihility Supply is slotted and Samael is mastered.
        SamaelHelper.onSpatialDamageForNihility(this, instance, owner, source, amount.get());
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The helper itself checks the server side and that Samael is learned before burning.
        SamaelHelper.tickNihilityOverload(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        // Samael starts at mastery 0, which already meets the non-negative threshold used by
        // canTick and canBeToggled.
        return 0;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Uses the same mpAcquirement value that gates automatic evolution.
        return SamaelHelper.cfg().mpAcquirement;
    }

    @Override
    public double grantedMaxNihility() {
        // The Nihility pool size is taken from the Samael config section.
        return SamaelHelper.cfg().maxNihility;
    }

    @Override
    public int getMaxMastery() {
        // Reads masterySinUlt from the shared ultimate mastery config rather than from the Samael
        // section.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masterySinUlt;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the same config section that SamaelHelper.cfg() reads.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Samael;
    }
}
