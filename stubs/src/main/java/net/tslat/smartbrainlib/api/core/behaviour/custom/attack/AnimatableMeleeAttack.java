// Stand-in for SmartBrainLib's AnimatableMeleeAttack: hits the attack target once it is in reach, after a delay.
package net.tslat.smartbrainlib.api.core.behaviour.custom.attack;

import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.util.BrainUtils;

public class AnimatableMeleeAttack<E extends LivingEntity> extends ExtendedBehaviour<E> {
    protected final int delayTicks;
    protected LivingEntity target;

    public AnimatableMeleeAttack(int delayTicks) {
        this.delayTicks = delayTicks;
        runFor(e -> delayTicks + 1);
    }

    @Override protected boolean checkExtraStartConditions(E entity) {
        target = BrainUtils.getTargetOfEntity(entity);
        // Reach in this stub is a sum of bounding-box widths, while SmartBrainLib uses the mob's
        // melee-range check and also needs line of sight.
        return target != null && target.isAlive() && entity.distanceTo(target) <= entity.getBbWidth() * 2 + target.getBbWidth();
    }

    @Override protected void start(E entity) { if (delayTicks <= 0) entity.doHurtTarget(target); }

    @Override protected void stop(E entity) {
        if (delayTicks > 0 && target != null && target.isAlive()) entity.doHurtTarget(target);
        target = null;
    }
}
