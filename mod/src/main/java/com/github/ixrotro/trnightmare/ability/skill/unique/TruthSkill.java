package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.TruthConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * <b>Truth</b> — the wielder asks a targeted entity a yes-or-no question. A player answers in chat:
 * yes binds them to a duel, no to a refusal, and silence counts as a refusal. A non-player target is
 * bound to a duel at once. Breaking the oath (fleeing a duel, or striking the holder after refusing)
 * petrifies the oath-breaker.
 *
 * <p>While toggled on, the skill holds open a domain around the wielder; anyone inside it whose
 * preset changes is petrified in place.
 *
 * <p>Acquisition can be restricted to the Ten-Commandment race via the Truth config.
 */
public class TruthSkill extends Skill {

    /** mode 0 = question: call out a question — yes calls a duel, a refusal that strikes the holder is judged. */
    public static final int MODE_QUESTION = 0;

    /**
     * Registered as a unique skill.
     */
    public TruthSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/truth.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return TruthConfig.get().epAcquirement;
    }

    /**
     * Sealed behind the <b>Ten-Commandment</b> race while {@code tenCommandmentOnly} is set in the
     * Truth config.
     */
    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        // A player who already has the skill cannot acquire it again.
        if (SkillAPI.getSkillsFrom(player).getSkill(this).isPresent()) return false;
        // The race gate applies only while tenCommandmentOnly is set; otherwise the base
        // requirement decides.
        if (TruthConfig.get().tenCommandmentOnly && !isTenCommandment(player)) return false;
        return super.checkAcquiringRequirement(player, newEP);
    }

    private static boolean isTenCommandment(LivingEntity entity) {
        // An entity with no race is not Ten-Commandment.
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(r -> r.getRace() == NeoNightmareRaces.TEN_COMMANDMENT.get()).orElse(false);
    }

    // ── Modes ────────────────────────────────────────────────────────────────

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Only one mode, so mode is always MODE_QUESTION.
        return 1; // a single "ask the question" binding
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "truth.question";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode.truth.question");
    }

    // ── Cost — flat, per question ────────────────────────────────────────────

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A flat cost that ignores entity and mode.
        return TruthConfig.get().questionCost;
    }

    // ── Toggle (the standing domain) ─────────────────────────────────────────

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed at any non-negative mastery.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Re-adds the holder every tick; adding to a set is idempotent, so this restores the
        // domain after the tick handler prunes it.
        if (instance.isToggled()) TruthHelper.openDomain(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Manifest the domain the moment the skill is readied.
        TruthHelper.openDomain(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        TruthHelper.closeDomain(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        TruthHelper.closeDomain(entity);
    }

    // ── Cast ─────────────────────────────────────────────────────────────────

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Questions and bonds are server state only.
        if (entity.level().isClientSide()) return;
        // Cooldown and energy are checked before targeting, so a blocked press costs nothing.
        if (instance.onCoolDown(MODE_QUESTION) || EnergyHelper.isOutOfEnergy(entity, instance, MODE_QUESTION)) return;
        // Without a valid target no cooldown or mastery is applied.
        if (!TruthHelper.ask(entity)) return;
        instance.setCoolDown(TruthConfig.get().questionCooldown, MODE_QUESTION);
        instance.addMasteryPoint(entity);
        // Marks the instance as changed after the cooldown and mastery updates.
        instance.markDirty();
    }
}
