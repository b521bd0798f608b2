/*
 * Opens a steel thorn field at the point the caster aims at within the configured range. Its
 * lasting effect is handed to SteelMagic.startField with a steel damage source, and the spell then
 * broadcasts the field's visuals and impact sounds and sets its cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Thorn Field — starts a steel thorn field at the aimed point for a configured number of seconds. */
public class SteelThornFieldMagic extends ChantedSteelMagic {
    public SteelThornFieldMagic() {
        super("steel_thorn_field");
    }

    private static NightmareSteelMagicConfig.SteelThornField cfg() {
        return config().SteelThornField;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareSteelMagicConfig.SteelThornField cfg = cfg();
        Vec3 center = SteelMagic.aimPoint(level, entity, cfg.aimRange);
        // Seconds become ticks with at least one second kept, so 8 seconds gives 160 ticks and 0
        // gives 20.
        int duration = Math.max(1, cfg.durationSeconds) * 20;
        SteelMagic.startField(level, entity, steelSource(instance, entity, mode), center, duration);
        // This is effect type 6 with no target id. Start and end are both the centre, and the
        // radius goes in the float slot where the spike volley sends its lodge time.
        SteelMagic.fx(level, center, new SteelMagicFxPacket(6, entity.getId(), -1, center, center, duration,
                (float) cfg.radius, entity.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.POINTED_DRIPSTONE_LAND,
                SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.2F, 0.5F);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
