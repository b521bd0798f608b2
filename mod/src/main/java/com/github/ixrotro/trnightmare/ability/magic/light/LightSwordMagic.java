/*
 * Chanted light magic that summons a sword of light, allowing only one sword per caster at a time.
 * Cast time and cost come from the LightSword config. The refusal hook blocks the chant while a
 * sword exists, and the cast hands skill, key and a random seed to the shared sword routine.
 */
package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Light Sword: chant it to summon a sword of light; refused while one is already active. */
public class LightSwordMagic extends ChantedLuminMagic {
    public LightSwordMagic() {
        super("light_sword");
    }

    private static NightmareLuminMagicConfig.LightSword cfg() {
        return config().LightSword;
    }

    public int getDefaultCastTime() {
        // A negative configured tick count is clamped to zero.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int keyNumber) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.6F;
    }

    @Override
    protected @Nullable String refusal(ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        // Checked at the start of the hold, where the key is shown as a red failure message, and
        // again at release, where a refusal just cancels without a message.
        return LuminMagic.hasSword(entity) ? "trnightmare.magic.light_sword.active" : null;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        // No cooldown is set here, unlike the other chanted modes; the sword routine receives the
        // skill and key, so anything further is left to it.
        LuminMagic.startSword(level, entity, skill, keyNumber, entity.getRandom().nextLong());
    }
}
