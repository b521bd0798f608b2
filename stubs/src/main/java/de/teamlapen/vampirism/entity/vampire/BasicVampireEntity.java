// Stand-in for Vampirism's BasicVampireEntity: the members this mod calls, plain state.
package de.teamlapen.vampirism.entity.vampire;

public class BasicVampireEntity extends VampireBaseEntity {
    public BasicVampireEntity(net.minecraft.world.entity.EntityType<? extends BasicVampireEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
}
