// Stand-in for Vampirism's AdvancedHunterEntity: the members this mod calls, plain state.
package de.teamlapen.vampirism.entity.hunter;

public class AdvancedHunterEntity extends net.minecraft.world.entity.PathfinderMob {
    public AdvancedHunterEntity(net.minecraft.world.entity.EntityType<? extends AdvancedHunterEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
    private int entityLevel;

    public int getEntityLevel() { return entityLevel; }
    public void setEntityLevel(int level) { this.entityLevel = level; }
}
