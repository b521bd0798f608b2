/*
 * Captures what an imitator learned from one target as a self-contained snapshot: either player
 * identity (UUID, name, skin textures) or entity identity (type, variant, NBT), plus max health
 * and EP, race and existence name, learn progress and learned skill ids. resolveKey derives the
 * dedupe key from a live target, and records that share a key are combined with mergedWith. toNbt
 * and fromNbt carry every field across except skill snapshots. The constructor copies each mutable
 * argument, so callers can keep changing the tags and list they passed in without touching the
 * record.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import dev.shadowako.nightmareutils.morph.variant.MimicVariantRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Saved record of a target's learned form/skill package.
 *
 * <p>Stored data is snapshot-only and does not depend on the live target
 * still being present.
 */
public final class ImitatorRecord {

    /**
     * Values written to kind. Nothing in this class branches on kind; records differ by which
     * identity fields are set and by the key prefix.
     */
    public static final String KIND_PLAYER = "player";
    public static final String KIND_ENTITY = "entity";

    /** Canonical dedupe key — see {@link #playerKey(UUID)} / {@link #entityKey(ResourceLocation, int)}. */
    public final String key;

    /** {@link #KIND_PLAYER} or {@link #KIND_ENTITY}. */
    public final String kind;

    /** Learn progress; complete when this reaches the required amount. */
    public int learnProgress;

    /** Serialized {@link Component} display name (JSON) for UI rendering. */
    public String displayNameJson;

    /** Plain-text mirror used for sorting / fallbacks. */
    public String displayNamePlain;

    // ------------------------------------------------------------------
    // Target identity snapshot
    // ------------------------------------------------------------------

    /** Player UUID (kind == player). Null for entity-only records. */
    public UUID targetUuid;

    /** Optional player name for display / debug. */
    public String playerName;

    /** Entity type registry id (kind == entity), e.g. {@code minecraft:armor_stand}. */
    public ResourceLocation entityTypeId;

    /** Variant-entity variant index (kind == entity); negative if none. */
    public int variant;

    /** NBT snapshot of the entity target (kind == entity). */
    public CompoundTag entityNbt;

    /** Player skin/profile texture NBT snapshot (kind == player). */
    public CompoundTag playerSkinTextures;

    /** Max HP snapshot (for UI / context). */
    public float targetMaxHealth;

    /** Max EP snapshot (for UI / context). */
    public double targetMaxEp;

    /**
     * Race id and existence name are not constructor arguments. They start as null and empty, and
     * are assigned afterwards, as fromNbt and mergedWith do.
     */
    public ResourceLocation raceId;
    public String existenceName;

    // ------------------------------------------------------------------
    // Skills learned from the target
    // ------------------------------------------------------------------

    /** Skill ids learned from the target. */
    public final List<ResourceLocation> skillIds;

    /** Saved skill snapshots/config (NBT per skill id). */
    public final ListTag skillSnapshots;

    /**
     * Null names become empty strings, null compounds become new empty tags, and a null skill list
     * becomes an empty one. Those fields therefore start non-null. Key, kind and the identity
     * references are kept exactly as passed, null included.
     */
    public ImitatorRecord(
            String key,
            String kind,
            int learnProgress,
            String displayNameJson,
            String displayNamePlain,
            UUID targetUuid,
            String playerName,
            ResourceLocation entityTypeId,
            int variant,
            CompoundTag entityNbt,
            CompoundTag playerSkinTextures,
            float targetMaxHealth,
            double targetMaxEp,
            List<ResourceLocation> skillIds,
            ListTag skillSnapshots) {
        this.key = key;
        this.kind = kind;
        this.learnProgress = learnProgress;
        this.displayNameJson = displayNameJson == null ? "" : displayNameJson;
        this.displayNamePlain = displayNamePlain == null ? "" : displayNamePlain;
        this.targetUuid = targetUuid;
        this.playerName = playerName;
        this.entityTypeId = entityTypeId;
        this.variant = variant;
        this.entityNbt = entityNbt == null ? new CompoundTag() : entityNbt.copy();
        this.playerSkinTextures = playerSkinTextures == null ? new CompoundTag() : playerSkinTextures.copy();
        this.targetMaxHealth = targetMaxHealth;
        this.targetMaxEp = targetMaxEp;
        this.raceId = null;
        this.existenceName = "";
        // Copies into a mutable ArrayList even when handed an immutable List.of, so skillIds can
        // be added to later.
        this.skillIds = new ArrayList<>(skillIds == null ? List.of() : skillIds);
        this.skillSnapshots = skillSnapshots == null ? new ListTag() : skillSnapshots.copy();
    }

