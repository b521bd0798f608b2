/*
 * Static helpers that keep a set of skill IDs as a string list in a skill instance's NBT, fill
 * that set from Lucifer's storage, and teach a player fresh instances of stored skills. Per-skill
 * creation counts live in a compound under the entity's persistent-data attachment. Each
 * successful create or duplicate raises that count, and duplicateFromArroganz only proceeds once
 * the count has reached DUPLICATE_THRESHOLD. Observed skills go either into this storage or into a
 * separate storage skill, and the second path can also teach the skill as a sub-skill. Both kinds
 * of skill instance are found by scanning the learned skills for a marker interface.
 */
package com.github.ixrotro.trnightmare.ability.skill.arroganz;

import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensHelper;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class ArroganzHelper {

    public static final String TAG_ARROGANZ_STORAGE = "arroganz_skill_storage";
    public static final String TAG_CREATION_COUNTS = "arroganz_creation_counts";
    public static final String PERSIST_ROOT = "trnightmare_arroganz";
    /**
     * Minimum creation count needed before duplicateFromArroganz proceeds: a stored count of 2
     * returns false, and a count of 3 or more continues.
     */
    public static final int DUPLICATE_THRESHOLD = 3;

    private ArroganzHelper() {}

    // ── NBT root helper
    // ────────────────────────────────────────────────────────────────

    private static CompoundTag root(LivingEntity entity) {
        // The compound is created on first use, and getCompound returns the stored tag itself, so
        // callers' edits land in the attachment.
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        if (!data.contains(PERSIST_ROOT)) data.put(PERSIST_ROOT, new CompoundTag());
        return data.getCompound(PERSIST_ROOT);
    }

    // ── Storage helpers ───────────────────────────────────────────────────────

    private static Set<ResourceLocation> readStorage(ManasSkillInstance inst) {
        // List type 8 is the NBT string tag. Unparseable entries are dropped, duplicates collapse
        // in the set, and the stored order is lost.
        Set<ResourceLocation> out = new HashSet<>();
        var tag = inst.getOrCreateTag();
        if (!tag.contains(TAG_ARROGANZ_STORAGE)) return out;
        ListTag list = tag.getList(TAG_ARROGANZ_STORAGE, 8);
        for (Tag t : list) {
            ResourceLocation id = ResourceLocation.tryParse(t.getAsString());
            if (id != null) out.add(id);
        }
        return out;
    }

    /**
     * Replaces the whole list, so entries come out in HashSet iteration order rather than
     * insertion order.
     */
    private static void writeStorage(ManasSkillInstance inst, Set<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) list.add(StringTag.valueOf(id.toString()));
        inst.getOrCreateTag().put(TAG_ARROGANZ_STORAGE, list);
        inst.markDirty();
    }

    /**
     * Bulk consume: if the entity has Lucifer, merges its shared storage and
     * copies every registered skill from it into Arroganz's storage.
     */
    public static void consumeAllCopiedOnObtainment(LivingEntity entity, ManasSkillInstance inst) {
        Set<ResourceLocation> stored = readStorage(inst);

        // Pull Lucifer's storage after merging the shared skill storage into it.
        Optional<ManasSkillInstance> luciferOpt = SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.LUCIFER.get());
        if (luciferOpt.isPresent()) {
            ManasSkillInstance lucifer = luciferOpt.get();
            // The merge runs before the read below, so the list includes entries from the shared
            // storage.
            LuciferNodensCopyHelper.mergeSharedSkillStorage(entity, lucifer);

            // After merge, read the combined storage list.
            List<ResourceLocation> lucList = NodensHelper.readStorage2(lucifer);
            for (ResourceLocation id : lucList) {
                // Keeps only non-null IDs that still resolve in the skill registry.
                if (id != null && SkillAPI.getSkillRegistry().get(id) != null) stored.add(id);
            }
            LuciferNodensCopyHelper.luci$CopyStorage(inst, UltimateSkills.LUCIFER.get(), entity);
            LuciferNodensCopyHelper.syncSharedCopyStomach(entity, inst);
        }
        // Runs whether or not Lucifer is present. Without Lucifer it rewrites the existing set,
        // which still drops any entries that failed to parse.
        writeStorage(inst, stored);
        inst.markDirty();
    }

    // ── List Arroganz storage ─────────────────────────────────────────────────

    /**
     * Lists the registered skills in Arroganz's storage, sorted by path.
     * Stored as NBT list under TAG_ARROGANZ_STORAGE.
     */
    public static List<ResourceLocation> listArroganzMenu(LivingEntity entity, ManasSkillInstance inst) {
        Set<ResourceLocation> stored = readStorage(inst);
        java.util.ArrayList<ResourceLocation> out = new java.util.ArrayList<>(stored);
        // Filter out anything no longer registered (mod uninstall etc.)
        out.removeIf(id -> SkillAPI.getSkillRegistry().get(id) == null);
        // Sorting uses only the path, so IDs with the same path in different namespaces keep their
        // relative hash-set order.
        out.sort(java.util.Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    public static boolean hasStoredSkill(ManasSkillInstance nodens, ResourceLocation skillId) {
        // Checks the skill_storage_items list, not the TAG_ARROGANZ_STORAGE set.
        return readStorage2(nodens).contains(skillId);
    }

    /** Read the skill_storage_items NBT list. Returns empty list if absent. */
    public static List<ResourceLocation> readStorage2(ManasSkillInstance nodens) {
        // Unlike readStorage, this keeps order and duplicates, and it adds null for any entry that
        // tryParse rejects.
        List<ResourceLocation> list = new java.util.ArrayList<>();
        var tag = nodens.getOrCreateTag();
        if (!tag.contains("skill_storage_items")) return list;
        for (var entry : tag.getList("skill_storage_items", 8)) {
            list.add(ResourceLocation.tryParse(entry.getAsString()));
        }
        return list;
    }

    /** Same list as the Arroganz storage menu. */
    public static List<ResourceLocation> listAlterationMenu(LivingEntity entity, ManasSkillInstance inst) {
        return listArroganzMenu(entity, inst);
    }

    /** Always empty. */
    public static List<ResourceLocation> listAbyssWeaponMenu(LivingEntity entity, ManasSkillInstance inst) {
        return java.util.List.of();
    }

    /**
     * Creates a copy of a skill held in Arroganz storage. The storage entry
     * is kept; the creation count for the skill is incremented.
     */
    public static boolean createFromArroganz(ServerPlayer player,
                                             ManasSkillInstance inst,
                                             ResourceLocation skillId) {
        // Succeeds only if the ID is in storage and resolves to a registered skill that extends
        // Tensura's Skill class.
        Set<ResourceLocation> stored = readStorage(inst);
        if (!stored.contains(skillId)) return false;
        // Only registered Tensura skills can be created.
        io.github.manasmods.manascore.skill.api.ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null || !(skill instanceof io.github.manasmods.tensura.ability.skill.Skill ts)) return false;
        // TensuraSkill subclasses build their own learning instance, and any other skill gets a
        // plain TensuraSkillInstance.
        io.github.manasmods.tensura.ability.TensuraSkillInstance created = (skill instanceof io.github.manasmods.tensura.ability.TensuraSkill tensura) ? tensura.createLearningInstance(player) : new io.github.manasmods.tensura.ability.TensuraSkillInstance(skill);
        created.setMastery(0.0);
        created.setRemoveTime(-1);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // If learning fails, the method returns before the flag and count updates below, so a
        // failure leaves no trace.
        boolean ok = io.github.manasmods.tensura.ability.SkillHelper.learnSkill(player, created, -1);
        if (!ok) return false;

        // The flag is set on the instance the player holds after learning, which is looked up
        // again from the player's skills rather than taken from created.
        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(inst2 -> {
            inst2.getOrCreateTag().putBoolean("EgoKilled", true);
            inst2.markDirty();
        });

        // Incremented only after a successful learn, so failed attempts never count toward
        // DUPLICATE_THRESHOLD.
        incrementCreationCount(player, skillId);
        inst.markDirty();
        return true;
    }

    /**
     * Duplicate path — only fires after the user has minted ≥
     * DUPLICATE_THRESHOLD copies of {@code skillId}.
     * Doesn't consume storage; just creates a second instance.
     */
    public static boolean duplicateFromArroganz(ServerPlayer player,
                                                ManasSkillInstance inst,
                                                ResourceLocation skillId) {
        // getInt returns 0 for a missing key. Unlike createFromArroganz, this path does not check
        // storage membership or whether the skill extends Skill.
        var counts = root(player).getCompound(TAG_CREATION_COUNTS);
        int prior = counts.getInt(skillId.toString());
        if (prior < DUPLICATE_THRESHOLD) return false;

        io.github.manasmods.manascore.skill.api.ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return false;

        io.github.manasmods.tensura.ability.TensuraSkillInstance created = (skill instanceof io.github.manasmods.tensura.ability.TensuraSkill tensura) ? tensura.createLearningInstance(player) : new io.github.manasmods.tensura.ability.TensuraSkillInstance(skill);
        created.setMastery(0.0);
        created.setRemoveTime(-1);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        boolean ok = io.github.manasmods.tensura.ability.SkillHelper.learnSkill(player, created, -1);
        if (!ok) return false;

        SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(inst2 -> {
            inst2.getOrCreateTag().putBoolean("EgoKilled", true);
            inst2.markDirty();
        });

        incrementCreationCount(player, skillId);
        return true;
    }

    /**
     * The put is needed on the first increment: when the key is absent, getCompound returns a new
     * detached tag. For example, the first call writes 1 into a fresh tag, and that tag is only
     * attached by the put.
     */
    private static void incrementCreationCount(LivingEntity entity, ResourceLocation id) {
        var counts = root(entity).getCompound(TAG_CREATION_COUNTS);
        counts.putInt(id.toString(), counts.getInt(id.toString()) + 1);
        root(entity).put(TAG_CREATION_COUNTS, counts);
    }

    // ── Observation hook ──────────────────────────────────────────────────────

    /** Does nothing; passive observation is disabled. */
    public static void tickObservation(LivingEntity entity) {
    }

    /**
     * Record an observed skill in Arroganz's own storage.
     */
    public static void recordObservedSkill(LivingEntity observer, ResourceLocation skillId) {
        // Does nothing when the observer has no Arroganz skill or the ID is null. The set is
        // rewritten only when the ID is new.
        ManasSkillInstance inst = findArroganzInstance(observer);
        if (inst == null) return;
        Set<ResourceLocation> stored = readStorage(inst);
        if (skillId == null) return;
        if (stored.add(skillId)) writeStorage(inst, stored);
    }

    /**
     * Variant that stores the skill in the user's Skill Storage and, if
     * Arroganz is present, also teaches it as a sub-skill for the given mode.
     */
    public static void recordObservedSkill2(LivingEntity observer, ResourceLocation skillId, int mode) {
        // Writes to the separate storage skill first, then tries to teach the sub-skill even if
        // the ID was already stored.
        ManasSkillInstance inst = findStorageInstance(observer);
        if (inst == null) return;
        Set<ResourceLocation> stored = SkillStorageHelper.readStorage(inst);
        if (skillId == null) return;
        if (stored.add(skillId)) {
            SkillStorageHelper.writeStorage(inst, stored);
        }
        ManasSkillInstance inst2 = findArroganzInstance(observer);
        if (inst2 == null) return;

        // Learn as a sub-skill if Arroganz is a sub-ability holder and the ID is registered.
        if (SkillAPI.getSkillRegistry().get(skillId) != null
                && inst2.getSkill() instanceof ISubAbilityModeHolder holder) {
            holder.learnSubSkill(inst2, observer, SkillAPI.getSkillRegistry().get(skillId), mode, 30.0);
        }
    }

    /**
     * Skills implementing this interface are what findArroganzInstance recognizes as the Arroganz
     * skill.
     */
    public interface ArroganzHelperMarker { }

    @Nullable
    public static ManasSkillInstance findArroganzInstance(LivingEntity entity) {
        // Returns the first learned skill carrying the marker, or null if none does.
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (si.getSkill() instanceof ArroganzHelper.ArroganzHelperMarker) return si;
        }
        return null;
    }

    @Nullable
    public static ManasSkillInstance findStorageInstance(LivingEntity entity) {
        // Same scan as findArroganzInstance, but it matches the SkillStorageHelper marker instead.
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (si.getSkill() instanceof SkillStorageHelper.SkillStorageHelperMarker) return si;
        }
        return null;
    }
}
