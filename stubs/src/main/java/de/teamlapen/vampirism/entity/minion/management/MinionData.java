// Stand-in for Vampirism's MinionData: a minion's stored name and stats, kept by the lord's controller.
package de.teamlapen.vampirism.entity.minion.management;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class MinionData {
    private String name;
    private final boolean increasedStats;
    private CompoundTag entityCaps = new CompoundTag();

    public MinionData(String name, boolean increasedStats) { this.name = name; this.increasedStats = increasedStats; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Component getFormattedName() { return Component.literal(name); }
    public boolean hasIncreasedStats() { return increasedStats; }
    public void updateEntityCaps(CompoundTag caps) { this.entityCaps = caps.copy(); }
}
