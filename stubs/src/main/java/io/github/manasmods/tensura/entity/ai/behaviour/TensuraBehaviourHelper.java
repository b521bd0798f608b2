// Stand-in for Tensura's TensuraBehaviourHelper: brain tasks shared by Tensura's mobs.
package io.github.manasmods.tensura.entity.ai.behaviour;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.entity.EffectConfig;
import io.github.manasmods.tensura.entity.ai.behaviour.path.SetRandomFlyAndWalkTarget;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.util.SubordinateHelper;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public final class TensuraBehaviourHelper {
    public static final EffectConfig CONFIG = ConfigRegistry.getConfig(EffectConfig.class);

    private TensuraBehaviourHelper() {}

    /** Walks a wandering subordinate around its wander position. */
    public static <E extends PathfinderMob> ExtendedBehaviour<E> getMoveToWanderPos() {
        return new SetRandomFlyAndWalkTarget<E>().startCondition(e -> e instanceof ISubordinate s && s.isWandering());
    }

    /** Animals that are not allies of the hunter (nor tamed by anyone). */
    public static Predicate<LivingEntity> getAnimalPreyPredicate(LivingEntity hunter) {
        return target -> target instanceof Animal && !SubordinateHelper.isAlly(hunter, target) && SubordinateHelper.getSubordinateOwnerUUID(target) == null;
    }

    /** Targets the nearest prey matching the predicate within follow range. */
    public static <E extends PathfinderMob> ExtendedBehaviour<E> getPreyTargeting(E hunter, Predicate<LivingEntity> prey) {
        return new ExtendedBehaviour<E>() {
            @Override protected boolean checkExtraStartConditions(E entity) { return entity.getTarget() == null; }
            @Override protected void start(E entity) {
                entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(16), prey.and(t -> !(t instanceof Player)))
                        .stream().min(java.util.Comparator.comparingDouble(entity::distanceToSqr)).ifPresent(entity::setTarget);
            }
        };
    }
}
