// Stand-in for Vampirism's MinionEntity: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.entity.minion;

public class MinionEntity<T extends de.teamlapen.vampirism.entity.minion.management.MinionData> extends net.minecraft.world.entity.PathfinderMob {
    public MinionEntity(net.minecraft.world.entity.EntityType<? extends MinionEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
}
