// Stand-in for Tensura's UndeadHumanoidEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.human.undead;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class UndeadHumanoidEntity extends io.github.manasmods.tensura.entity.template.TensuraHumanoidEntity {
    public UndeadHumanoidEntity(EntityType<? extends UndeadHumanoidEntity> type, Level level) { super(type, level); }
}
