package com.github.ixrotro.trnightmare.ability.magic.blood;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Blood Tithe: has no cast of its own, no cost and no cooldown. */
public class BloodTitheMagic extends AbstractBloodRiteMagic {

    public BloodTitheMagic() {
        super("blood_tithe");
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0D;
    }

    @Override
    protected int cooldownSeconds() {
        return 0;
    }

    /** Takes no held input at all. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false means a hold never starts: no visual, cost or cooldown.
        return false;
    }

    /** Nothing to fire on release. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Never reports a successful cast.
        return false;
    }
}
