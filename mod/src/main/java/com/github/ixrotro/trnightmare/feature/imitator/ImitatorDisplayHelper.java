/*
 * Turns stored Imitator records and skill id lists into menu text and Mimicry preview entries.
 * categorizeSkills sorts ids into five buckets by Tensura skill type. toPreviewEntry and
 * getDetailLines use those buckets, and listLabel uses the preview entry, so a change to the
 * bucketing changes previews, counts and labels together. getSkillDisplayLines renders a
 * deduplicated, sorted list of skill names.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import dev.shadowako.nightmareutils.mimicry.MimicryAnalysisService;
import dev.shadowako.nightmareutils.mimicry.MimicryEntry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * UI helpers for Imitator menus: shared skill categorization, mimicry preview
 * adapters, and Tensura skill name rendering.
 */
public final class ImitatorDisplayHelper {

    private ImitatorDisplayHelper() {}

    /**
     * Five lists of skill ids grouped by Tensura type, each keeping the input order.
     */
    public record SkillBuckets(
            List<ResourceLocation> intrinsics,
            List<ResourceLocation> extras,
            List<ResourceLocation> commons,
            List<ResourceLocation> resistances,
            List<ResourceLocation> uniques) {}

    /**
     * Null ids, and ids whose registry entry is missing or not a Tensura Skill, are skipped, so
     * the bucket sizes can add up to less than the input. Duplicate ids are kept.
     */
    public static SkillBuckets categorizeSkills(List<ResourceLocation> skillIds) {
        List<ResourceLocation> intrinsics = new ArrayList<>();
        List<ResourceLocation> extras = new ArrayList<>();
        List<ResourceLocation> commons = new ArrayList<>();
        List<ResourceLocation> resistances = new ArrayList<>();
        List<ResourceLocation> uniques = new ArrayList<>();
        for (ResourceLocation id : skillIds) {
            if (id == null) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (!(skill instanceof Skill tensura)) {
                continue;
            }
            switch (tensura.getType()) {
                case INTRINSIC -> intrinsics.add(id);
                case EXTRA -> extras.add(id);
                case COMMON -> commons.add(id);
                case RESISTANCE -> resistances.add(id);
                case UNIQUE -> uniques.add(id);
                // Any type without its own bucket, such as ULTIMATE, is counted as extra.
                default -> extras.add(id);
            }
        }
        return new SkillBuckets(intrinsics, extras, commons, resistances, uniques);
    }

    /**
     * Returns null for a null record. Only four buckets go into the entry, so unique skills do not
     * appear in the preview.
     */
    public static MimicryEntry toPreviewEntry(ImitatorRecord record) {
        if (record == null) {
            return null;
        }
        SkillBuckets buckets = categorizeSkills(record.skillIds);
        return new MimicryEntry(
                record.key,
                record.kind,
                record.displayNamePlain,
                null,
                record.entityTypeId,
                record.variant,
                record.targetUuid,
                record.playerName,
                record.playerSkinTextures,
                false,
                record.targetMaxHealth,
                false,
                record.entityNbt,
                buckets.intrinsics(),
                buckets.extras(),
                buckets.commons(),
                buckets.resistances());
    }

    /**
     * List label: mob type name for entity records, otherwise the stored plain display name.
     */
    public static String listLabel(ImitatorRecord record) {
        if (record == null) {
            return "";
        }
        // Entity records with a type id take their label from the Mimicry entity-type name. The
        // preview cannot be null here because the record is non-null.
        if ("entity".equals(record.kind) && record.entityTypeId != null) {
            MimicryEntry preview = toPreviewEntry(record);
            if (preview != null) {
                return MimicryAnalysisService.entityTypeDisplayName(preview);
            }
        }
        return record.displayNamePlain;
    }

    /**
     * For a record with two extra skills and one unique skill, the counts line receives 0, 2, 0,
     * 0, 1, in the order intrinsic, extra, common, resistance, unique.
     */
    public static List<Component> getDetailLines(ImitatorRecord record, HolderLookup.Provider registries) {
        if (record == null) {
            return List.of(Component.translatable("trnightmare.imitator.menu.empty"));
        }
        SkillBuckets buckets = categorizeSkills(record.skillIds);
        List<Component> lines = new ArrayList<>();
        lines.add(record.displayName(registries));
        lines.add(Component.translatable("trnightmare.imitator.menu.kind", record.kind));
        if ("entity".equals(record.kind) && record.entityTypeId != null) {
            lines.add(Component.translatable("trnightmare.imitator.menu.entity", record.entityTypeId.toString()));
        }
        lines.add(Component.translatable("trnightmare.imitator.menu.skills",
                buckets.intrinsics().size(),
                buckets.extras().size(),
                buckets.commons().size(),
                buckets.resistances().size(),
                buckets.uniques().size()));
        return lines;
    }

    public static List<Component> getSkillDisplayLines(List<ResourceLocation> skillIds) {
        if (skillIds == null || skillIds.isEmpty()) {
            return List.of(Component.translatable("trnightmare.transformation.screen.skills.none"));
        }
        // The LinkedHashSet drops duplicate ids before sorting. Sorting uses the full
        // namespace:path string, so ids group by namespace first.
        Set<ResourceLocation> unique = new LinkedHashSet<>(skillIds);
        List<Component> lines = new ArrayList<>();
        unique.stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .forEach(id -> {
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                    // Unregistered ids fall back to the raw id text. Registered ones show the
                    // skill's chat name followed by the path, e.g. the name then " - some_skill".
                    if (skill == null) {
                        lines.add(Component.literal(id.toString()));
                        return;
                    }
                    Component name = skill.getChatDisplayName(false);
                    lines.add(Component.empty().append(name).append(Component.literal(" - " + id.getPath())));
                });
        return lines;
    }
}
