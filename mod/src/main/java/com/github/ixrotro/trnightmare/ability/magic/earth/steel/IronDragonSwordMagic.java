/*
 * Implements a chanted weapon-damage buff. canStart blocks a new chant while
 * SteelMagic.swordMultiplier reports one is active. cast picks the mastered or normal multiplier
 * and starts the shared sword timer, with its duration converted from seconds to ticks. It then
 * plays sounds. No cooldown is set here, so the running buff is what prevents recasting.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * IRON DRAGON SWORD — chants into a weapon-damage buff via the shared {@link SteelMagic#startSword} timer;
 * the multiplier is higher once mastered.
 */
public class IronDragonSwordMagic extends ChantedSteelMagic {

    public IronDragonSwordMagic() { super("iron_dragon_sword"); }

    private static NightmareSteelMagicConfig.IronDragonSword cfg() { return config().IronDragonSword; }

    public int getDefaultCastTime() { return cfg().castTicks; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int cost) { return cfg().magiculeCost; }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int cost) {
        if (SteelMagic.swordMultiplier(entity) != null) return false; // already empowered — wait it out
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int cost) {
        NightmareSteelMagicConfig.IronDragonSword cfg = cfg();
        double mult = instance.isMastered(entity) ? cfg.masteredDamageMultiplier : cfg.damageMultiplier;
        // The duration is clamped to at least one second, then multiplied by 20 ticks: a config of
        // 0 gives 20 ticks, and 15 gives 300.
        SteelMagic.startSword(entity, instance, cost, Math.max(1, cfg.durationSeconds) * 20, mult);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 1.0f, 1.4f);
    }
}
