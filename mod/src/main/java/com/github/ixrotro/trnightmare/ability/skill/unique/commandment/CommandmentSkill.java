/*
 * Shared base for unique skills with a single mode that are toggled on and off. Subclasses supply
 * the acquisition cost, an acquisition gate and the actions that open and close a domain around
 * the user. Toggling on opens the domain, and so does every tick while toggled. Toggling off or
 * forgetting the skill closes it. The icon path, mode id and translation key are all built from
 * the id and mode strings.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Shared base for the commandment skills: a single-mode, toggled unique skill that keeps its
 * domain open while toggled and closes it when toggled off or forgotten.
 */
public abstract class CommandmentSkill extends Skill {

    public static final int MODE_ACTIVE = 0;
    private final String id;
    private final String mode;

    /**
     * For example, id "faith" gives the icon textures/ability/skill/unique/faith.png.
     */
    protected CommandmentSkill(String id, String mode) {
        super(Skill.SkillType.UNIQUE);
        this.id = id;
        this.mode = mode;
    }

    protected abstract double acquireCost();

    /** {@code true} when only a Ten Commandment holder may acquire this skill. */
    protected abstract boolean tenCommandmentOnly();

    protected abstract void openDomain(LivingEntity self);

    protected abstract void closeDomain(LivingEntity self);

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/" + this.id + ".png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return acquireCost();
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        // A holder can't acquire the skill again. This check runs before the Ten Commandment gate
        // and the parent's magicule check.
        if (SkillAPI.getSkillsFrom(player).getSkill(this).isPresent()) return false;
        if (tenCommandmentOnly() && !CommandmentCommon.isTenCommandment(player)) return false;
        return super.checkAcquiringRequirement(player, newEP);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // There is only one mode, so the mode argument is ignored below.
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return this.id + "." + this.mode;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode." + this.id + "." + this.mode);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed at any mastery of zero or above.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) return;
        // This runs every tick, so openDomain must be safe to call repeatedly.
        openDomain(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        openDomain(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        closeDomain(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting the skill while it is toggled would otherwise leave the domain open, since
        // onToggleOff may not run.
        closeDomain(entity);
    }
}
