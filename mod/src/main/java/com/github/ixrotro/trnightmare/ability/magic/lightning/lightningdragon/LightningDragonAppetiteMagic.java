package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/**
 * Lightning Dragon's Appetite — a passive marker. It carries no magicule
 * cost, cast time, or effect of its own.
 */
public class LightningDragonAppetiteMagic extends AbstractLightningDragonMagic {
    public LightningDragonAppetiteMagic() {
        super("lightning_dragon_appetite");
    }

    /**
     * Zero cast time and zero cost keep this a pure marker. It extends the base frame, not the
     * chanted one.
     */
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0d;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Keep the held cast a no-op so it never fires or charges.
        return false;
    }
}
