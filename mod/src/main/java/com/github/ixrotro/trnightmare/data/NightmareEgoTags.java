/*
 * Declares constant tag keys over the ManaSCore skill registry, found through
 * SkillAPI.getSkillRegistryKey(), and each key names a tag in the tensura namespace, so other code
 * can test a skill against them without building keys itself. TagKey.create only names a tag.
 * Which skills belong to each tag comes from tag data loaded by datapacks, and a tag with no file
 * matches no skill. Every key is built in the static initializer, so first use of the class calls
 * into SkillAPI and needs its registry key to be available at that point.
 */
package com.github.ixrotro.trnightmare.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Ego skill tags in the tensura namespace.
 */
public class NightmareEgoTags {
    /**
     * First group of eight keys, neutral followed by lust through wrath; the id path of each is
     * the lowercase form of its field name.
     */
    public static final TagKey<ManasSkill> NEUTRAL = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "neutral"));
    public static final TagKey<ManasSkill> LUST = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "lust"));
    public static final TagKey<ManasSkill> SLOTH = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "sloth"));
    public static final TagKey<ManasSkill> GLUTTONY = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "gluttony"));
    public static final TagKey<ManasSkill> ENVY = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "envy"));
    public static final TagKey<ManasSkill> GREED = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "greed"));
    public static final TagKey<ManasSkill> PRIDE = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "pride"));
    public static final TagKey<ManasSkill> WRATH = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "wrath"));

    /**
     * Second group of nine keys, endearing through justice, following the same field-to-path
     * pattern.
     */
    public static final TagKey<ManasSkill> ENDEARING = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "endearing"));
    public static final TagKey<ManasSkill> SADISTIC = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "sadistic"));
    public static final TagKey<ManasSkill> NUN = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "nun"));
    public static final TagKey<ManasSkill> PATIENT = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "patient"));
    public static final TagKey<ManasSkill> PALADIN = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "paladin"));
    public static final TagKey<ManasSkill> JOYFUL = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "joyful"));
    public static final TagKey<ManasSkill> HOPEFUL = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "hopeful"));
    public static final TagKey<ManasSkill> WISDOM = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "wisdom"));
    public static final TagKey<ManasSkill> JUSTICE = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "justice"));

    /**
     * Last group of two keys; a new tag needs a constant here whose path matches the tag file name
     * in the tensura namespace.
     */
    public static final TagKey<ManasSkill> AMNESIAC = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "amnesiac"));
    public static final TagKey<ManasSkill> SECRETIVE = TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", "secretive"));

    /**
     * Private constructor keeps this constants-only class from being instantiated.
     */
    private NightmareEgoTags() {
    }
}
