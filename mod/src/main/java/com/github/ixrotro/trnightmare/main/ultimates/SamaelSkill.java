/*
 * Defines a seven-mode ultimate skill that grants nihility and hands most of its work to helpers:
 * SamaelHelper for config values, the barrier toggle, Limit End, melee touch, nihility from
 * spatial damage and overload ticks; DeadlyPoisonHelper for thought acceleration, poison
 * refinement and weakness detection; and DeathWorldSessionHelper for Death World. The mode index
 * from nextMode is what onPressed, onHeld and onRelease branch on. Acquisition runs through
 * checkAcquiringRequirement, which checks gamerules, config and max magicules before asking
 * UltimateEvolutionHelper to evolve from Deadly Poison. Learning a non-temporary instance also
 * grants the barrier skill and Spacetime Manipulation, and forgetting undoes the nihility, thought
 * acceleration and refinement slow state.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.session.DeathWorldSessionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.main.interfaces.INihilityAbility;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.SamaelHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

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
 * Ultimate evolved from Deadly Poison. It grants nihility, with seven modes where Limit End is
 * locked behind mastery.
 */
public class SamaelSkill extends UltimateSkill
        implements INihilityAbility {
    /**
     * Built once per class and returned unchanged by getSkillIcon.
     */
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ultimate/samael.png");

    public SamaelSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    /**
     * Both values are read from SamaelHelper.cfg() on every call rather than stored in the skill.
     */
    @Override public double getDefaultAcquiringMagiculeCost() { return SamaelHelper.cfg().mpAcquirement; }
    @Override public double grantedMaxNihility() { return SamaelHelper.cfg().maxNihility; }

    @Override
    public int getMaxMastery() {
        // Max mastery comes from the shared ultMasteryConfig.masterySinUlt value, not from the
        // Samael section that DefaultConfig returns.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masterySinUlt;
    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 7; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean clockwise) {
        // Derived from getModes, so last is 6.
        int last = getModes(instance) - 1;
        // Clockwise steps down and counter-clockwise steps up, wrapping at both ends: clockwise
        // from 3 gives 2, clockwise from 0 gives 6, and counter-clockwise from 6 gives 0.
        int next = clockwise
                ? (current == 0 ? last : current - 1)
                : (current == last ? 0 : current + 1);
        // Limit End (mode 6) is skipped until the skill is mastered
        if (next == 6 && !instance.isMastered(entity)) {
            // One extra step is enough: clockwise from 0 lands on 6 and becomes 5, and
            // counter-clockwise from 5 lands on 6 and wraps to 0.
            next = clockwise
                    ? (next == 0 ? last : next - 1)
                    : (next == last ? 0 : next + 1);
        }
        return next;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // These ids follow the same indices that onPressed, onHeld and onRelease branch on, so
        // reordering them means changing those methods too. Any index outside 0 to 6 falls back to
        // the parent class.
        return switch (mode) {
            case 0 -> "samael.bloody_bite";
            case 1 -> "samael.poison_refinement";
            case 2 -> "samael.death_world";
            case 3 -> "samael.nihilistic_poison";
            case 4 -> "samael.nihility_supply";
            case 5 -> "samael.multidimensional_barrier";
            case 6 -> "samael.limit_end";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Each translation key is the mode id from getModeId with "trnightmare.skill.mode." in
        // front, so the two switches must change together.
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.samael.bloody_bite");
            case 1 -> Component.translatable("trnightmare.skill.mode.samael.poison_refinement");
            case 2 -> Component.translatable("trnightmare.skill.mode.samael.death_world");
            case 3 -> Component.translatable("trnightmare.skill.mode.samael.nihilistic_poison");
            case 4 -> Component.translatable("trnightmare.skill.mode.samael.nihility_supply");
            case 5 -> Component.translatable("trnightmare.skill.mode.samael.multidimensional_barrier");
            case 6 -> Component.translatable("trnightmare.skill.mode.samael.limit_end");
            default -> super.getModeName(instance, mode);
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling, and with it thought acceleration, needs non-negative mastery.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Thought acceleration state is kept by DeadlyPoisonHelper, which is also what
        // onForgetSkill queries to decide whether to turn it off.
        DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Nihility is released first. Thought acceleration is switched off only if it is on, while
        // refinement slow is always cleared.
        onNihilitySkillForgotten(entity);
        // Releasing nihility comes before this, and the thought acceleration check guards only the
        // switch-off call. The refinement slow reset below runs in every case.
        if (DeadlyPoisonHelper.isThoughtAccelerationOn(entity)) {
            DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, false);
        }
        DeadlyPoisonHelper.setRefinementSlow(entity, false);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The config flag and the NIGHTMARE_ULTS gamerule must both be on. Once they are, the
        // result is true whatever the mastery.
        if (!SamaelHelper.cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (instance.getMastery() < 0) return true;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double epGain) {
        // Checks run from cheapest to most costly. The automatic evolution gamerule is tested
        // first, then whether the skill is already learned, then config and gamerule, then
        // magicules. The evolution attempt itself runs only when all of these pass.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        List<ManasSkill> list = SkillAPI.getSkillsFrom(entity)
                .getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .toList();
        // The learned skills are compared with this skill object, so an entity that already has it
        // never evolves into it again.
        if (list.contains(this)) return false;
        if (!SamaelHelper.cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        // Max magicules must reach the acquisition cost before evolution is attempted.
        if (EnergyHelper.getMaxMagicule(entity) < SamaelHelper.cfg().mpAcquirement) return false;

        // The result of this call is the acquisition answer. It names the registered Samael skill
        // as the target, Deadly Poison as the unique it evolves from, the DEADLY_POISON_TO_SAMAEL
        // conditions, and a dark green announcement message.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.SAMAEL.get(),
                EvolutionConditions.DEADLY_POISON_TO_SAMAEL,
                Component.translatable("trnightmare.evolution.samael").withStyle(ChatFormatting.DARK_GREEN),
                UniqueSkills.DEADLY_POISON.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary instances do not grant the barrier skill or Spacetime Manipulation.
        if (!instance.isTemporarySkill()) {
            MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
            // A fresh instance is built on each non-temporary learn, and SkillHelper.learnSkill is
            // the call that decides what happens to it.
            TensuraSkillInstance manipulation = new TensuraSkillInstance(ExtraSkills.SPACETIME_MANIPULATION.get());
            SkillHelper.learnSkill(entity, manipulation);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses act only on the server. Modes 0, 3 and 4 have no press action, and Death World
        // needs a ServerPlayer.
        if (entity.level().isClientSide()) return;
        // The pattern match means mode 2 pressed by an entity that is not a ServerPlayer does
        // nothing.
        if (mode == 2 && entity instanceof ServerPlayer player) {
            DeathWorldSessionHelper.castDeathWorld(player, instance);
        } else if (mode == 5) {
            SamaelHelper.toggleMultidimensionalBarrier(instance, entity);
        } else if (mode == 6) {
            SamaelHelper.pressLimitEnd(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        if (mode == 1) {
            // While mode 1 is on cooldown this returns false without refining. Other modes return
            // true with no action.
            if (instance.onCoolDown(mode)) return false;
            // The refinement helper receives the hold length in ticks, and its boolean is returned
            // unchanged as the hold result.
            return DeadlyPoisonHelper.tickPoisonRefinement(instance, entity, ticks);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks, int keyNumber, int mode) {
        // Only mode 1 reacts to release, and the mode index is handed on to the helper. The hold
        // length and key number are not used.
        if (mode == 1) DeadlyPoisonHelper.onPoisonRefinementReleased(instance, entity, mode);
    }

    /**
     * Every touch is passed to SamaelHelper and the method returns true. The damage amount is
     * neither read nor changed here.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        SamaelHelper.onTouchMelee(this, instance, entity, target, source);
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Cursed Poison is the only effect this rejects; every other effect returns true.
        if (effect.get().getEffect().value() == NightmareMobEffects.CURSED_POISON.get()) return false;
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The client side returns true at once, so weakness detection and nihility gain happen
        // only on the server.
        if (entity.level().isClientSide()) return true;
        // Weakness detection runs only when a poison instance resolves. Nihility from spatial
        // damage is applied either way.
        ManasSkillInstance doseInst = DeadlyPoisonHelper.resolvePoisonInstance(entity);
        if (doseInst != null) DeadlyPoisonHelper.onHitDetectWeakness(doseInst, entity, target);
        // The current damage value is read when this line runs and passed on as a plain number.
        // This method does not modify the Changeable.
        SamaelHelper.onSpatialDamageForNihility(this, instance, entity, source, amount.get());
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Overload is ticked only while canTick allows it, which needs non-negative mastery.
        SamaelHelper.tickNihilityOverload(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }
    /**
     * The skill is acquired at mastery 0.
     */
    @Override public int getAcquirementMastery(LivingEntity entity) { return 0; }

    /**
     * Gives the Samael section of NightmareUltSkillConfig, fetched from ConfigRegistry on each
     * call.
     */
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Samael;
    }
}
