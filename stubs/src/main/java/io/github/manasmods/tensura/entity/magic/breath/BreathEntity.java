// Stand-in for Tensura's BreathEntity: a breath attack following its owner's mouth.
package io.github.manasmods.tensura.entity.magic.breath;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class BreathEntity extends TensuraProjectile {
    public BreathEntity(EntityType<? extends BreathEntity> type, Level level) { super(type, level); }

    public static <T extends BreathEntity> @Nullable T spawnBreathEntity(EntityType<T> type, LivingEntity owner, ManasSkillInstance instance, float damage, ManasSkill skill, int mode) {
        T breath = type.create(owner.level());
        if (breath == null) return null;
        breath.setSkill(owner, instance, skill, mode, damage);
        breath.setPos(owner.getX(), owner.getEyeY() - 0.2, owner.getZ());
        breath.setLife(20);
        owner.level().addFreshEntity(breath);
        return breath;
    }
}
