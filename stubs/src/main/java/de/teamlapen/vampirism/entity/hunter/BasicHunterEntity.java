// Stand-in for Vampirism's BasicHunterEntity: the members this mod calls, plain state.
package de.teamlapen.vampirism.entity.hunter;

public class BasicHunterEntity extends net.minecraft.world.entity.PathfinderMob {
    public BasicHunterEntity(net.minecraft.world.entity.EntityType<? extends BasicHunterEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
    private int entityLevel;

    public int getEntityLevel() { return entityLevel; }
    public void setEntityLevel(int level) { this.entityLevel = level; }
}
