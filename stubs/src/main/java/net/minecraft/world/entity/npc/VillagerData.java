// Stand-in for Minecraft's VillagerData: a villager's type, profession and level.
package net.minecraft.world.entity.npc;

/**
 * Has no XP thresholds per level, unlike Minecraft's VillagerData.
 */
public class VillagerData {
    public static final int MIN_VILLAGER_LEVEL = 1, MAX_VILLAGER_LEVEL = 5;
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;
    public VillagerData(VillagerType type, VillagerProfession profession, int level) { this.type = type; this.profession = profession; this.level = Math.max(1, level); }
    public VillagerType getType() { return type; }
    public VillagerProfession getProfession() { return profession; }
    public int getLevel() { return level; }
    public VillagerData setType(VillagerType t) { return new VillagerData(t, profession, level); }
    public VillagerData setProfession(VillagerProfession p) { return new VillagerData(type, p, level); }
    public VillagerData setLevel(int l) { return new VillagerData(type, profession, l); }
}
