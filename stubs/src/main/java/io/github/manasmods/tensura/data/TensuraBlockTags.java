// Stand-in for Tensura's TensuraBlockTags: tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class TensuraBlockTags {
    private static TagKey<Block> tag(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("tensura", name)); }

    public static final TagKey<Block> SKILL_NOT_TELEPORTABLE = tag("skill_not_teleportable");
    public static final TagKey<Block> ORES = tag("ores");
    public static final TagKey<Block> SKILL_BREAK_EASY = tag("skill_break_easy");
    public static final TagKey<Block> ORES_NETHER = tag("ores_nether");
    public static final TagKey<Block> EARTH_SKILL_BREAKABLE = tag("earth_skill_breakable");
    public static final TagKey<Block> SKILL_SMELT_EASY = tag("skill_smelt_easy");
    public static final TagKey<Block> ORES_DEEPSLATE = tag("ores_deepslate");
    public static final TagKey<Block> EARTH_DOMINATING = tag("earth_dominating");
    public static final TagKey<Block> ORES_STONE = tag("ores_stone");
    public static final TagKey<Block> MAGIC_EXPLOSION_IMMUNE = tag("magic_explosion_immune");
    public static final TagKey<Block> SKILL_UNBREAKABLE = tag("skill_unbreakable");

    private TensuraBlockTags() {}
}
