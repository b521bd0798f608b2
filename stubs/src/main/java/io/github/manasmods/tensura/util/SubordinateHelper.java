// Stand-in for Tensura's SubordinateHelper: who owns a subordinate, who is an ally, and the orders a subordinate follows.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

public final class SubordinateHelper {
    private SubordinateHelper() {}

    /** The owner kept in the entity's existence storage: the temporary one first, else the permanent one. */
    public static @Nullable UUID getSubordinateOwnerUUID(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence.getTemporaryOwner() != null ? existence.getTemporaryOwner() : existence.getPermanentOwner();
    }

    public static @Nullable LivingEntity getSubordinateOwner(LivingEntity entity) {
        UUID owner = getSubordinateOwnerUUID(entity);
        if (owner == null) return null;
        if (entity.level() instanceof ServerLevel level) return level.getEntity(owner) instanceof LivingEntity living ? living : null;
        return entity.level().getPlayerByUUID(owner);
    }

    public static boolean isSubordinate(LivingEntity owner, LivingEntity entity) { return owner.getUUID().equals(getSubordinateOwnerUUID(entity)); }

    /** The same entity, owner and subordinate either way, subordinates of one owner, or allied by team. */
    public static boolean isAlly(LivingEntity entity, LivingEntity other) {
        if (entity == other || isSubordinate(entity, other) || isSubordinate(other, entity)) return true;
        UUID a = getSubordinateOwnerUUID(entity), b = getSubordinateOwnerUUID(other);
        return a != null && Objects.equals(a, b) || entity.isAlliedTo(other);
    }

    public static void removeTarget(LivingEntity entity) {
        if (entity instanceof Mob mob) mob.setTarget(null);
        entity.setLastHurtByMob(null);
    }

    /** Makes mobs within {@code radius} that match and target the entity forget it. */
    public static void removeSpecificTargetInRadius(LivingEntity entity, double radius, Predicate<Mob> filter) {
        for (Mob mob : entity.level().getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(radius), m -> m.getTarget() == entity && filter.test(m)))
            removeTarget(mob);
    }

    private static void setBehaviour(Entity entity, int behaviour) {
        if (entity instanceof ISubordinate subordinate) subordinate.setBehaviour(behaviour);
        else entity.getPersistentData().putInt("TensuraBehaviour", behaviour);
    }
    public static void setNeutral(LivingEntity entity) { setBehaviour(entity, ISubordinate.BEHAVIOUR_NEUTRAL); }
    public static void setWander(LivingEntity entity) { setBehaviour(entity, ISubordinate.BEHAVIOUR_WANDER); }
    public static void setFollow(LivingEntity entity) { setBehaviour(entity, ISubordinate.BEHAVIOUR_FOLLOW); }
    public static void setStay(LivingEntity entity) { setBehaviour(entity, ISubordinate.BEHAVIOUR_STAY); }
    public static void setAggressive(LivingEntity entity) { setBehaviour(entity, ISubordinate.BEHAVIOUR_AGGRESSIVE); }
    public static void setProtect(LivingEntity entity) { setBehaviour(entity, ISubordinate.BEHAVIOUR_PROTECT); }
    public static void setPassive(LivingEntity entity) { setBehaviour(entity, ISubordinate.BEHAVIOUR_PASSIVE); }
}
