// Stand-in for Minecraft's Brain: an entity's memories kept in a map.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();
    public Brain() {}
    public boolean hasMemoryValue(MemoryModuleType<?> t) { return checkMemory(t, MemoryStatus.VALUE_PRESENT); }
    public <U> void eraseMemory(MemoryModuleType<U> t) { if (memories.containsKey(t)) memories.put(t, Optional.empty()); }
    /**
     * Unlike Minecraft, setting an unregistered memory here registers it instead of being ignored.
     */
    public <U> void setMemory(MemoryModuleType<U> t, U value) { memories.put(t, Optional.ofNullable(value)); }
    public <U> void setMemory(MemoryModuleType<U> t, Optional<? extends U> value) { memories.put(t, value); }
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> t) { Optional<?> v = memories.get(t); return v == null ? Optional.empty() : (Optional<U>) v; }
    public boolean checkMemory(MemoryModuleType<?> t, MemoryStatus s) {
        Optional<?> v = memories.get(t);
        return switch (s) { case REGISTERED -> v != null; case VALUE_PRESENT -> v != null && v.isPresent(); case VALUE_ABSENT -> v == null || v.isEmpty(); };
    }
    /**
     * Does nothing, unlike Minecraft, which runs sensors and behaviours.
     */
    public void tick(net.minecraft.server.level.ServerLevel level, E entity) {}

    public static class Provider<E extends LivingEntity> {
        public Provider() {}
    }
}
