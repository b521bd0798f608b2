/*
 * Defines an instant lightning-dragon skill with a cast time of 0 that marks whatever living
 * entity DragonSlayerKit.lookTarget finds within the configured range. canStart refuses to begin
 * without such a target. cast then looks again, marks the target through
 * LightningDragonMagic.mark, swings the main hand and starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Raging Bolt — an instant strike that marks the target under the caster's
 * crosshair.
 */
public class RagingBoltMagic extends ChantedLightningDragonMagic {

    public RagingBoltMagic() {
        super("raging_bolt");
    }

    private static NightmareLightningDragonMagicConfig.RagingBolt cfg() { return config().RagingBolt; }

    public int getDefaultCastTime() { return 0; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Needs a target in the crosshair.
        return DragonSlayerKit.lookTarget(entity, cfg().range) != null;
    }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The lookup is repeated rather than carried over from canStart, so the mark lands on
        // whoever is under the crosshair at cast time.
        LivingEntity target = DragonSlayerKit.lookTarget(entity, cfg().range);
        // When nothing is found now, the method leaves before marking, swinging or setting the
        // cooldown, so a missed cast costs no cooldown.
        if (target == null) return;
        LightningDragonMagic.mark(level, striker(instance, entity, mode), target);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
