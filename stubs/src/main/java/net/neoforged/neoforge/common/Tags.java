// Stand-in for NeoForge's Tags: the common ("c" namespace) tag keys this mod reads.
package net.neoforged.neoforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Tags {
    private Tags() {}
    static <T> TagKey<T> tag(ResourceKey<? extends Registry<T>> registry, String path) { return TagKey.create(registry, ResourceLocation.fromNamespaceAndPath("c", path)); }

    public static final class Blocks {
        public static final TagKey<net.minecraft.world.level.block.Block> ORES = tag(Registries.BLOCK, "ores");
        public static final TagKey<net.minecraft.world.level.block.Block> CHESTS = tag(Registries.BLOCK, "chests");
        public static final TagKey<net.minecraft.world.level.block.Block> BARRELS = tag(Registries.BLOCK, "barrels");
        public static final TagKey<net.minecraft.world.level.block.Block> GLASS_PANES = tag(Registries.BLOCK, "glass_panes");
        public static final TagKey<net.minecraft.world.level.block.Block> SANDSTONE_BLOCKS = tag(Registries.BLOCK, "sandstone/blocks");
        public static final TagKey<net.minecraft.world.level.block.Block> GLASS_BLOCKS = tag(Registries.BLOCK, "glass_blocks");
        public static final TagKey<net.minecraft.world.level.block.Block> STORAGE_BLOCKS_IRON = tag(Registries.BLOCK, "storage_blocks/iron");
        public static final TagKey<net.minecraft.world.level.block.Block> SANDS = tag(Registries.BLOCK, "sands");
        public static final TagKey<net.minecraft.world.level.block.Block> ORES_IRON = tag(Registries.BLOCK, "ores/iron");
        public static final TagKey<net.minecraft.world.level.block.Block> ORES_IN_GROUND_STONE = tag(Registries.BLOCK, "ores_in_ground/stone");
        public static final TagKey<net.minecraft.world.level.block.Block> ORES_IN_GROUND_NETHERRACK = tag(Registries.BLOCK, "ores_in_ground/netherrack");
        public static final TagKey<net.minecraft.world.level.block.Block> ORES_IN_GROUND_DEEPSLATE = tag(Registries.BLOCK, "ores_in_ground/deepslate");
        public static final TagKey<net.minecraft.world.level.block.Block> GRAVELS = tag(Registries.BLOCK, "gravels");
    }

    public static final class Items {
        public static final TagKey<net.minecraft.world.item.Item> STONES = tag(Registries.ITEM, "stones");
        public static final TagKey<net.minecraft.world.item.Item> COBBLESTONES = tag(Registries.ITEM, "cobblestones");
        public static final TagKey<net.minecraft.world.item.Item> NUGGETS_IRON = tag(Registries.ITEM, "nuggets/iron");
        public static final TagKey<net.minecraft.world.item.Item> INGOTS_IRON = tag(Registries.ITEM, "ingots/iron");
        public static final TagKey<net.minecraft.world.item.Item> GEMS = tag(Registries.ITEM, "gems");
        public static final TagKey<net.minecraft.world.item.Item> STORAGE_BLOCKS_IRON = tag(Registries.ITEM, "storage_blocks/iron");
        public static final TagKey<net.minecraft.world.item.Item> STORAGE_BLOCKS_GOLD = tag(Registries.ITEM, "storage_blocks/gold");
        public static final TagKey<net.minecraft.world.item.Item> STORAGE_BLOCKS_EMERALD = tag(Registries.ITEM, "storage_blocks/emerald");
        public static final TagKey<net.minecraft.world.item.Item> STORAGE_BLOCKS_DIAMOND = tag(Registries.ITEM, "storage_blocks/diamond");
        public static final TagKey<net.minecraft.world.item.Item> RAW_MATERIALS = tag(Registries.ITEM, "raw_materials");
        public static final TagKey<net.minecraft.world.item.Item> ORES = tag(Registries.ITEM, "ores");
        public static final TagKey<net.minecraft.world.item.Item> NUGGETS_GOLD = tag(Registries.ITEM, "nuggets/gold");
        public static final TagKey<net.minecraft.world.item.Item> INGOTS_GOLD = tag(Registries.ITEM, "ingots/gold");
        public static final TagKey<net.minecraft.world.item.Item> INGOTS = tag(Registries.ITEM, "ingots");
        public static final TagKey<net.minecraft.world.item.Item> GRAVELS = tag(Registries.ITEM, "gravels");
    }

    public static final class EntityTypes {
        public static final TagKey<net.minecraft.world.entity.EntityType<?>> BOSSES = tag(Registries.ENTITY_TYPE, "bosses");
    }

    public static final class Biomes {
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_SWAMP = tag(Registries.BIOME, "is_swamp");
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_SNOWY = tag(Registries.BIOME, "is_snowy");
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_DESERT = tag(Registries.BIOME, "is_desert");
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_WET = tag(Registries.BIOME, "is_wet");
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_PLAINS = tag(Registries.BIOME, "is_plains");
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_JUNGLE = tag(Registries.BIOME, "is_jungle");
        /**
         * This key names c:is_hot_overworld, whereas NeoForge's IS_HOT_OVERWORLD names
         * c:is_hot/overworld, so biomes tagged under NeoForge's id do not match this key.
         */
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_HOT_OVERWORLD = tag(Registries.BIOME, "is_hot_overworld");
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_HOT = tag(Registries.BIOME, "is_hot");
        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_COLD = tag(Registries.BIOME, "is_cold");
    }

    public static final class DamageTypes {
        public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_MAGIC = tag(Registries.DAMAGE_TYPE, "is_magic");
    }
}
