// Stand-in for Vampirism's VampireBaseEntity: the members this mod calls, plain state.
package de.teamlapen.vampirism.entity.vampire;

public class VampireBaseEntity extends net.minecraft.world.entity.PathfinderMob {
    public VampireBaseEntity(net.minecraft.world.entity.EntityType<? extends VampireBaseEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
    private int entityLevel;

    public int getEntityLevel() { return entityLevel; }
    public void setEntityLevel(int level) { this.entityLevel = level; }
}
