// Stand-in for Tensura's BarrierEntity: a barrier around a point, owned by its caster.
package io.github.manasmods.tensura.entity.magic.barrier;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class BarrierEntity extends TensuraProjectile {
    public BarrierEntity(EntityType<? extends BarrierEntity> type, Level level) { super(type, level); }

    public static <T extends BarrierEntity> @Nullable T spawnLastingBarrier(EntityType<T> type, float damage, float radius, float height, int life, float range, Vec3 pos,
                                                                            LivingEntity owner, ManasSkillInstance instance, int mode,
                                                                            Pair<Double, Double> cost, Pair<Double, Double> heldCost, int castTime) {
        T barrier = type.create(owner.level());
        if (barrier == null) return null;
        barrier.setOwner(owner);
        barrier.setSkill(instance);
        barrier.setMode(mode);
        barrier.setDamage(damage);
        barrier.setSize(radius);
        barrier.setHeight(height);
        barrier.setLife(life);
        barrier.setRange(range);
        barrier.setApCost(cost.getFirst());
        barrier.setMpCost(cost.getSecond());
        barrier.setPos(pos.x, pos.y, pos.z);
        owner.level().addFreshEntity(barrier);
        return barrier;
    }
}
