package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.ReposeConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/**
 * Repose — "perfect". A Ten Commandment skill that opens and closes the Repose domain; it is
 * held at no Magicule cost, gains mastery while held, and ends on release or when forgotten.
 */
public class CommandmentReposeSkill extends CommandmentSkill {
    public CommandmentReposeSkill() {
        super("repose", "perfect");
    }

    @Override
    protected double acquireCost() {
        return ReposeConfig.get().epAcquirement;
    }

    @Override
    protected boolean tenCommandmentOnly() {
        return ReposeConfig.get().tenCommandmentOnly;
    }

    @Override
    protected void openDomain(LivingEntity holder) {
        ReposeDomain.openDomain(holder);
    }

    @Override
    protected void closeDomain(LivingEntity holder) {
        ReposeDomain.closeDomain(holder);
    }

    /** Holding repose costs no Magicule. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Runs after the base handling.
        ReposeDomain.end(entity); // forgetting mid-hold ends the repose
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client keeps the hold going but does no domain work.
        if (entity.level().isClientSide()) {
            return true;
        }
        // Called on every held tick with the running tick count.
        ReposeDomain.hold(entity, heldTicks);
        // The heldTicks > 0 test means the first tick earns nothing; points come at 40, 80, 120
        // and so on.
        if (heldTicks > 0 && heldTicks % 40 == 0) { // mastery is earned every 40 held ticks
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
        return true; // the art continues until released
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // No side check here, so end runs on both client and server.
        ReposeDomain.end(entity);
    }
}
