/*
 * Blumenblatt spell: after the chant, it finds an aim point within the configured range and starts
 * a weapon storm there through RequipArmory, with mastery-scaled damage and a random seed. It then
 * flashes the caster, plays the netherite equip sound and sets the cooldown. The Blumenblatt
 * config section supplies the cast time, cost, range, damage and cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blumenblatt — conjures a swirling storm of armaments at the aimed point.
 */
public class BlumenblattMagic extends AbstractRequipMagic {

    public BlumenblattMagic() {
        super("blumenblatt");
    }

    private static NightmareRequipMagicConfig.Blumenblatt cfg() {
        return config().Blumenblatt;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.0f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareRequipMagicConfig.Blumenblatt c = cfg();
        Vec3 point = MiscSpellTargets.aimPoint(level, caster, c.aimRange);
        // With base damage 8 and a mastered multiplier of 2, the storm receives 16; unmastered, it
        // receives 8.
        RequipArmory.startStorm(level, caster, magicSource(instance, caster, mode), point,
                scaled(instance, caster, c.damage), caster.getRandom().nextLong());
        RequipArmory.flash(level, caster);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0f, 0.7f);
        // The cooldown is applied last, for the mode that was cast.
        instance.setCoolDown(c.cooldown, mode);
    }
}
