// Stand-in for Minecraft's Villager: the vanilla villager.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager implements VillagerDataHolder {
    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
    @Override public VillagerData getVillagerData() { return villagerData; }
    @Override public void setVillagerData(VillagerData d) { villagerData = d; }
    /**
     * Empty in this stub; Minecraft adds its profession's trades for its level.
     */
    @Override protected void updateTrades() {}
}
