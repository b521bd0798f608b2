package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Heaven's Wheel — activates a wheel of blades around the caster. While it spins, casting it
 * again ignores the cooldown and fires a blade volley instead. Castable only while inactive.
 */
public class HeavensWheelMagic extends AbstractRequipMagic {

    public HeavensWheelMagic() {
        super("heavens_wheel");
    }

    private static NightmareRequipMagicConfig.HeavensWheel cfg() {
        return config().HeavensWheel;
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
        return 1.5f;
    }

    /** While the wheel spins, casting it again is free (no cooldown). */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity caster, int mode) {
        // While a wheel exists, the cooldown is bypassed so the recast can reach intercept.
        // Otherwise the parent rule applies.
        if (RequipArmory.hasWheel(caster)) return true;
        return super.canIgnoreCoolDown(instance, caster, mode);
    }

    // Recasting while the wheel spins interrupts the cast and volleys instead.
    @Override
    protected boolean intercept(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // With no wheel this returns false, so the normal activation cast runs.
        if (!RequipArmory.hasWheel(caster)) return false;
        RequipArmory.volley(level, caster);
        return true;
    }

    /** Activation only when the wheel is not already spinning. */
    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity caster, int mode) {
        // Works with intercept: a recast while spinning can only volley, never start a second
        // wheel.
        return !RequipArmory.hasWheel(caster);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareRequipMagicConfig.HeavensWheel c = cfg();
        // Damage, with the mastered bonus, is fixed when the wheel starts. It is not recomputed
        // per volley.
        RequipArmory.startWheel(level, caster, magicSource(instance, caster, mode),
                scaled(instance, caster, c.damage), caster.getRandom().nextLong());
        RequipArmory.flash(level, caster);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0f, 0.8f);
        // The two sounds play at the caster's position and layer.
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 1.6f);
        // The cooldown starts at activation. canIgnoreCoolDown bypasses it only while a wheel is
        // still spinning.
        instance.setCoolDown(c.cooldown, mode);
    }

}
