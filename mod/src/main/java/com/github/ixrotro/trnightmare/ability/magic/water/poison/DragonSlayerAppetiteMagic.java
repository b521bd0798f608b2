/*
 * Poison-dragon magic with no effect: it reports zero cast time and zero magicule cost. It extends
 * AbstractPoisonMagic directly, so none of the chant-and-release casting from ChantedPoisonMagic
 * applies.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/**
 * Reserved poison-dragon slot: no cast time, no cost, and holding it does nothing.
 */
public class DragonSlayerAppetiteMagic extends AbstractPoisonMagic {
    public DragonSlayerAppetiteMagic() {
        super("poison_dragon_appetite");
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }
}
