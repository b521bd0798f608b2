// Stand-in for Vampirism's AdvancedVampireEntity: the members this mod calls, plain state.
package de.teamlapen.vampirism.entity.vampire;

public class AdvancedVampireEntity extends VampireBaseEntity {
    public AdvancedVampireEntity(net.minecraft.world.entity.EntityType<? extends AdvancedVampireEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
}
