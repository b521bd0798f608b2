// Stand-in for Tensura's ISubordinate: a mob that follows its owner's orders (behaviour kept in its persistent data).
package io.github.manasmods.tensura.entity.template.subclass;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public interface ISubordinate {
    int BEHAVIOUR_NEUTRAL = 0, BEHAVIOUR_WANDER = 1, BEHAVIOUR_FOLLOW = 2, BEHAVIOUR_STAY = 3, BEHAVIOUR_AGGRESSIVE = 4, BEHAVIOUR_PROTECT = 5, BEHAVIOUR_PASSIVE = 6;

    private Entity self() { return (Entity) this; }
    default int getBehaviour() { return self().getPersistentData().getInt("TensuraBehaviour"); }
    default void setBehaviour(int behaviour) { self().getPersistentData().putInt("TensuraBehaviour", behaviour); }
    default boolean isWandering() { return getBehaviour() == BEHAVIOUR_WANDER; }
    default BlockPos getWanderPos() {
        return self().getPersistentData().contains("TensuraWanderPos") ? BlockPos.of(self().getPersistentData().getLong("TensuraWanderPos")) : self().blockPosition();
    }
    default void resetOwner(@Nullable UUID owner) {}
    default void tame(Player player) { if (this instanceof TamableAnimal t) t.tame(player); }
    default boolean isTame() { return this instanceof TamableAnimal t && t.isTame(); }
    default boolean isOrderedToSit() { return this instanceof TamableAnimal t ? t.isOrderedToSit() : getBehaviour() == BEHAVIOUR_STAY; }
}
