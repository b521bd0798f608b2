package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Sky Dragon (wind-aspectual) ENCHANT — one skill with three modes, cycled forward or
 * back. The chosen mode is applied by {@link SkyDragonMagic#enchant} to the support target
 * picked by {@link SkyDragonMagic#supportTarget}.
 */
public class SkyDragonEnchantMagic extends ChantedSkyDragonMagic
{
    public SkyDragonEnchantMagic()
    {
        super("sky_dragon_enchant");
    }

    private static NightmareSkyDragonMagicConfig.Enchant cfg()
    {
        return config().Enchant;
    }

    /**
     * Three modes, numbered 0 to 2.
     */
    @Override public int getModes(ManasSkillInstance instance) { return 3; }
    @Override public Component getModeName(ManasSkillInstance instance, int mode)
    {
        // floorMod maps any int into 0..2. Example: mode -1 gives the key suffix ".mode.2".
        return Component.translatable("trnightmare.magic.sky_dragon_enchant.mode." + Math.floorMod(mode, 3));
    }
    /** Steps one mode forward (reverse = previous), wrapping around. */
    @Override public int nextMode(LivingEntity caster, ManasSkillInstance instance, int mode, boolean reverse)
    {
        // Examples: mode 0 reversed gives -1, which wraps to 2; mode 2 forward gives 3, which
        // wraps to 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), 3);
    }

    /**
     * A configured cast time, so the chant circle, sounds and visuals play while held.
     */
    public int getDefaultCastTime() { return cfg().castTicks; }
    @Override public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode)
    {
        // Wrapped again so enchant only ever receives 0, 1 or 2.
        SkyDragonMagic.enchant(level, caster, SkyDragonMagic.supportTarget(caster), Math.floorMod(mode, 3));
        caster.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
