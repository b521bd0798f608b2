// Stand-in for Minecraft's VillagerDataHolder: something that has villager data.
package net.minecraft.world.entity.npc;

public interface VillagerDataHolder {
    VillagerData getVillagerData();
    void setVillagerData(VillagerData data);
    default VillagerType getVariant() { return getVillagerData().getType(); }
}
