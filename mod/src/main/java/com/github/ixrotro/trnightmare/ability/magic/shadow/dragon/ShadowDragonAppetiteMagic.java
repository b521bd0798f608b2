/*
 * Adds a toggle that announces when it is switched on or off through SlayerAppetite. While active,
 * it feeds magicule through ShadowDragonMagic.appetite. Players are fed once every 20 ticks from
 * tickEveryTick, with one second's worth each time. Other server-side entities are fed five
 * seconds' worth on each onTick call, and players are excluded from that path so they are not fed
 * twice.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.ability.magic.SlayerAppetite;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shadow Dragon Appetite (toggle): while active, feeds magicule through
 * {@link ShadowDragonMagic#appetite}.
 */
public class ShadowDragonAppetiteMagic extends AbstractShadowDragonMagic
        implements EveryTickSkill, SlayerAppetite {

    public ShadowDragonAppetiteMagic() {
        super("shadow_dragon_appetite");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The announce calls run on both sides, because neither toggle hook checks isClientSide.
        SlayerAppetite.announce(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        SlayerAppetite.announce(instance, entity, false);
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    /** Server tick loop, charge every 20 ticks. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) return;
        // Feeds only on the server, and only on ticks that are a multiple of 20.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) return;
        ShadowDragonMagic.appetite(entity, 1.0);
    }

    /** Non-player entities: five seconds' worth per call. */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || entity instanceof ServerPlayer) return;
        // Players are excluded from this path because they are already fed by tickEveryTick.
        ShadowDragonMagic.appetite(entity, 5.0);
    }
}
