// Stand-in for Tensura's PlayerLikeModel: the player-shaped model of player-like mobs.
package io.github.manasmods.tensura.client.entity.human;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerLikeModel<T extends LivingEntity> extends PlayerModel<T> {
    public PlayerLikeModel(ModelPart root, boolean slim) { super(root, slim); }
}
