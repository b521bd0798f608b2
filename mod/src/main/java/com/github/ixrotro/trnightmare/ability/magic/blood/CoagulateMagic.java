/*
 * Puts a blood shell on the caster and lets it be dropped early. cast starts the shell through
 * BloodTechnique, adds a particle burst and two sounds, then starts the configured cooldown.
 * onRepress returns whatever BloodTechnique.releaseShell reports. Costs and timings come from the
 * Coagulate config section, with no cast time.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public class CoagulateMagic extends ChantedBloodTechniqueMagic {
    public CoagulateMagic() {
        super("coagulate");
    }

    private static NightmareBloodTechniqueConfig.Coagulate cfg() {
        return config().Coagulate;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float healthCost() {
        return cfg().healthCost;
    }

    @Override
    protected boolean onRepress(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        return BloodTechnique.releaseShell(entity);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The duration is in ticks: durationSeconds is clamped to at least 1 and multiplied by 20,
        // so 0 gives 20 ticks and 5 gives 100.
        BloodTechnique.startShell(level, entity, bloodSource(instance, entity, mode), Math.max(1, cfg().durationSeconds) * 20);
        // The burst seed mixes game time with the entity id, so two casters in the same tick get
        // different patterns.
        BloodTechnique.burst(level, BloodTechnique.chest(entity), 1.4F, level.getGameTime() * 3L + entity.getId());
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.HONEY_BLOCK_PLACE, SoundSource.PLAYERS, 1.4F, 0.4F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.PLAYERS, 1.0F, 0.6F);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
