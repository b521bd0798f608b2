package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Heavenly Halberd — a hold-charged spear. Holding draws a lightning
 * magic circle and a building beacon tone; on release the spear is thrown.
 * A Dragon Slayer Kit striker (mastered + Force scaled).
 */
public class HeavenlyHalberdMagic extends ChantedLightningDragonMagic {
    public HeavenlyHalberdMagic() {
        super("lightning_dragon_heavenly_halberd");
    }

    private static NightmareLightningDragonMagicConfig.HeavenlyHalberd cfg() {
        return config().HeavenlyHalberd;
    }

    /**
     * The cast time comes from config. When it is above zero, holding draws the circle and tone
     * until it is reached.
     */
    public int getDefaultCastTime() { return cfg().castTicks; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The striker is built at release, so Force scaling reflects the caster's state at throw
        // time. The cooldown is set only on this path.
        LightningDragonMagic.throwSpear(level, striker(instance, entity, mode));
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
