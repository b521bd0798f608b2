// Stand-in for Minecraft's MemoryModuleType: the key of one kind of brain memory.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>("home");
    private final String name;
    public MemoryModuleType(String name) { this.name = name; }
    /**
     * Gives the bare name, while Minecraft's gives the namespaced registry id.
     */
    @Override public String toString() { return name; }
}
