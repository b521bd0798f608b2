// Stand-in for SmartBrainLib's BrainUtils: reads and writes an entity's brain memories.
package net.tslat.smartbrainlib.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public final class BrainUtils {
    private BrainUtils() {}

    public static <T> void setMemory(LivingEntity entity, MemoryModuleType<T> memory, T value) { entity.getBrain().setMemory(memory, value); }
    public static void clearMemory(LivingEntity entity, MemoryModuleType<?> memory) { entity.getBrain().eraseMemory(memory); }
    public static <T> T getMemory(LivingEntity entity, MemoryModuleType<T> memory) { return entity.getBrain().getMemory(memory).orElse(null); }

    /** The attack target: the brain's memory, else the mob's own target. */
    public static LivingEntity getTargetOfEntity(LivingEntity entity) {
        LivingEntity target = getMemory(entity, MemoryModuleType.ATTACK_TARGET);
        return target == null && entity instanceof Mob mob ? mob.getTarget() : target;
    }

    /** Sets (or, with null, clears) the attack target in the brain and on the mob. */
    public static void setTargetOfEntity(LivingEntity entity, LivingEntity target) {
        if (target == null) clearMemory(entity, MemoryModuleType.ATTACK_TARGET);
        else setMemory(entity, MemoryModuleType.ATTACK_TARGET, target);
        if (entity instanceof Mob mob) mob.setTarget(target);
    }
}
