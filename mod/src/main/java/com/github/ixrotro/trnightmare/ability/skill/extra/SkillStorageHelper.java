/*
 * Keeps a per-entity skill storage in the NBT of a storage skill instance. That NBT holds the
 * stored skill ids, their mastery, EGO snapshots and ids barred from plundering, while per-skill
 * creation counts live in the entity's persistent attachment data. consumeAllSkillsOnObtainment
 * and destroyMemory move learned skills into storage, saving mastery and EGO before forgetting
 * them. createFromStorage and duplicateSkill build a fresh learned instance from that stored data,
 * reattach the EGO and bump the creation count. Once the count reaches DUPLICATE_THRESHOLD the
 * skill shows up in the duplication menu, and the menu and action methods return empty or false
 * unless the entity owns its own skill storage.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper with a private constructor. All state lives in the storage instance's tag or
 * in the entity's attachment, never in this class.
 */
public final class SkillStorageHelper {

    /**
     * Key in the storage instance tag for a list of string skill ids, kept in insertion order.
     */
    public static final String TAG_SKILL_STORAGE = "skill_storage_items";
    /**
     * Key in the storage instance tag for a compound mapping a skill id string to its stored
     * mastery as a double.
     */
    public static final String TAG_STORED_MASTERY = "skill_storage_mastery";
    /** EGO instances stored alongside their skills in the storage. Map of {@code skillId -> EgoInstance.toNBT()}. */
    public static final String TAG_STORED_EGOS = "skill_storage_egos";
    /** Skill IDs that are barred from plundering. */
    public static final String TAG_NO_PLUNDERING = "skill_storage_no_plundering";
    /**
     * Key under PERSIST_ROOT for a compound mapping a skill id string to an int count of
     * successful creations and duplications.
     */
    public static final String TAG_CREATION_COUNTS = "creation_counts";
    /**
     * Key in the entity's persistent attachment compound that holds this helper's per-entity data.
     */
    public static final String PERSIST_ROOT = "trnightmare_skill_storage";

    /**
     * Creation count at which a skill becomes duplicable. For example, after the third successful
     * create the count is 3 and the skill appears in listDuplicationMenu.
     */
    public static final int DUPLICATE_THRESHOLD = 3;

    private SkillStorageHelper() {
    }

