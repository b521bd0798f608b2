// Stand-in for Tensura's PlayerLikeEntity: a humanoid mob shaped and equipped like a player.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PlayerLikeEntity extends TensuraHumanoidEntity {
    public PlayerLikeEntity(EntityType<? extends PlayerLikeEntity> type, Level level) { super(type, level); }

    @Override protected int getChestSlots() { return 36; }
}
