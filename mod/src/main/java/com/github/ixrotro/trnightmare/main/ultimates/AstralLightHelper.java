/*
 * Keeps the state of the Astral Light ultimate skill: a directive imprint that binds one created
 * skill to a fixed ability slot and makes it permanent, plus a backup list and NBT snapshots of
 * the skills Astral Light created. All persistent state lives in NBT tags on the Astral Light
 * instance and on the affected skill instances, and changes are followed by markDirty on what was
 * touched. Imprinting first reverts any current imprint, then saves the target's remove time,
 * flags it as the directive ego and writes the slot. Slot writes run inside
 * runSyncingDirectiveSlot, whose thread-local flag isSyncingDirectiveSlot reports while the write
 * is in progress. Purging created skills snapshots each one before forgetting it, and
 * restoreSkillSnapshot later copies that state back into a re-created instance.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateDeepStorageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class AstralLightHelper {

    public static final String TAG_MEMORY_MODE = "AstralMemoryModeUnlocked";
    /**
     * Key on the Astral instance's tag that holds the imprinted skill id as a string; whether it
     * is present decides the result of getImprintedId.
     */
    public static final String TAG_IMPRINT = "DirectiveImprint";
    /**
     * Stored on the Astral tag at imprint time: the target's remove time from before it was set to
     * -1.
     */
    public static final String TAG_IMPRINT_PREV_REMOVE = "DirectiveImprintPrevRemove";
    /**
     * Holds the same saved remove time, but on the imprinted skill's own tag; clearDirectiveEgos
     * restores the remove time from this key.
     */
    public static final String TAG_SKILL_PREV_REMOVE = "DirectiveImprintPrevRemoveTime";
    /**
     * String list of skill ids created by Astral Light, kept on the Astral tag.
     */
    public static final String TAG_CREATED_BACKUP = "AstralCreatedSkills";
    /**
     * Compound on the Astral tag, keyed by skill id string, whose values are serialized skill
     * instances with SpatialStorage stripped.
     */
    public static final String TAG_SKILL_SNAPSHOTS = "AstralSkillSnapshots";
    /**
     * Boolean flag on a skill instance marking it as the imprinted skill; isImprinted counts it as
     * imprinted whatever the Astral tag says.
     */
    public static final String DIRECTIVE_EGO_TAG = "trnightmare_directive_ego";
    public static final String ANTI_SKILL_CREATE_COUNT = "trnightmare_anti_skill_creates";
    /**
     * Preset and slot index of the directive slot; every slot read and write in this class uses
     * this pair.
     */
    public static final int DIRECTIVE_PRESET = 8;
    public static final int DIRECTIVE_SLOT = 2;

    private static final String SPATIAL_STORAGE_KEY = "SpatialStorage";

    /**
     * True only while runSyncingDirectiveSlot runs its action on this thread; starts as false on
     * every thread.
     */
    private static final ThreadLocal<Boolean> SYNCING_DIRECTIVE_SLOT =
            ThreadLocal.withInitial(() -> false);

    private AstralLightHelper() {}

    public static boolean hasAstralSkill(LivingEntity living) {
        return SkillAPI.getSkillsFrom(living)
                .getSkill(UltimateSkills.ASTRAL_LIGHT.get())
                .isPresent();
    }

    public static boolean hasDeepStorage(LivingEntity living) {
        return UltimateDeepStorageHelper.hasDeepStorage(living);
    }

    public static boolean isSyncingDirectiveSlot() {
        return Boolean.TRUE.equals(SYNCING_DIRECTIVE_SLOT.get());
    }

    /**
     * An Astral imprint with a parseable id is checked first; failing that, an Akashic star-order
     * imprint also counts.
     */
    public static boolean hasDirectiveImprint(LivingEntity living) {
        ManasSkillInstance astral = astralInstance(living);
        if (astral != null && getImprintedId(astral) != null) return true;
        ManasSkillInstance akashic = AkashicRecordsHelper.akashicInstance(living);
        return akashic != null && AkashicRecordsHelper.getStarOrderImprint(akashic) != null;
    }

    @Nullable
    public static AbilitySlot getDirectiveSlot(LivingEntity living) {
        // Returns null both when there is no imprint and when the entity has no ability storage.
        if (!hasDirectiveImprint(living)) return null;
        IAbility ability = TensuraStorages.getAbilityFrom(living);
        return ability == null ? null : ability.getAbilitySlot(DIRECTIVE_PRESET, DIRECTIVE_SLOT);
    }

    public static void clearDirectiveAbilitySlot(ServerPlayer player) {
        if (!hasAstralSkill(player)) {
            return;
        }
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        runSyncingDirectiveSlot(() -> {
            // Clearing writes a null skill with mode 0 into the directive slot.
            ability.setAbilitySlot(DIRECTIVE_PRESET, DIRECTIVE_SLOT, null, 0);
            ability.markDirty();
        });
    }

    /** Sync preset 8 slot 2 with the imprinted skill (clears if no imprint). */
    public static void syncDirectiveAbilitySlot(ServerPlayer player) {
        ManasSkillInstance astral = astralInstance(player);
        if (astral == null) return;

        ResourceLocation imprintedId = getImprintedId(astral);
        // With no imprint, or an id that cannot be parsed, the slot is cleared instead of synced.
        if (imprintedId == null) {
            clearDirectiveAbilitySlot(player);
            return;
        }

        // If the id is not registered, or the player no longer has that skill, the method returns
        // and leaves the slot as it is.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(imprintedId);
        if (skill == null) return;

        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(player).getSkill(skill);
        if (opt.isEmpty()) return;

        ManasSkillInstance instance = opt.get();
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        AbilitySlot current = ability.getAbilitySlot(DIRECTIVE_PRESET, DIRECTIVE_SLOT);
        // When the slot already holds this skill its mode is kept, so a resync does not reset it;
        // otherwise the skill's active mode is used.
        int mode = current.getSkill() == skill
                ? current.getMode()
                : SkillInstanceCompat.getActiveMode(player, instance);

        // The ego flag and permanent remove time are written only when the flag is missing, so
        // repeat syncs do not mark the instance dirty again.
        if (!instance.getOrCreateTag().getBoolean(DIRECTIVE_EGO_TAG)) {
            instance.getOrCreateTag().putBoolean(DIRECTIVE_EGO_TAG, true);
            instance.setRemoveTime(-1);
            instance.markDirty();
        }

        runSyncingDirectiveSlot(() -> {
            ability.setAbilitySlot(DIRECTIVE_PRESET, DIRECTIVE_SLOT, skill, mode);
            ability.markDirty();
        });
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    private static void runSyncingDirectiveSlot(Runnable action) {
        SYNCING_DIRECTIVE_SLOT.set(true);
        try {
            action.run();
        } finally {
            // remove() resets the flag to its initial false even if the action throws.
            SYNCING_DIRECTIVE_SLOT.remove();
        }
    }

    /** Preset index following the active one: (active + 1) % 9 */
    public static int linkedPreset(IAbility ability) {
        // Worked example: active preset 3 gives 4, and active preset 8 wraps to 0.
        return (ability.getActivePreset() + 1) % 9;
    }

    public static ManasSkillInstance astralInstance(LivingEntity living) {
        return SkillAPI.getSkillsFrom(living)
                .getSkill(UltimateSkills.ASTRAL_LIGHT.get())
                .orElse(null);
    }

    public static ResourceLocation astralSkillId() {
        return UltimateSkills.ASTRAL_LIGHT.getId();
    }

    public static boolean isAstralCreated(ManasSkillInstance instance) {
        // Creator is stored as a string id; an absent key means the skill has no recorded creator.
        String creator = instance.getOrCreateTag().getString("Creator");
        if (creator.isEmpty()) return false;
        try {
            // A Creator value that cannot be parsed counts as not created by Astral Light.
            return ResourceLocation.parse(creator).equals(astralSkillId());
        } catch (Exception ignored) {
            return false;
        }
    }

    @Nullable
    public static ResourceLocation getImprintedId(ManasSkillInstance astral) {
        CompoundTag tag = astral.getOrCreateTag();
        // A missing key and an id that cannot be parsed both yield null.
        if (!tag.contains(TAG_IMPRINT)) return null;
        try {
            return ResourceLocation.parse(tag.getString(TAG_IMPRINT));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isImprinted(ManasSkillInstance instance, ManasSkillInstance astral) {
        // The ego flag alone is enough, so a flagged instance counts as imprinted even if the
        // Astral tag names another skill.
        if (instance.getOrCreateTag().getBoolean(DIRECTIVE_EGO_TAG)) {
            return true;
        }
        ResourceLocation imprinted = getImprintedId(astral);
        return imprinted != null && imprinted.equals(instance.getSkillId());
    }

    public static List<ResourceLocation> listImprintTargetIds(ServerPlayer player) {
        ManasSkillInstance astral = astralInstance(player);
        if (astral == null) return List.of();
        ResourceLocation imprinted = getImprintedId(astral);

        // Keeps learned skills created by Astral Light, minus Astral Light itself and the current
        // imprint, removes duplicates, and sorts by path only, so "b:alpha" comes before "a:beta".
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(AstralLightHelper::isAstralCreated)
                .filter(si -> !si.getSkill().equals(UltimateSkills.ASTRAL_LIGHT.get()))
                .map(ManasSkillInstance::getSkillId)
                .filter(id -> imprinted == null || !id.equals(imprinted))
                .distinct()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .toList();
    }

    /**
     * Undoes imprint marks on every learned skill: it restores any saved remove time, drops both
     * keys, and marks dirty only the instances it changed.
     */
    public static void clearDirectiveEgos(LivingEntity living) {
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(living).getLearnedSkills()) {
            CompoundTag tag = si.getOrCreateTag();
            boolean dirty = false;
            if (tag.contains(TAG_SKILL_PREV_REMOVE)) {
                si.setRemoveTime(tag.getInt(TAG_SKILL_PREV_REMOVE));
                tag.remove(TAG_SKILL_PREV_REMOVE);
                dirty = true;
            }
            if (tag.contains(DIRECTIVE_EGO_TAG)) {
                tag.remove(DIRECTIVE_EGO_TAG);
                dirty = true;
            }
            if (dirty) si.markDirty();
        }
    }

    private static void restoreImprintedRemoveTime(ManasSkillInstance skill, int prevRemove) {
        skill.setRemoveTime(prevRemove);
    }

    /**
     * Prefers the value saved on the skill itself, then the one on the Astral tag, and falls back
     * to -1.
     */
    private static int readSavedRemoveTime(CompoundTag skillTag, CompoundTag astralTag) {
        if (skillTag.contains(TAG_SKILL_PREV_REMOVE)) {
            return skillTag.getInt(TAG_SKILL_PREV_REMOVE);
        }
        if (astralTag.contains(TAG_IMPRINT_PREV_REMOVE)) {
            return astralTag.getInt(TAG_IMPRINT_PREV_REMOVE);
        }
        return -1;
    }

    /** Adds the created skill id to the Astral backup list if it is not already there. */
    public static void recordCreatedSkill(ManasSkillInstance astral, ResourceLocation createdId) {
        CompoundTag tag = astral.getOrCreateTag();
        // Type 8 selects string entries; a missing list comes back empty, which is why it is put
        // back into the tag after the add.
        ListTag list = tag.getList(TAG_CREATED_BACKUP, 8);
        String id = createdId.toString();
        for (int i = 0; i < list.size(); i++) {
            // A duplicate id leaves the list unchanged but still marks the instance dirty.
            if (id.equals(list.getString(i))) {
                astral.markDirty();
                return;
            }
        }
        list.add(StringTag.valueOf(id));
        tag.put(TAG_CREATED_BACKUP, list);
        astral.markDirty();
    }

    public static void syncCreatedBackup(ServerPlayer player, ManasSkillInstance astral) {
        // Rebuilds the list from the skills the player has now learned, so ids of skills no longer
        // learned drop out.
        ListTag list = new ListTag();
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (isAstralCreated(si)) {
                list.add(StringTag.valueOf(si.getSkillId().toString()));
            }
        }
        astral.getOrCreateTag().put(TAG_CREATED_BACKUP, list);
        astral.markDirty();
    }

    private static CompoundTag snapshotCompound(ManasSkillInstance skill) {
        CompoundTag nbt = skill.copy().serialize(new CompoundTag());
        // Type 10 checks that the nested "tag" entry is a compound before the SpatialStorage key
        // is removed from it.
        if (nbt.contains("tag", 10)) {
            nbt.getCompound("tag").remove(SPATIAL_STORAGE_KEY);
        }
        return nbt;
    }

    public static void snapshotSkillBeforeForget(ManasSkillInstance astral, ManasSkillInstance skill) {
        // The imprinted skill is never snapshotted.
        if (isImprinted(skill, astral)) return;
        // getCompound gives an empty compound when the key is absent, so the put below is what
        // stores a new snapshot map.
        CompoundTag snapshots = astral.getOrCreateTag().getCompound(TAG_SKILL_SNAPSHOTS);
        snapshots.put(skill.getSkillId().toString(), snapshotCompound(skill));
        astral.getOrCreateTag().put(TAG_SKILL_SNAPSHOTS, snapshots);
        astral.markDirty();
    }

    public static void restoreSkillSnapshot(ManasSkillInstance astral, ManasSkillInstance created) {
        CompoundTag snapshots = astral.getOrCreateTag().getCompound(TAG_SKILL_SNAPSHOTS);
        String key = created.getSkillId().toString();
        // Returns without doing anything unless a compound snapshot exists for this skill id.
        if (!snapshots.contains(key, 10)) return;
        try {
            ManasSkillInstance snap = ManasSkillInstance.fromNBT(snapshots.getCompound(key));
            created.setMastery(snap.getMastery());
            created.setRemoveTime(snap.getRemoveTime());
            created.setToggled(snap.isToggled());

            CompoundTag createdTag = created.getOrCreateTag();
            // The live instance's Creator is saved here, every other snapshot key is copied over,
            // and Creator is then written back, so restoring never changes who created the skill.
            String creator = createdTag.getString("Creator");
            CompoundTag snapTag = snap.getOrCreateTag();
            for (String tagKey : snapTag.getAllKeys()) {
                if ("Creator".equals(tagKey)) continue;
                createdTag.put(tagKey, snapTag.get(tagKey).copy());
            }
            if (!creator.isEmpty()) {
                createdTag.putString("Creator", creator);
            }
            // SpatialStorage is removed from the live instance's tag as well, not just left out of
            // the snapshot.
            createdTag.remove(SPATIAL_STORAGE_KEY);

            created.markDirty();
            // A snapshot is used once: it is removed after a successful restore, and also when
            // reading it throws.
            snapshots.remove(key);
            astral.getOrCreateTag().put(TAG_SKILL_SNAPSHOTS, snapshots);
            astral.markDirty();
        } catch (Exception ignored) {
            snapshots.remove(key);
            astral.markDirty();
        }
    }

    /**
     * Forget every live astral-created skill except imprint target and optional keep,
     * snapshotting each one before it is forgotten.
     */
    public static void purgeStaleAstralCreates(ServerPlayer player, ManasSkillInstance astral,
                                               @Nullable ResourceLocation keepId) {
        ResourceLocation imprinted = getImprintedId(astral);
        Skills storage = SkillAPI.getSkillsFrom(player);
        // Iterates a copy because forgetSkill changes the learned collection during the loop.
        List<ManasSkillInstance> learned = new ArrayList<>(storage.getLearnedSkills());
        for (ManasSkillInstance si : learned) {
            if (!isAstralCreated(si)) continue;
            ResourceLocation id = si.getSkillId();
            if (keepId != null && id.equals(keepId)) continue;
            if (imprinted != null && id.equals(imprinted)) continue;
            snapshotSkillBeforeForget(astral, si);
            storage.forgetSkill(si.getSkill());
        }
        // The backup list is rebuilt after forgetting, so it lists only the created skills that
        // remain.
        syncCreatedBackup(player, astral);
        storage.markDirty();
    }

    public static void revertCurrentImprint(ServerPlayer player, ManasSkillInstance astral) {
        CompoundTag at = astral.getOrCreateTag();
        // With no imprint, stray ego flags and the slot are still cleared.
        if (!at.contains(TAG_IMPRINT)) {
            clearDirectiveEgos(player);
            clearDirectiveAbilitySlot(player);
            return;
        }
        ResourceLocation id;
        try {
            id = ResourceLocation.parse(at.getString(TAG_IMPRINT));
        } catch (Exception e) {
            // An imprint id that cannot be parsed is discarded together with its saved remove
            // time.
            at.remove(TAG_IMPRINT);
            at.remove(TAG_IMPRINT_PREV_REMOVE);
            clearDirectiveEgos(player);
            clearDirectiveAbilitySlot(player);
            astral.markDirty();
            return;
        }
        Skills storage = SkillAPI.getSkillsFrom(player);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill != null) {
            storage.getSkill(skill).ifPresent(si -> {
                // The imprinted skill is forgotten only if it still carries the ego flag.
                if (si.getOrCreateTag().getBoolean(DIRECTIVE_EGO_TAG)) {
                    storage.forgetSkill(skill);
                }
            });
        }
        at.remove(TAG_IMPRINT);
        at.remove(TAG_IMPRINT_PREV_REMOVE);
        clearDirectiveAbilitySlot(player);
        astral.markDirty();
        storage.markDirty();
    }

    /**
     * Directive Imprint: binds the existing target skill instance to the directive slot
     * and makes it permanent. No duplicate is granted.
     */
    public static boolean applyDirectiveImprint(ServerPlayer player, ManasSkillInstance astral,
                                                 ManasSkill targetSkill) {
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(player).getSkill(targetSkill);
        // Returns false without changing anything unless the target is learned and was created by
        // Astral Light or Akashic Records.
        if (opt.isEmpty()) return false;
        ManasSkillInstance target = opt.get();
        if (!isAstralCreated(target) && !AkashicRecordsHelper.isAkashicCreated(target)) return false;

        // The mode is read before revertCurrentImprint clears the slot.
        int mode = SkillInstanceCompat.getActiveMode(player, target);
        revertCurrentImprint(player, astral);

        // Example: a target with remove time 600 stores 600 in both its own tag and the Astral
        // tag, then becomes -1 (permanent); clearDirectiveEgos later sets it back to 600.
        int prevRemove = target.getRemoveTime();
        CompoundTag skillTag = target.getOrCreateTag();
        skillTag.putInt(TAG_SKILL_PREV_REMOVE, prevRemove);
        skillTag.putBoolean(DIRECTIVE_EGO_TAG, true);
        target.setRemoveTime(-1);
        target.markDirty();

        CompoundTag at = astral.getOrCreateTag();
        at.putString(TAG_IMPRINT, target.getSkillId().toString());
        at.putInt(TAG_IMPRINT_PREV_REMOVE, prevRemove);
        astral.markDirty();

        IAbility ability = TensuraStorages.getAbilityFrom(player);
        runSyncingDirectiveSlot(() -> {
            ability.setAbilitySlot(DIRECTIVE_PRESET, DIRECTIVE_SLOT, targetSkill, mode);
            ability.markDirty();
        });
        SkillAPI.getSkillsFrom(player).markDirty();

        // Passing true shows the confirmation as an action-bar overlay instead of a chat line.
        player.displayClientMessage(Component.translatable(
                "trnightmare.astral_light.directive_imprint.done",
                target.getChatDisplayName(true)), true);
        return true;
    }

    public static void restoreFromAstralBackup(ServerPlayer player, ManasSkillInstance astral) {
        // First phase: the imprinted skill gets its ego flag and permanence back if they are
        // missing, and the slot is resynced.
        ResourceLocation imprinted = getImprintedId(astral);
        if (imprinted != null) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(imprinted);
            if (skill != null) {
                SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(si -> {
                    if (!si.getOrCreateTag().getBoolean(DIRECTIVE_EGO_TAG)) {
                        si.getOrCreateTag().putBoolean(DIRECTIVE_EGO_TAG, true);
                        si.setRemoveTime(-1);
                        si.markDirty();
                    }
                });
            }
            // Runs even when the registry lookup fails; syncDirectiveAbilitySlot then returns
            // early by itself.
            syncDirectiveAbilitySlot(player);
        }

        CompoundTag tag = astral.getOrCreateTag();
        if (!tag.contains(TAG_CREATED_BACKUP)) return;

        // Second phase: backup ids are parsed into a set, which drops duplicates, and entries that
        // cannot be parsed are skipped.
        Set<ResourceLocation> tracked = new HashSet<>();
        ListTag list = tag.getList(TAG_CREATED_BACKUP, 8);
        for (int i = 0; i < list.size(); i++) {
            try {
                tracked.add(ResourceLocation.parse(list.getString(i)));
            } catch (Exception ignored) {}
        }
        for (ResourceLocation id : tracked) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) continue;
            SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(si -> {
                // Writes back a missing or different Creator for listed skills that are still
                // learned, so isAstralCreated matches them again; ids of skills no longer learned
                // are ignored.
                if (!isAstralCreated(si)) {
                    si.getOrCreateTag().putString("Creator", astralSkillId().toString());
                    si.markDirty();
                }
            });
        }
    }
}
