// Stand-in for Minecraft's Stats: the statistic types and custom statistics this mod reads.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Stats {
    /**
     * Only these four stat types and eight custom stats are registered here, unlike the game,
     * which registers more of both, so other saved stat ids are skipped on load.
     */
    public static final StatType<net.minecraft.world.item.Item> ITEM_USED = type("used", BuiltInRegistries.ITEM);
    public static final StatType<net.minecraft.world.level.block.Block> BLOCK_MINED = type("mined", BuiltInRegistries.BLOCK);
    public static final StatType<net.minecraft.world.entity.EntityType<?>> ENTITY_KILLED = type("killed", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<ResourceLocation> CUSTOM = type("custom", BuiltInRegistries.CUSTOM_STAT);
    public static final ResourceLocation ANIMALS_BRED = custom("animals_bred");
    public static final ResourceLocation CLEAN_ARMOR = custom("clean_armor");
    public static final ResourceLocation EAT_CAKE_SLICE = custom("eat_cake_slice");
    public static final ResourceLocation MOB_KILLS = custom("mob_kills");
    public static final ResourceLocation PLAYER_KILLS = custom("player_kills");
    public static final ResourceLocation RAID_TRIGGER = custom("raid_trigger");
    public static final ResourceLocation RAID_WIN = custom("raid_win");
    public static final ResourceLocation TRADED_WITH_VILLAGER = custom("traded_with_villager");
    private static <T> StatType<T> type(String id, Registry<T> registry) { return Registry.register(BuiltInRegistries.STAT_TYPE, id, new StatType<>(registry, Component.translatable("stat_type.minecraft." + id))); }
    private static ResourceLocation custom(String id) { ResourceLocation rl = ResourceLocation.withDefaultNamespace(id); Registry.register(BuiltInRegistries.CUSTOM_STAT, rl, rl); CUSTOM.get(rl); return rl; }
}
