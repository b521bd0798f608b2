// Stand-in for Tensura's InvalidateNeutralAttackTarget: a brain task that drops the attack target when it should stop (e.g. it became neutral).
package io.github.manasmods.tensura.entity.ai.behaviour.attack;

import java.util.function.BiPredicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public class InvalidateNeutralAttackTarget<E extends Mob> extends ExtendedBehaviour<E> {
    private BiPredicate<E, LivingEntity> invalidate = (e, t) -> !t.isAlive();

    public InvalidateNeutralAttackTarget<E> invalidateIf(BiPredicate<E, LivingEntity> predicate) { this.invalidate = predicate; return this; }

    @Override protected boolean checkExtraStartConditions(E entity) { return entity.getTarget() != null && invalidate.test(entity, entity.getTarget()); }
    @Override protected void start(E entity) { entity.setTarget(null); }
}
