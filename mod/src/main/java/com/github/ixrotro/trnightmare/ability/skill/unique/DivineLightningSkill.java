/*
 * Routes a four-mode skill's server-side behaviour to DivineLightningCombat: presses dispatch on
 * the mode constants, the damage hooks forward dealt and taken damage, and ticks run the combat
 * tick. onTick runs that tick only for non-player holders, while tickEveryTick runs it for
 * whatever entity it is called with. onTick, learning and mastering also grant electricity
 * resistance, plus nullification once mastered. Every hook returns early on the client, and modes
 * cycle with wraparound at no up-front magicule cost.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.divinelightning.DivineLightningCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.DivineLightningConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * <b>Divine Lightning</b>, a Unique Skill. The combat itself lives in
 * {@link DivineLightningCombat}; this class dispatches modes, ticks and damage
 * hooks to it and grants electricity resistances.
 *
 * <p><b>Modes</b> (cycled in order):</p>
 * <ol>
 *   <li><b>Harba</b></li>
 *   <li><b>Saiga</b> — Shift+press toggles the lightning sword instead.</li>
 *   <li><b>Barasikh</b> — toggles the scales.</li>
 *   <li><b>Partial Djinn Equip</b> — toggle.</li>
 * </ol>
 */
public class DivineLightningSkill extends Skill implements EveryTickSkill {

    /**
     * These indices must match the cases in getModeId and onPressed and stay below MODES.
     */
    public static final int MODE_HARBA = 0;
    public static final int MODE_SAIGA = 1;
    public static final int MODE_BARASIKH = 2;
    public static final int MODE_EQUIP = 3;
    /**
     * Sets both the reported mode count and the wraparound point in nextMode.
     */
    private static final int MODES = 4;

    public DivineLightningSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/divine_lightning.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return DivineLightningConfig.get().magiculeAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return DivineLightningConfig.get().maxMastery;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps in both directions: reverse from 0 gives 3, and forward from 3 gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    /** Per-mode locale ids. */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_HARBA -> "divine_lightning.bararaq_harba";
            case MODE_SAIGA -> "divine_lightning.bararaq_saiga";
            case MODE_BARASIKH -> "divine_lightning.bararaq_barasikh";
            case MODE_EQUIP -> "divine_lightning.partial_djinn_equip";
            // Out-of-range modes fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    /** No up-front cost; any costs are handled in {@link DivineLightningCombat}. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Always ticks, even with negative mastery; grantResistances does its own mastery check.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Called every server tick, but grant only learns a skill the entity lacks, so once both
        // resistances are held the calls change nothing.
        grantResistances(instance, entity);
        // Players are left out here because their combat tick comes from tickEveryTick.
        if (!(entity instanceof Player)) {
            // Non-player holders run the combat tick here as well.
            DivineLightningCombat.tick(this, instance, entity);
        }
    }

    /** Runs the combat tick every server tick. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            DivineLightningCombat.tick(this, instance, entity);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            // Granting at learn time gives the resistance immediately, without waiting for the
            // first tick.
            grantResistances(instance, entity);
        }
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        if (!entity.level().isClientSide()) {
            // Granting here makes nullification appear as soon as the skill is mastered.
            grantResistances(instance, entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            // Combat state is cleared only on the server, after the parent's forget handling.
            DivineLightningCombat.forget(instance, entity);
        }
    }

    /** <b>Passive.</b> Grants electricity Resistance, and Nullification once
     *  mastered. Temporary instances never gain resistances. */
    private static void grantResistances(ManasSkillInstance instance, LivingEntity entity) {
        // Negative mastery or a temporary instance grants nothing.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) {
            return;
        }
        grant(entity, ResistanceSkills.ELECTRICITY_RESISTANCE.get());
        if (instance.isMastered(entity)) {
            grant(entity, ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        }
    }

    private static void grant(LivingEntity entity, ManasSkill skill) {
        // A null registry entry or a skill already held is skipped, so repeated calls do not learn
        // it twice.
        if (skill != null && !SkillUtils.hasSkill(entity, skill)) {
            SkillHelper.learnSkill(entity, skill);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Modes outside 0 to 3 do nothing.
        switch (mode) {
            case MODE_HARBA -> DivineLightningCombat.harba(this, instance, entity);
            case MODE_SAIGA -> {
                // Shift+press toggles the lightning sword instead of firing.
                if (entity.isShiftKeyDown()) {
                    DivineLightningCombat.toggleSword(instance, entity);
                } else {
                    DivineLightningCombat.saiga(this, instance, entity);
                }
            }
            case MODE_BARASIKH -> DivineLightningCombat.toggleScales(instance, entity);
            case MODE_EQUIP -> DivineLightningCombat.toggleEquip(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!owner.level().isClientSide()) {
            DivineLightningCombat.onDamageEntity(instance, owner, target, source, amount);
        }
        // Returns true whatever the combat handler did to amount.
        return true;
    }

    /** Forwards incoming damage to {@link DivineLightningCombat#onTakenDamage}. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                 DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide()) {
            DivineLightningCombat.onTakenDamage(this, instance, entity, source, amount);
        }
        return true;
    }

    /** Shows an action-bar message to players. */
    public static void message(LivingEntity entity, Component text) {
        // Non-players are ignored; the true flag sends the text to the action bar instead of chat.
        if (entity instanceof Player player) {
            player.displayClientMessage(text, true);
        }
    }
}
