// Stand-in for Vampirism's VampireMinionEntity: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.entity.minion;

public class VampireMinionEntity extends MinionEntity<VampireMinionEntity.VampireMinionData> {
    public VampireMinionEntity(net.minecraft.world.entity.EntityType<? extends VampireMinionEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
}
