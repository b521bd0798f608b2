// Stand-in for Minecraft's ServerLevelAccessor: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
    default void addFreshEntityWithPassengers(Entity entity) { getLevel().addFreshEntity(entity); for (Entity p : entity.getPassengers()) addFreshEntityWithPassengers(p); }
}
