/*
 * Turns a single release into the lightning-body augment: the chanted parent checks cooldown,
 * casting block, start gate and energy, then cast hands a mastered, Force-scaled striker to
 * LightningDragonMagic.startBody and starts the configured cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lightning Body — a self-augment with no cast time; on release the caster
 * assumes the lightning body. A Dragon Slayer Kit striker.
 */
public class LightningBodyMagic extends ChantedLightningDragonMagic {
    public LightningBodyMagic() {
        super("lightning_body");
    }

    private static NightmareLightningDragonMagicConfig.LightningBody cfg() {
        return config().LightningBody;
    }

    public int getDefaultCastTime() { return 0; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The striker is built at release, so its mastery and Force scaling are those in effect at
        // that moment.
        LightningDragonMagic.startBody(level, striker(instance, entity, mode));
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