    /**
     * Keyed by UUID alone, so one player maps to one record whatever their current name or skin.
     */
    public static String playerKey(UUID uuid) {
        return "player:" + uuid;
    }

    /**
     * Example: type minecraft:armor_stand with variant -1 gives entity:minecraft:armor_stand:-1.
     * Each variant of a type gets its own key, and all entities of one type and variant share a
     * key.
     */
    public static String entityKey(ResourceLocation typeId, int variant) {
        return "entity:" + typeId + ":" + variant;
    }

    /**
     * Falls back in order: the parsed JSON, then the plain name, then the key itself when both
     * names are blank. JSON that fails to parse takes the same fallback instead of throwing.
     */
    public Component displayName(HolderLookup.Provider registries) {
        if (displayNameJson == null || displayNameJson.isBlank()) {
            return Component.literal(displayNamePlain.isBlank() ? key : displayNamePlain);
        }
        try {
            return Component.Serializer.fromJson(displayNameJson, registries);
        } catch (Exception ignored) {
            return Component.literal(displayNamePlain.isBlank() ? key : displayNamePlain);
        }
    }

    // ------------------------------------------------------------------
    // NBT
    // ------------------------------------------------------------------

    /** Reads a record from NBT; skill snapshots are not stored and start empty. */
    public static ImitatorRecord fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        // CompoundTag getters return empty strings or zero for absent entries, so a missing key,
        // kind, progress or stat reads as empty or 0. A missing variant also becomes 0, not a
        // negative value.
        String key = tag.getString("key");
        String kind = tag.getString("kind");
        int progress = tag.getInt("learnProgress");
        String json = tag.contains("displayNameJson", Tag.TAG_STRING)
                ? tag.getString("displayNameJson") : "";
        String plain = tag.contains("displayNamePlain", Tag.TAG_STRING)
                ? tag.getString("displayNamePlain") : "";
        // Only taken when stored as an int array, the form putUUID writes in toNbt.
        UUID uuid = tag.contains("targetUuid", Tag.TAG_INT_ARRAY)
                ? tag.getUUID("targetUuid") : null;
        String playerName = tag.contains("playerName", Tag.TAG_STRING)
                ? tag.getString("playerName") : null;
        // tryParse yields null for a malformed id, so a bad entity type or race id is dropped
        // instead of throwing.
        ResourceLocation typeId = tag.contains("entityTypeId", Tag.TAG_STRING)
                ? ResourceLocation.tryParse(tag.getString("entityTypeId")) : null;
        int variant = tag.getInt("variant");
        CompoundTag entityNbt = tag.contains("entityNbt", Tag.TAG_COMPOUND)
                ? tag.getCompound("entityNbt") : new CompoundTag();
        CompoundTag skin = tag.contains("playerSkinTextures", Tag.TAG_COMPOUND)
                ? tag.getCompound("playerSkinTextures") : new CompoundTag();
        float maxHp = tag.getFloat("targetMaxHealth");
        double maxEp = tag.getDouble("targetMaxEp");
        ResourceLocation raceId = tag.contains("raceId", Tag.TAG_STRING)
                ? ResourceLocation.tryParse(tag.getString("raceId")) : null;
        String existenceName = tag.contains("existenceName", Tag.TAG_STRING)
                ? tag.getString("existenceName") : "";
        List<ResourceLocation> skills = readIdList(tag.getList("skillIds", Tag.TAG_STRING));
        // Race id and existence name are assigned after construction because the constructor does
        // not accept them.
        ImitatorRecord record = new ImitatorRecord(
                key, kind, progress, json, plain,
                uuid, playerName, typeId, variant, entityNbt, skin,
                maxHp, maxEp, skills, new ListTag());
        record.raceId = raceId;
        record.existenceName = existenceName;
        return record;
    }

    /**
     * Blank names, null optional fields and empty compounds are left out. fromNbt turns them back
     * into empty strings, nulls and empty compounds. Key, kind, progress, variant and both stats
     * are always written, even when zero or negative.
     */
    public CompoundTag toNbt(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("key", key);
        tag.putString("kind", kind);
        tag.putInt("learnProgress", learnProgress);
        if (displayNameJson != null && !displayNameJson.isBlank()) {
            tag.putString("displayNameJson", displayNameJson);
        }
        if (displayNamePlain != null && !displayNamePlain.isBlank()) {
            tag.putString("displayNamePlain", displayNamePlain);
        }
        if (targetUuid != null) {
            tag.putUUID("targetUuid", targetUuid);
        }
        if (playerName != null) {
            tag.putString("playerName", playerName);
        }
        if (entityTypeId != null) {
            tag.putString("entityTypeId", entityTypeId.toString());
        }
        tag.putInt("variant", variant);
        if (!entityNbt.isEmpty()) {
            tag.put("entityNbt", entityNbt.copy());
        }
        if (!playerSkinTextures.isEmpty()) {
            tag.put("playerSkinTextures", playerSkinTextures.copy());
        }
        tag.putFloat("targetMaxHealth", targetMaxHealth);
        tag.putDouble("targetMaxEp", targetMaxEp);
        if (raceId != null) {
            tag.putString("raceId", raceId.toString());
        }
        if (existenceName != null && !existenceName.isBlank()) {
            tag.putString("existenceName", existenceName);
        }
        // Skill ids are written as a list of strings, and writeIdList skips null entries.
        tag.put("skillIds", writeIdList(skillIds));
        return tag;
    }

    /**
     * Merges two records with the same dedupe key. Merge rules:
     * skills union, progress max, identity/stat snapshots prefer this
     * record's non-empty values, display name prefers the other's non-empty value.
     */
    public ImitatorRecord mergedWith(ImitatorRecord other, HolderLookup.Provider registries) {
        if (other == null) {
            return this;
        }
        // LinkedHashSet keeps this record's ids first, in order, and drops duplicates: [a, b]
        // merged with [b, c] gives [a, b, c].
        Set<ResourceLocation> mergedIds = new LinkedHashSet<>(skillIds);
        mergedIds.addAll(other.skillIds);

        // Progress never drops on merge: 3 and 5 give 5.
        int progress = Math.max(learnProgress, other.learnProgress);
        String json = other.displayNameJson != null && !other.displayNameJson.isBlank()
                ? other.displayNameJson : displayNameJson;
        String plain = other.displayNamePlain != null && !other.displayNamePlain.isBlank()
                ? other.displayNamePlain : displayNamePlain;

        // A field counts as missing when it is null, an empty compound, a negative variant or a
        // non-positive stat. For example, this.variant -1 with other.variant 2 gives 2, and health
        // 0 against 20 gives 20. The constructor copies the chosen compounds, so the merged record
        // shares no tag with either input. Skill snapshots start empty.
        ImitatorRecord merged = new ImitatorRecord(
                key,
                kind,
                progress,
                json,
                plain,
                targetUuid != null ? targetUuid : other.targetUuid,
                playerName != null ? playerName : other.playerName,
                entityTypeId != null ? entityTypeId : other.entityTypeId,
                variant >= 0 ? variant : other.variant,
                !entityNbt.isEmpty() ? entityNbt : other.entityNbt,
                !playerSkinTextures.isEmpty() ? playerSkinTextures : other.playerSkinTextures,
                targetMaxHealth > 0 ? targetMaxHealth : other.targetMaxHealth,
                targetMaxEp > 0 ? targetMaxEp : other.targetMaxEp,
                new ArrayList<>(mergedIds),
                new ListTag());
        merged.raceId = raceId != null ? raceId : other.raceId;
        merged.existenceName = (existenceName != null && !existenceName.isBlank()) ? existenceName : other.existenceName;
        return merged;
    }

    /**
     * Progress equal to the threshold counts: progress 10 with required 10 is complete.
     */
    public boolean isComplete(int required) {
        return learnProgress >= required;
    }

    private static ListTag writeIdList(List<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) {
            if (id != null) {
                list.add(StringTag.valueOf(id.toString()));
            }
        }
        return list;
    }

    /**
     * Non-string entries and ids that tryParse rejects are skipped silently, so a damaged list
     * loads partly instead of failing.
     */
    private static List<ResourceLocation> readIdList(ListTag list) {
        List<ResourceLocation> out = new ArrayList<>();
        for (Tag tag : list) {
            if (tag instanceof StringTag stringTag) {
                ResourceLocation id = ResourceLocation.tryParse(stringTag.getAsString());
                if (id != null) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** Resolves the canonical key for a hit target. */
    public static String resolveKey(LivingEntity target) {
        // Players are keyed by UUID so the record follows that player. Any other living entity is
        // keyed by its registry type id plus the variant index MimicVariantRegistry reads from it.
        if (target instanceof Player player) {
            return playerKey(player.getUUID());
        }
        ResourceLocation typeId = EntityType.getKey(target.getType());
        int variant = MimicVariantRegistry.readVariantIndex(target);
        return entityKey(typeId, variant);
    }
}