    /**
     * Creates the sub-compound on first use, so callers can always write into the returned tag and
     * have it land inside the attachment's compound.
     */
    private static CompoundTag root(LivingEntity entity) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        if (!data.contains(PERSIST_ROOT)) {
            data.put(PERSIST_ROOT, new CompoundTag());
        }
        return data.getCompound(PERSIST_ROOT);
    }

    /**
     * Identity comparison: true only when the entity's skill storage reports that same entity as
     * its owner.
     */
    private static boolean ownsStorage(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getOwner() == entity;
    }

    /**
     * These two ultimate skills are blocked by id alone, whatever their tags.
     */
    private static boolean isBlockedSkill(ResourceLocation id) {
        return id.equals(UltimateSkills.NODENS.getId()) || id.equals(UltimateSkills.SHUB_NIGGURATH.getId());
    }

    /**
     * An unregistered skill (null id) counts as blocked, as does any instance tagged
     * NO_PLUNDERING.
     */
    private static boolean isBlockedSkill(ManasSkillInstance instance) {
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        return id == null || isBlockedSkill(id) || instance.is(TensuraSkillTags.NO_PLUNDERING);
    }

    /**
     * Returns a fresh insertion-ordered set. It is empty when the key is absent or not a list, and
     * non-string entries and unparsable ids are dropped.
     */
    private static java.util.Set<ResourceLocation> readNoPlundering(ManasSkillInstance storageInstance) {
        java.util.Set<ResourceLocation> out = new java.util.LinkedHashSet<>();
        CompoundTag tag = storageInstance.getOrCreateTag();
        if (!tag.contains(TAG_NO_PLUNDERING, Tag.TAG_LIST)) {
            return out;
        }
        ListTag list = tag.getList(TAG_NO_PLUNDERING, Tag.TAG_STRING);
        for (Tag entry : list) {
            if (entry instanceof StringTag s) {
                ResourceLocation id = ResourceLocation.tryParse(s.getAsString());
                if (id != null) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /**
     * Rewrites the list only when the id is new, so repeats never grow it. It does not mark the
     * instance dirty itself; consumeAllSkillsOnObtainment does that once at the end.
     */
    private static void rememberNoPlundering(ManasSkillInstance storageInstance, ResourceLocation id) {
        java.util.Set<ResourceLocation> blocked = readNoPlundering(storageInstance);
        if (blocked.add(id)) {
            ListTag list = new ListTag();
            for (ResourceLocation blockedId : blocked) {
                list.add(StringTag.valueOf(blockedId.toString()));
            }
            storageInstance.getOrCreateTag().put(TAG_NO_PLUNDERING, list);
        }
    }

    /**
     * Re-reads and re-parses the whole list on every call.
     */
    private static boolean isStoredNoPlundering(ManasSkillInstance storageInstance, ResourceLocation id) {
        return readNoPlundering(storageInstance).contains(id);
    }

    /**
     * Returns a new mutable set that callers extend and then pass back to writeStorage. Entries
     * that are not strings or fail to parse are skipped.
     */
    public static java.util.Set<ResourceLocation> readStorage(ManasSkillInstance storageInstance) {
        java.util.Set<ResourceLocation> out = new java.util.LinkedHashSet<>();
        CompoundTag tag = storageInstance.getOrCreateTag();
        if (!tag.contains(TAG_SKILL_STORAGE, Tag.TAG_LIST)) {
            return out;
        }
        ListTag list = tag.getList(TAG_SKILL_STORAGE, Tag.TAG_STRING);
        for (Tag t : list) {
            if (t instanceof StringTag s) {
                ResourceLocation id = ResourceLocation.tryParse(s.getAsString());
                if (id != null) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /**
     * Copying into a LinkedHashSet keeps the caller's order and drops nothing but null ids. The
     * whole list is replaced, not merged.
     */
    public static void writeStorage(ManasSkillInstance storageInstance, java.util.Set<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : new java.util.LinkedHashSet<>(ids)) {
            if (id != null) {
                list.add(StringTag.valueOf(id.toString()));
            }
        }
        storageInstance.getOrCreateTag().put(TAG_SKILL_STORAGE, list);
        storageInstance.markDirty();
    }

    /**
     * Missing or non-double entries read as 0.0, and negative values clamp to zero. For example, a
     * stored -5.0 reads back as 0.0.
     */
    public static double readStoredMastery(ManasSkillInstance storageInstance, ResourceLocation skillId) {
        CompoundTag masteries = storageInstance.getOrCreateTag().getCompound(TAG_STORED_MASTERY);
        if (!masteries.contains(skillId.toString(), Tag.TAG_DOUBLE)) {
            return 0.0;
        }
        return Math.max(0.0, masteries.getDouble(skillId.toString()));
    }

    /**
     * Mastery is clamped to at least zero. The compound is put back because getCompound hands out
     * a detached new compound when the key is absent.
     */
    public static void writeStoredMastery(ManasSkillInstance storageInstance, ResourceLocation skillId, double mastery) {
        CompoundTag tag = storageInstance.getOrCreateTag();
        CompoundTag masteries = tag.getCompound(TAG_STORED_MASTERY);
        masteries.putDouble(skillId.toString(), Math.max(0.0, mastery));
        tag.put(TAG_STORED_MASTERY, masteries);
        storageInstance.markDirty();
    }

    /**
     * Lists the learned skills that are eligible for storage. It shares the permanence, blocked,
     * excluded and allowlist filters with consumeAllSkillsOnObtainment and also drops negative
     * mastery. It does not skip external-transfer, Battlewill, Magic or marker skills as the sweep
     * does.
     */
    public static List<ResourceLocation> listStorageMenu(LivingEntity entity) {
        List<ResourceLocation> out = new java.util.ArrayList<>();
        if (!ownsStorage(entity)) {
            return out;
        }
        // Excluded ids are parsed once per call, and unparsable strings are ignored.
        NightmareExtraSkillConfig.SkillStorage storageCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).SkillStorage;

        java.util.Set<ResourceLocation> excludedSkills = new java.util.HashSet<>();
        if (storageCfg.excludedSkillIds != null) {
            for (String skillId : storageCfg.excludedSkillIds) {
                ResourceLocation rid = ResourceLocation.tryParse(skillId);
                if (rid != null) {
                    excludedSkills.add(rid);
                }
            }
        }

        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            ManasSkill s = si.getSkill();
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(s);
            if (id == null) {
                continue;
            }
            // Only permanent skills are plunderable, and blocked skills never are.
            if (!SkillUtils.hasSkillPermanently(entity, s) || isBlockedSkill(si) || excludedSkills.contains(id)) {
                continue;
            }

            // Check allowed skills config (if set, only include whitelisted skills)
            NightmareExtraSkillConfig.SkillStorage extraCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).SkillStorage;
            // A null or empty allowlist means no restriction. Otherwise entries are matched as raw
            // strings against id.toString(), so they must be written as full "namespace:path".
            if (extraCfg.allowedSkillIds != null && !extraCfg.allowedSkillIds.isEmpty()) {
                if (!extraCfg.allowedSkillIds.contains(id.toString())) {
                    continue;
                }
            }

            // Skip skills with negative mastery
            if (si.getMastery() < 0.0) { continue; }

            out.add(id);
        }
        // Sorting uses the path only, so ids sharing a path keep their learned order because
        // List.sort is stable.
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /**
     * Offers stored skills that are Skill subclasses, not blocked or barred, and not currently
     * held with non-negative mastery. A held copy with negative mastery still counts as
     * re-creatable.
     */
    public static List<ResourceLocation> listCreationMenu(ServerPlayer player, ManasSkillInstance storage) {
        List<ResourceLocation> out = new java.util.ArrayList<>();
        if (!ownsStorage(player)) {
            return out;
        }
        for (ResourceLocation id : readStorage(storage)) {
            if (isBlockedSkill(id) || isStoredNoPlundering(storage, id)) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null || !(skill instanceof Skill)) {
                continue;
            }
            Optional<ManasSkillInstance> cur = SkillAPI.getSkillsFrom(player).getSkill(skill);
            if (cur.isPresent() && cur.get().getMastery() >= 0.0) {
                continue;
            }
            out.add(id);
        }
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    public static List<ResourceLocation> listDuplicationMenu(LivingEntity entity) {
        // root is read before the ownership check, so calling this on a non-owner still creates
        // the empty PERSIST_ROOT compound.
        CompoundTag counts = root(entity).getCompound(TAG_CREATION_COUNTS);
        List<ResourceLocation> out = new java.util.ArrayList<>();
        if (!ownsStorage(entity)){
            return out;
        }
        // The menu comes from creation counts alone. A skill need not still be in the stored list,
        // nor be a Skill subclass, to qualify.
        for (String key : counts.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (counts.getInt(key) >= DUPLICATE_THRESHOLD && id != null && !isBlockedSkill(id)) {
                out.add(id);
            }
        }
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /**
     * Offers stored skills the entity currently holds with non-negative mastery, whose mastery can
     * be copied back into storage. Unlike the creation menu there is no Skill-type check.
     */
    public static List<ResourceLocation> listUpdateMenu(LivingEntity entity, ManasSkillInstance storage) {
        List<ResourceLocation> out = new java.util.ArrayList<>();
        if (!ownsStorage(entity)) {
            return out;
        }
        for (ResourceLocation id : readStorage(storage)) {
            if (isBlockedSkill(id) || isStoredNoPlundering(storage, id)) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) {
                continue;
            }
            Optional<ManasSkillInstance> current = SkillAPI.getSkillsFrom(entity).getSkill(skill);
            if (current.isEmpty() || current.get().getMastery() < 0.0) {
                continue;
            }
            out.add(id);
        }
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /**
     * getInt yields 0 for a missing key, so the first call stores 1. The compound is put back in
     * case getCompound returned a detached new one.
     */
    public static void incrementCreationCount(LivingEntity entity, ResourceLocation id) {
        CompoundTag counts = root(entity).getCompound(TAG_CREATION_COUNTS);
        counts.putInt(id.toString(), counts.getInt(id.toString()) + 1);
        root(entity).put(TAG_CREATION_COUNTS, counts);
    }

    // region EGO persistence across storage / recreation / duplication

    private static void writeStoredEgo(ManasSkillInstance storageInstance, ResourceLocation skillId, EgoInstance ego) {
        CompoundTag tag = storageInstance.getOrCreateTag();
        CompoundTag egos = tag.getCompound(TAG_STORED_EGOS);
        egos.put(skillId.toString(), ego.toNBT());
        tag.put(TAG_STORED_EGOS, egos);
        storageInstance.markDirty();
    }

    /**
     * Builds a new EgoInstance from NBT on every call, so a caller's changes never alter the
     * stored snapshot.
     */
    private static java.util.Optional<EgoInstance> readStoredEgo(ManasSkillInstance storageInstance, ResourceLocation skillId) {
        CompoundTag egos = storageInstance.getOrCreateTag().getCompound(TAG_STORED_EGOS);
        if (!egos.contains(skillId.toString(), Tag.TAG_COMPOUND)) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(EgoInstance.fromNBT(egos.getCompound(skillId.toString())));
    }

    /**
     * Snapshots the owner's existing EGO for {@code skillId} (if any) into the storage when the skill is moved into storage.
     */
    private static void captureStoredEgo(LivingEntity entity, ManasSkillInstance storage, ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return;
        }
        // Works only while the skill is still learned, which is why callers capture before
        // forgetSkill.
        Optional<ManasSkillInstance> learned = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        if (learned.isEmpty()) {
            return;
        }
        EgoAPI.getFrom(entity).getEgo(learned.get()).ifPresent(ego -> writeStoredEgo(storage, skillId, ego));
    }

    /**
     * Reattaches the EGO stored alongside {@code skillId} to the freshly learned instance.
     * Skipped for Lucifer while the player has Nodens.
     */
    private static void restoreStoredEgo(ServerPlayer player, ManasSkillInstance storage, ResourceLocation skillId, ManasSkillInstance learned) {
        if (skillId.equals(UltimateSkills.LUCIFER.getId()) && SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) UltimateSkills.NODENS.get()).isPresent()) {
            return;
        }
        // The snapshot stays in storage after restoring, so each later creation reads it again.
        Optional<EgoInstance> stored = readStoredEgo(storage, skillId);
        if (stored.isEmpty()) {
            return;
        }
        EgoData egoData = EgoAPI.getFrom(player);
        EgoInstance snapshot = stored.get();
        String label = snapshot.getLabel();
        // If an EGO with the same label already exists, rebind it to the learned skill instead of acquiring the snapshot
        if (label != null) {
            Optional<EgoInstance> live = egoData.getEgo(label);
            if (live.isPresent()) {
                live.get().setSkill(learned);
                live.get().markDirty();
                egoData.markDirty();
                return;
            }
        }
        // With no live EGO under the snapshot's label (or no label), the snapshot object itself is
        // bound to the new instance. Dirty marking depends on acquireEgo succeeding.
        snapshot.setSkill(learned);
        snapshot.markDirty();
        if (egoData.acquireEgo(snapshot)) {
            egoData.markDirty();
        }
    }

    // endregion

    public static boolean createFromStorage(ServerPlayer player, ManasSkillInstance storage, ResourceLocation skillId) {
        // Recipient is the player, so the EGO restore step applies.
        return createFromStorage(player, storage, skillId, player);
    }

    /**
     * Ownership and counts belong to the player while the skill goes to the recipient. It fails
     * unless the id is in the stored list and registered as a Skill subclass.
     */
    public static boolean createFromStorage(ServerPlayer player, ManasSkillInstance storage, ResourceLocation skillId, LivingEntity recipient) {
        if (!ownsStorage(player) || isBlockedSkill(skillId) || isStoredNoPlundering(storage, skillId)) {
            return false;
        }
        java.util.Set<ResourceLocation> stored = readStorage(storage);
        if (!stored.contains(skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || !(skill instanceof Skill)) {
            return false;
        }
        TensuraSkillInstance created;
        // TensuraSkill builds its own learning instance for the recipient, while other skills get
        // a plain instance.
        if (skill instanceof TensuraSkill tensura) {
            created = tensura.createLearningInstance(recipient);
        } else {
            created = new TensuraSkillInstance(skill);
        }
        // Uses the stored mastery, or 0.0 if none was saved, not any mastery the recipient already
        // had.
        created.setMastery(readStoredMastery(storage, skillId));
        created.setRemoveTime(-1);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // Clear the provisional no-mastery flag.
        created.getOrCreateTag().remove("trnightmare_shub_no_mastery");
        // This mark makes consumeAllSkillsOnObtainment skip the skill, so a recreated skill is not
        // swept straight back into storage.
        ShubNiggurathHelper.markExternalTransfer(created);
        // Any existing copy on the recipient, including one with negative mastery, is forgotten
        // before the new instance is learned.
        SkillAPI.getSkillsFrom(recipient).getSkill(skill).ifPresent(cur ->
                SkillAPI.getSkillsFrom(recipient).forgetSkill(skill));
        if (!SkillHelper.learnSkill(recipient, created, -1)) {
            return false;
        }
        // Stored EGOs are only restored when the player is also the recipient.
        if (recipient == player) {
            restoreStoredEgo(player, storage, skillId, created);
        }
        // The count rises only after a successful learn, as its earlier return shows.
        incrementCreationCount(player, skillId);
        SkillAPI.getSkillsFrom(recipient).markDirty();
        storage.markDirty();
        return true;
    }

    /**
     * Eligibility comes from listDuplicationMenu (count at least 3), not from the stored list, and
     * there is no Skill-type check. Mastery is read from storage and is 0.0 when none was saved.
     */
    public static boolean duplicateSkill(ServerPlayer player, ManasSkillInstance storage, ResourceLocation skillId) {
        if (!ownsStorage(player) || isBlockedSkill(skillId) || isStoredNoPlundering(storage, skillId)) {
            return false;
        }
        List<ResourceLocation> dupList = listDuplicationMenu(player);
        if (!dupList.contains(skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return false;
        }
        TensuraSkillInstance created;
        if (skill instanceof TensuraSkill tensura) {
            created = tensura.createLearningInstance(player);
        } else {
            created = new TensuraSkillInstance(skill);
        }
        created.setMastery(readStoredMastery(storage, skillId));
        created.setRemoveTime(-1);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // Clear the provisional no-mastery flag.
        created.getOrCreateTag().remove("trnightmare_shub_no_mastery");
        ShubNiggurathHelper.markExternalTransfer(created);
        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(cur ->
                SkillAPI.getSkillsFrom(player).forgetSkill(skill));
        // Same build, forget and learn sequence as createFromStorage, always targeting the player.
        if (!SkillHelper.learnSkill(player, created, -1)) {
            return false;
        }
        // The EGO is always restored here, since the player is always the recipient.
        restoreStoredEgo(player, storage, skillId, created);
        incrementCreationCount(player, skillId);
        SkillAPI.getSkillsFrom(player).markDirty();
        storage.markDirty();
        return true;
    }

    /**
     * Copies the player's current mastery into storage. It fails when the skill is not stored, not
     * held, or its mastery is negative.
     */
    public static boolean updateStoredSkillMastery(ServerPlayer player, ManasSkillInstance storage, ResourceLocation skillId) {
        if (!ownsStorage(player) || isBlockedSkill(skillId) || isStoredNoPlundering(storage, skillId)) {
            return false;
        }
        java.util.Set<ResourceLocation> stored = readStorage(storage);
        if (!stored.contains(skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return false;
        }
        java.util.Optional<ManasSkillInstance> current = SkillAPI.getSkillsFrom(player).getSkill(skill);
        if (current.isEmpty()) {
            return false;
        }
        double mastery = current.get().getMastery();
        if (mastery < 0.0) {
            return false;
        }
        writeStoredMastery(storage, skillId, mastery);
        return true;
    }

    /**
     * Sweeps the entity's learned skills into storage, recording each one's mastery and EGO, then
     * forgets them.
     */
    public static void consumeAllSkillsOnObtainment(LivingEntity entity, ManasSkillInstance storageInstance) {
        if (!ownsStorage(entity)) {
            return;
        }
        // The existing stored set is extended and written once after the loop.
        java.util.Set<ResourceLocation> stored = readStorage(storageInstance);
        List<ManasSkill> toForget = new java.util.ArrayList<>();
        NightmareExtraSkillConfig.SkillStorage storageCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).SkillStorage;

        java.util.Set<ResourceLocation> excludedSkills = new java.util.HashSet<>();
        if (storageCfg.excludedSkillIds != null) {
            for (String skillId : storageCfg.excludedSkillIds) {
                ResourceLocation rid = ResourceLocation.tryParse(skillId);
                if (rid != null) {
                    excludedSkills.add(rid);
                }
            }
        }

        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Skips external-transfer skills (those recreated from storage), Battlewill, Magic and
            // the storage skill itself (marker).
            if (ShubNiggurathHelper.isExternalTransferSkill(si)
                    || si.getSkill() instanceof Battlewill
                    || si.getSkill() instanceof Magic
                    || si.getSkill() instanceof SkillStorageHelperMarker) {
                continue;
            }
            ManasSkill s = si.getSkill();
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(s);
            if (id == null) {
                continue;
            }
            // Only permanent skills are swept into storage; blocked ones are skipped (and remembered if NO_PLUNDERING).
            if (!SkillUtils.hasSkillPermanently(entity, s)) {
                continue;
            }
            if (isBlockedSkill(si)) {
                // Only tagged skills are remembered as barred. Nodens and Shub-Niggurath are
                // blocked by id and are not recorded.
                if (si.is(TensuraSkillTags.NO_PLUNDERING)) {
                    rememberNoPlundering(storageInstance, id);
                }
                continue;
            }
            if (excludedSkills.contains(id)) {
                continue;
            }

            // Check allowed skills config (if set, only include whitelisted skills)
            NightmareExtraSkillConfig.SkillStorage extraCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).SkillStorage;
            // Same allowlist rule as listStorageMenu: empty means allow all, and entries must be
            // full id strings.
            if (extraCfg.allowedSkillIds != null && !extraCfg.allowedSkillIds.isEmpty()) {
                if (!extraCfg.allowedSkillIds.contains(id.toString())) {
                    continue;
                }
            }

            stored.add(id);
            // Overwrites any earlier stored mastery for this id, clamped to zero.
            writeStoredMastery(storageInstance, id, si.getMastery());
            // Snapshot any story EGO attached to this skill so it follows the skill on create/duplicate
            captureStoredEgo(entity, storageInstance, id);
            // Resistance-type Skills are stored, and so become recreatable, but are not forgotten,
            // so the entity keeps them.
            boolean check = true;
            if (s instanceof Skill){
                if(((Skill) s).getType() == Skill.SkillType.RESISTANCE)
                    check = false;
            }
            if (check){
                toForget.add(s);
            }
        }
        writeStorage(storageInstance, stored);
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Forgetting happens after the loop so the learned-skill collection is not changed while
        // it is being iterated.
        for (ManasSkill s : toForget) {
            storage.forgetSkill(s);
        }
        storageInstance.markDirty();
        storage.markDirty();
    }

    /**
     * Stores a single held skill and forgets it. Unlike the sweep, it ignores permanence and the
     * config exclude and allow lists.
     */
    public static boolean destroyMemory(ServerPlayer player, ManasSkillInstance storage, ResourceLocation skillId) {
        if (!ownsStorage(player) || isBlockedSkill(skillId) || isStoredNoPlundering(storage, skillId)) {
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return false;
        }
        java.util.Optional<ManasSkillInstance> current = SkillAPI.getSkillsFrom(player).getSkill(skill);
        if (current.isEmpty()) {
            return false;
        }
        // getBoolean is false when the key is absent, so only instances carrying either flag are
        // refused.
        if (current.get().getOrCreateTag().getBoolean("trnightmare_directive_ego") || current.get().getOrCreateTag().getBoolean("AkashicStarOrderImprint")) {
            return false;
        }
        java.util.Set<ResourceLocation> stored = readStorage(storage);
        // The list is rewritten only when the id is new, since an existing entry needs no change.
        if (stored.add(skillId)) {
            writeStorage(storage, stored);
        }
        // Negative current mastery is saved as 0.0 by the clamp in writeStoredMastery.
        writeStoredMastery(storage, skillId, current.get().getMastery());
        // Snapshot the EGO so the skill->EGO link is preserved across destroyMemory / recreate
        captureStoredEgo(player, storage, skillId);
        SkillAPI.getSkillsFrom(player).forgetSkill(skill);
        SkillAPI.getSkillsFrom(player).markDirty();
        storage.markDirty();
        return true;
    }

    @Nullable
    public static ManasSkillInstance findStorageInstance(LivingEntity entity) {
        if (!ownsStorage(entity)) {
            return null;
        }
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (si.getSkill() instanceof SkillStorageHelperMarker) {
                return si;
            }
        }
        return null;
    }

    /**
     * Identifies the storage skill. findStorageInstance uses it to locate that skill, and the
     * sweep uses it to keep the storage skill from storing itself.
     */
    public interface SkillStorageHelperMarker {
    }
}
