package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Pop Barrage — a full chant loads a barrage; using the skill again while a
 * barrage is loaded pops it instead of chanting.
 */
public class PopBarrageMagic extends ChantedBubbleMagic {
    public PopBarrageMagic() { super("pop_barrage"); }

    private static NightmareBubbleMagicConfig.PopBarrage cfg() { return config().PopBarrage; }

    @Override public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    /**
     * This circle is slightly larger than Bubble Shot's.
     */
    @Override protected float circleSize() { return 1.3F; }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // A barrage is already loaded: skip the chant.
        if (!entity.level().isClientSide() && BubbleMagic.hasBarrage(entity)) return true;
        return super.onHeld(instance, entity, ticksHeld, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int keyNumber, int mode) {
        // A loaded barrage is popped instead of casting a new one.
        if (entity.level() instanceof ServerLevel && BubbleMagic.hasBarrage(entity)) {
            BubbleMagic.popBarrage(entity);
            return;
        }
        // Without a loaded barrage this acts as a normal chanted cast.
        super.onRelease(instance, entity, ticksHeld, keyNumber, mode);
    }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The cast only loads the barrage; the pop happens on a later release.
        BubbleMagic.startBarrage(level, BubbleMagic.hit(this, instance, entity, mode), entity.getRandom().nextLong());
    }
}
