// Stand-in for Vampirism's VampireBaronEntity: the members this mod calls, plain state.
package de.teamlapen.vampirism.entity.vampire;

public class VampireBaronEntity extends VampireBaseEntity {
    public VampireBaronEntity(net.minecraft.world.entity.EntityType<? extends VampireBaronEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
}
