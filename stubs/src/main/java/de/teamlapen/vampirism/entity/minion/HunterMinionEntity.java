// Stand-in for Vampirism's HunterMinionEntity: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.entity.minion;

public class HunterMinionEntity extends MinionEntity<HunterMinionEntity.HunterMinionData> {
    public HunterMinionEntity(net.minecraft.world.entity.EntityType<? extends HunterMinionEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
}
