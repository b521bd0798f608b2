// Stand-in for Tensura's TensuraSkillTags: skill tag keys.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class TensuraSkillTags {
    private static TagKey<ManasSkill> tag(String name) { return TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", name)); }

    public static final TagKey<ManasSkill> MAGIC = tag("magic");
    public static final TagKey<ManasSkill> NO_PLUNDERING = tag("no_plundering");
    public static final TagKey<ManasSkill> COPIABLE_MAGIC = tag("copiable_magic");
    public static final TagKey<ManasSkill> BATTLEWILL = tag("battlewill");
    public static final TagKey<ManasSkill> UNIQUE_SKILLS = tag("unique_skills");
    public static final TagKey<ManasSkill> COMMON_SKILLS = tag("common_skills");
    public static final TagKey<ManasSkill> EXTRA_SKILLS = tag("extra_skills");
    public static final TagKey<ManasSkill> ULTIMATE_SKILLS = tag("ultimate_skills");
    public static final TagKey<ManasSkill> INTRINSIC_SKILLS = tag("intrinsic_skills");
    public static final TagKey<ManasSkill> RESISTANCE_SKILLS = tag("resistance_skills");
    public static final TagKey<ManasSkill> TOME_COPY_EXCLUDED = tag("tome_copy_excluded");
    public static final TagKey<ManasSkill> LOW_MANUAL_DWARF_TRADE = tag("low_manual_dwarf_trade");
    public static final TagKey<ManasSkill> MEDIUM_MANUAL_DWARF_TRADE = tag("medium_manual_dwarf_trade");
    public static final TagKey<ManasSkill> HIGH_MANUAL_DWARF_TRADE = tag("high_manual_dwarf_trade");
    public static final TagKey<ManasSkill> RARE_MANUAL_DWARF_TRADE = tag("rare_manual_dwarf_trade");
    public static final TagKey<ManasSkill> SKILLS = tag("skills");
    public static final TagKey<ManasSkill> FLAME_SKILLS = tag("flame_skills");

    private TensuraSkillTags() {}
}
