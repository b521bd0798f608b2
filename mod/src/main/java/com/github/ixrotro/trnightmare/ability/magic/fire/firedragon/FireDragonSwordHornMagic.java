/*
 * Defines a zero-cast-time fire dragon magic. When cast, it starts the horn strike through
 * FireDragonMagic with a striker built for this skill, caster and mode, then puts that mode on
 * cooldown. Cost and cooldown both come from the SwordHorn config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fire Dragon's Sword Horn. Starts the fire dragon's horn strike on release.
 * Not chanted.
 */
public class FireDragonSwordHornMagic extends ChantedFireDragonMagic {

    public FireDragonSwordHornMagic() {
        super("fire_dragon_sword_horn");
    }

    /**
     * Reads the config section anew on each call, so tuning changes apply from the next cast.
     */
    private static NightmareFireDragonMagicConfig.SwordHorn cfg() {
        return config().SwordHorn;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    protected double baseCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        FireDragonMagic.startHorn(level, striker(instance, caster, mode));
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
