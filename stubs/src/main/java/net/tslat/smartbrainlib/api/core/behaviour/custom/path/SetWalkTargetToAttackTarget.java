// Stand-in for SmartBrainLib's SetWalkTargetToAttackTarget: keeps the speed to approach the attack target at.
package net.tslat.smartbrainlib.api.core.behaviour.custom.path;

import java.util.function.BiFunction;
import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.util.BrainUtils;

public class SetWalkTargetToAttackTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {
    private BiFunction<E, LivingEntity, Float> speedMod = (owner, target) -> 1F;

    public SetWalkTargetToAttackTarget<E> speedMod(BiFunction<E, LivingEntity, Float> speedMod) { this.speedMod = speedMod; return this; }

    public float getSpeed(E owner, LivingEntity target) { return speedMod.apply(owner, target); }

    /**
     * This stub writes no walk-target memory, while SmartBrainLib's version sets one toward the
     * attack target at this speed.
     */
    @Override protected boolean checkExtraStartConditions(E entity) { return BrainUtils.getTargetOfEntity(entity) != null; }
}
