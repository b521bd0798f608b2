package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalData;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalLoss;
import com.github.ixrotro.trnightmare.config.ability.skill.ReprisalConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The unique skill Reprisal.
 *
 * <p>Config-driven (see {@link ReprisalConfig}), with three manual modes:
 * <ul>
 *   <li><b>Against All Odds</b> — pressing unleashes the skill's retaliation; pressing while
 *       sneaking lists the rivals held.</li>
 *   <li><b>Analyze Loss</b> — pressing runs the analysis, with a different action while
 *       sneaking.</li>
 *   <li><b>Magnum Opus</b> — a held stance, ended on release.</li>
 * </ul>
 *
 * <p>Once mastered, the holder cannot be given Fear.
 */
public class ReprisalSkill extends Skill implements EveryTickSkill {
    public static final int MODE_ODDS = 0;
    public static final int MODE_ANALYZE = 1;
    public static final int MODE_OPUS = 2;

    public ReprisalSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/reprisal.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ReprisalConfig.get().magiculeAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // At least 1 even when the config holds 0 or a negative value.
        return Math.max(1, ReprisalConfig.get().maxMastery);
    }

    /** Against All Odds, Analyze Loss and Magnum Opus. */
    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must match the MODE_ constants and the modulus used in nextMode.
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the result in 0..2 when stepping back from 0: floorMod(-1, 3) is 2.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 3);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ODDS -> "reprisal.against_all_odds";
            case MODE_ANALYZE -> "reprisal.analyze_loss";
            case MODE_OPUS -> "reprisal.magnum_opus";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode is free of magicules.
        return 0;
    }

    /** Toggleable whenever mastery is not negative. */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Negative mastery disables toggling here and makes the tick, damage and death hooks below
        // return early.
        return instance.getMastery() >= 0;
    }

    /**
     * Against All Odds and Analyze Loss ignore the cooldown; Magnum Opus does not.
     */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Magnum Opus alone is bound by the cooldown.
        return mode == MODE_ODDS || mode == MODE_ANALYZE;
    }


    /** The hold window for unleashing Magnum Opus. */
    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // Clamped to at least one tick so a zero or negative config still yields a hold window.
        return Math.max(1, ReprisalConfig.get().opusWindowTicks);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /** Grants Footwork on learning, unless the skill is only temporary. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Footwork is granted only server-side, and not for a temporary copy or one with negative
        // mastery.
        if (!entity.level().isClientSide() && instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            ReprisalCombat.grantFootwork(entity);
        }
    }

    /** Forwards to {@link #tickEveryTick} for non-player entities. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are left out here; for other entities this is the only route into tickEveryTick.
        if (!(entity instanceof Player)) this.tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        ReprisalCombat.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            // Clears odds state and ends any running stance so neither outlives the skill; the
            // stance ends with false here, unlike the true passed on release.
            ReprisalCombat.clearOdds(instance, entity);
            ReprisalCombat.endStance(instance, entity, false);
        }
    }

    // --- Deeds --------------------------------------------------------------

    /** Against All Odds lists rivals while sneaking and strikes otherwise; Analyze Loss is passed the sneak state. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode == MODE_ODDS) {
            if (entity.isShiftKeyDown()) {
                ReprisalCombat.listRivals(instance, entity);
            } else {
                ReprisalCombat.againstAllOdds(this, instance, entity);
            }
        } else if (mode == MODE_ANALYZE) {
            ReprisalLoss.press(instance, entity, entity.isShiftKeyDown());
        }
        // Opus discharges on release, not press.
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int pressTick, int mode) {
        // Returning false for the press modes keeps them out of the hold path.
        if (mode != MODE_OPUS) return false; // let Odds and Analyze one-shot normally
        // The client reports the hold as ongoing; only the server runs the stance logic.
        if (entity.level().isClientSide()) return true;
        return ReprisalCombat.holdStance(instance, entity, pressTick);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int pressTick, int keyNumber, int mode) {
        if (mode == MODE_OPUS && !entity.level().isClientSide()) {
            ReprisalCombat.endStance(instance, entity, true);
        }
        // Odds and Analyze are one-shot; their release intentionally does nothing.
    }

    // --- Hooks --------------------------------------------------------------

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // On the client or with negative mastery, returns true without running any combat logic.
        if (entity.level().isClientSide() || instance.getMastery() < 0) return true;
        return ReprisalCombat.beingDamaged(this, instance, entity, source, amount);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide() && instance.getMastery() >= 0) {
            ReprisalCombat.teacher(instance, entity, source, amount);
        }
        return true;
    }

    /** Once the skill is mastered, its holder cannot be given Fear. */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity applier, Changeable<MobEffectInstance> effectInstance) {
        var effect = effectInstance.get();
        // Null is checked first. Fear is rejected only once the instance is mastered with
        // non-negative mastery; other effects, and Fear before mastery, pass through.
        if (effect != null && instance.getMastery() >= 0 && instance.isMastered(entity)
                && effect.getEffect().value() == TensuraMobEffects.FEAR.get()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return true;
        // Defeat is recorded before tenacity is checked, so it runs even when tenacity holds.
        ReprisalCombat.defeat(this, instance, entity, source);
        // Returns false exactly when tenacity reports true.
        return !ReprisalCombat.tenacity(instance, entity, source);
    }

    // --- Helpers ------------------------------------------------------------

    /** Pushes a feedback line onto the action bar, if the recipient is a player. */
    public static void message(LivingEntity entity, Component text) {
        // Non-player entities get no message.
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }

    /** Total marks stored for this skill instance. */
    public static int totalMarks(ManasSkillInstance instance) {
        return ReprisalData.totalMarks(instance);
    }
}
