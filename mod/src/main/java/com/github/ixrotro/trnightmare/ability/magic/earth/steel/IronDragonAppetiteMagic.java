/*
 * Iron Dragon's Appetite registers an earth steel entry with its own icon but no cast logic. Its
 * cast time and cost are zero, and onHeld always refuses.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/**
 * <b>Iron Dragon's Appetite</b>.
 */
public class IronDragonAppetiteMagic extends AbstractSteelMagic {
    public IronDragonAppetiteMagic() {
        super("iron_dragon_appetite");
    }

    // Not castable: no cast time, no cost, holding does nothing.
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int ticksHeld, int mode) {
        // Returning false before anything runs means no circle, sound or cost is triggered here.
        return false;
    }
}
