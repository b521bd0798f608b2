package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lightning Dragon Jaw — a bite on the entity the caster is looking at,
 * within the configured reach. A Dragon Slayer Kit striker.
 */
public class LightningDragonJawMagic extends ChantedLightningDragonMagic {
    public LightningDragonJawMagic() {
        super("lightning_dragon_jaw");
    }

    private static NightmareLightningDragonMagicConfig.Jaw cfg() {
        return config().Jaw;
    }

    // On release with no target: fail cue and no cost.
    public int getDefaultCastTime() { return 0; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }
    @Override protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // This runs both when the hold starts, where it blocks the hold, and at release, where it
        // plays the fail cue.
        return DragonSlayerKit.lookTarget(entity, cfg().reach) != null;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The target is looked up again at cast time. If it is null, the bite, swing and cooldown
        // are all skipped.
        LivingEntity target = DragonSlayerKit.lookTarget(entity, cfg().reach);
        if (target == null) return;
        LightningDragonMagic.jaw(level, striker(instance, entity, mode), target);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
