/*
 * Keeps a skill instance's blessing loadout as two lists of resource-id strings in its NBT tag:
 * unlocked blessings and equipped blessings. Every read goes through readIdList and every write
 * through writeIdList, which both drop duplicates. Each setter marks the holder dirty, and the
 * mutators work on copies and write back only when something changed. Further helpers operate on
 * the holder's sub-skill instances: toggling a blessing and firing its hooks, adding a passive
 * sub-skill through the unlock event, checking whether a blessing is equipped on its parent, and
 * ticking equipped toggled blessings with pre and post tick events. normalizeHolderModes resets
 * out-of-range preset modes for the holder skill.
 */
package com.github.ixrotro.trnightmare.util;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityPreset;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class BlessingLoadoutHelper {
    public static final String TAG_UNLOCKED_BLESSINGS = "UnlockedBlessings";
    public static final String TAG_EQUIPPED_BLESSINGS = "EquippedBlessings";

    private BlessingLoadoutHelper() {
    }

    /**
     * True if either key holds a list, even an empty one. Unequipping every blessing still leaves
     * an empty equipped list, so initializeFromSubInstances will not reseed after that.
     */
    public static boolean hasBlessingLoadoutData(ManasSkillInstance holder) {
        CompoundTag tag = holder.getOrCreateTag();
        return tag.contains(TAG_UNLOCKED_BLESSINGS, Tag.TAG_LIST)
                || tag.contains(TAG_EQUIPPED_BLESSINGS, Tag.TAG_LIST);
    }

    /**
     * One-time seeding that runs only while neither list exists. It collects the registry ids of
     * sub-instances that pass the filter, in map iteration order, and both unlocks and equips all
     * of them. If nothing matches, nothing is written, so a later call tries again.
     */
    public static void initializeFromSubInstances(ManasSkillInstance holder,
                                                  Predicate<ManasSkill> blessingFilter) {
        if (hasBlessingLoadoutData(holder)) {
            return;
        }

        LinkedHashSet<ResourceLocation> blessingIds = new LinkedHashSet<>();
        for (Map.Entry<ManasSkill, ManasSkillInstance> entry : holder.getSubInstances().entrySet()) {
            ManasSkill skill = entry.getKey();
            if (skill == null || !blessingFilter.test(skill)) {
                continue;
            }
            // Skills with no registry id are skipped rather than stored as null.
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null) {
                blessingIds.add(id);
            }
        }

        if (blessingIds.isEmpty()) {
            return;
        }

        setUnlockedBlessingIds(holder, blessingIds);
        setEquippedBlessingIds(holder, blessingIds);
    }

    /**
     * Each call returns a new list parsed from the tag, so callers can modify the result without
     * touching stored data.
     */
    public static List<ResourceLocation> getUnlockedBlessingIds(ManasSkillInstance holder) {
        return readIdList(holder.getOrCreateTag(), TAG_UNLOCKED_BLESSINGS);
    }

    public static List<ResourceLocation> getEquippedBlessingIds(ManasSkillInstance holder) {
        return readIdList(holder.getOrCreateTag(), TAG_EQUIPPED_BLESSINGS);
    }

    /**
     * writeIdList removes nulls and duplicates, keeping the first occurrence. The holder is marked
     * dirty on every call, even if the content is unchanged.
     */
    public static void setUnlockedBlessingIds(ManasSkillInstance holder, Iterable<ResourceLocation> ids) {
        writeIdList(holder.getOrCreateTag(), TAG_UNLOCKED_BLESSINGS, ids);
        holder.markDirty();
    }

    public static void setEquippedBlessingIds(ManasSkillInstance holder, Iterable<ResourceLocation> ids) {
        writeIdList(holder.getOrCreateTag(), TAG_EQUIPPED_BLESSINGS, ids);
        holder.markDirty();
    }

    public static boolean hasUnlockedBlessing(ManasSkillInstance holder, ResourceLocation blessingId) {
        return getUnlockedBlessingIds(holder).contains(blessingId);
    }

    /**
     * A null or unregistered skill counts as not equipped.
     */
    public static boolean isBlessingEquipped(ManasSkillInstance holder, ManasSkill skill) {
        ResourceLocation id = skill == null ? null : SkillAPI.getSkillRegistry().getId(skill);
        return id != null && getEquippedBlessingIds(holder).contains(id);
    }

    /**
     * Unlocks the id and, if equip is true, also equips it; no slot limit is checked here, unlike
     * equipBlessing. Returns true only if a list changed. For example, an already unlocked id with
     * equip false returns false and writes nothing.
     */
    public static boolean addBlessing(ManasSkillInstance holder, ResourceLocation blessingId, boolean equip) {
        if (blessingId == null) {
            return false;
        }

        List<ResourceLocation> unlocked = new ArrayList<>(getUnlockedBlessingIds(holder));
        List<ResourceLocation> equipped = new ArrayList<>(getEquippedBlessingIds(holder));
        boolean changed = false;

        if (!unlocked.contains(blessingId)) {
            unlocked.add(blessingId);
            changed = true;
        }
        if (equip && !equipped.contains(blessingId)) {
            equipped.add(blessingId);
            changed = true;
        }
        if (!changed) {
            return false;
        }

        setUnlockedBlessingIds(holder, unlocked);
        setEquippedBlessingIds(holder, equipped);
        return true;
    }

    /**
     * A maxEquipSlots of zero or less always yields false.
     */
    public static boolean hasFreeEquipSlot(ManasSkillInstance holder, int maxEquipSlots) {
        return maxEquipSlots > 0 && getEquippedBlessingIds(holder).size() < maxEquipSlots;
    }

    /**
     * Requires the id to be unlocked, not already equipped, and the equipped count below
     * maxEquipSlots. For example, with max 2 and [a, b] already equipped, equipping c returns
     * false.
     */
    public static boolean equipBlessing(ManasSkillInstance holder, ResourceLocation blessingId, int maxEquipSlots) {
        if (blessingId == null || maxEquipSlots <= 0 || !hasUnlockedBlessing(holder, blessingId)) {
            return false;
        }

        List<ResourceLocation> equipped = new ArrayList<>(getEquippedBlessingIds(holder));
        if (equipped.contains(blessingId)) {
            return false;
        }
        if (equipped.size() >= maxEquipSlots) {
            return false;
        }

        equipped.add(blessingId);
        setEquippedBlessingIds(holder, equipped);
        return true;
    }

    public static boolean unequipBlessing(ManasSkillInstance holder, ResourceLocation blessingId) {
        if (blessingId == null) {
            return false;
        }
        List<ResourceLocation> equipped = new ArrayList<>(getEquippedBlessingIds(holder));
        // removeIf drops every matching entry and returns false when the id was not equipped; the
        // unlocked list is left untouched.
        if (!equipped.removeIf(blessingId::equals)) {
            return false;
        }
        setEquippedBlessingIds(holder, equipped);
        return true;
    }

    public static void removeBlessing(ManasSkillInstance holder, ResourceLocation blessingId) {
        if (blessingId == null) {
            return;
        }

        List<ResourceLocation> unlocked = new ArrayList<>(getUnlockedBlessingIds(holder));
        List<ResourceLocation> equipped = new ArrayList<>(getEquippedBlessingIds(holder));
        // The id is removed from both lists; both are rewritten if either one contained it.
        boolean changed = unlocked.removeIf(blessingId::equals);
        changed |= equipped.removeIf(blessingId::equals);
        if (!changed) {
            return;
        }

        setUnlockedBlessingIds(holder, unlocked);
        setEquippedBlessingIds(holder, equipped);
    }

    /**
     * Result order follows the equipped list. Ids that are missing from the registry, have no
     * sub-instance, or whose sub-instance is not toggled on are skipped, so an equipped blessing
     * that is toggled off is not returned.
     */
    public static List<ManasSkillInstance> getEquippedBlessingSubInstances(ManasSkillInstance holder) {
        List<ManasSkillInstance> result = new ArrayList<>();
        Map<ManasSkill, ManasSkillInstance> subInstances = holder.getSubInstances();
        for (ResourceLocation equippedId : getEquippedBlessingIds(holder)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(equippedId);
            if (skill == null) {
                continue;
            }
            ManasSkillInstance subInstance = subInstances.get(skill);
            if (subInstance != null && subInstance.isToggled()) {
                result.add(subInstance);
            }
        }
        return result;
    }

    /**
     * Returns false on any null argument, an unregistered id, a missing sub-instance, or when the
     * sub-instance is already in the requested state; in those cases no hook fires. Otherwise it
     * sets the flag, runs onToggleOn or onToggleOff, and marks both the sub-instance and the
     * holder dirty.
     */
    public static boolean setBlessingToggled(ManasSkillInstance holder, ResourceLocation blessingId,
                                             LivingEntity entity, boolean toggled) {
        if (holder == null || blessingId == null || entity == null) {
            return false;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(blessingId);
        if (skill == null) {
            return false;
        }

        ManasSkillInstance subInstance = holder.getSubInstances().get(skill);
        if (subInstance == null) {
            return false;
        }

        if (subInstance.isToggled() == toggled) {
            return false;
        }

        subInstance.setToggled(toggled);
        if (toggled) {
            subInstance.onToggleOn(entity);
        } else {
            subInstance.onToggleOff(entity);
        }
        subInstance.markDirty();
        holder.markDirty();
        return true;
    }

    /**
     * Returns true immediately if the skill already has a sub-instance, without checking its mode.
     * Otherwise it creates a default instance parented to the holder's skill. A TensuraSkill also
     * learns the given mode at its own learning-point requirement and gets a gold message naming
     * that mode; any other skill gets the default gold message.
     */
    public static boolean ensurePassiveSubSkill(ManasSkillInstance holder, LivingEntity entity, ManasSkill skill,
                                                int mode) {
        if (skill == null) {
            return false;
        }
        Map<ManasSkill, ManasSkillInstance> subInstances = holder.getSubInstances();
        if (subInstances.containsKey(skill)) {
            return true;
        }

        ManasSkillInstance subInstance = skill.createDefaultInstance();
        subInstance.setParentSkill(holder.getSkill());
        MutableComponent learnedMessage = null;
        if (skill instanceof TensuraSkill tensuraSkill) {
            tensuraSkill.learnMode(subInstance, entity, mode,
                    tensuraSkill.getLearningPointRequirement(subInstance, entity, mode), false);
            learnedMessage = Component.translatable("tensura.skill.acquire_mode",
                            tensuraSkill.getModeName(subInstance, mode),
                            holder.getChatDisplayName(true))
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));
        }
        if (learnedMessage == null) {
            learnedMessage = Component.translatable("tensura.skill.acquire_mode.default",
                            holder.getChatDisplayName(true))
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));
        }

        // The sub-instance is added before the unlock event fires and removed if the event returns
        // false, so a rejected unlock leaves the map as it was. This method only hands the message
        // to the event and does not send it.
        subInstances.put(skill, subInstance);
        Changeable<MutableComponent> message = Changeable.of(learnedMessage);
        EventResult result = SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(subInstance, entity, message);
        if (result.isFalse()) {
            subInstances.remove(skill);
            return false;
        }

        holder.markDirty();
        return true;
    }

    /**
     * Looks up the parent skill's instance on the entity and checks that instance's equipped list.
     * Returns false when the blessing has no parent skill or the entity lacks it.
     */
    public static boolean isBlessingEquippedOnParent(LivingEntity entity, ManasSkillInstance blessingInstance) {
        ManasSkill parentSkill = blessingInstance.getParentSkill();
        if (parentSkill == null) {
            return false;
        }
        ManasSkillInstance parentHolder = SkillAPI.getSkillsFrom(entity).getSkill(parentSkill).orElse(null);
        if (parentHolder == null) {
            return false;
        }
        return isBlessingEquipped(parentHolder, blessingInstance.getSkill());
    }

    /**
     * Additionally requires the parent skill to be in the entity's active ability preset.
     */
    public static boolean isBlessingEquippedAndHolderActive(LivingEntity entity, ManasSkillInstance blessingInstance) {
        if (!isBlessingEquippedOnParent(entity, blessingInstance)) {
            return false;
        }
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        ManasSkill parentSkill = blessingInstance.getParentSkill();
        return ability != null && parentSkill != null && ability.isAbilityInActivePreset(parentSkill);
    }

    /**
     * Uses the same filter as tickEquippedBlessings: true if any equipped, toggled blessing can
     * both interact with and tick for the entity.
     */
    public static boolean canEquippedBlessingsTick(ManasSkillInstance holder, LivingEntity entity) {
        for (ManasSkillInstance blessing : getEquippedBlessingSubInstances(holder)) {
            if (blessing.canInteractSkill(entity) && blessing.canTick(entity)) {
                return true;
            }
        }
        return false;
    }

    public static void tickEquippedBlessings(ManasSkillInstance holder, LivingEntity entity) {
        boolean ticked = false;
        for (ManasSkillInstance blessing : getEquippedBlessingSubInstances(holder)) {
            if (!blessing.canInteractSkill(entity) || !blessing.canTick(entity)) {
                continue;
            }
            // A false pre-tick result skips onTick and the post-tick event for that blessing only;
            // the loop continues with the others.
            if (SkillEvents.SKILL_PRE_TICK.invoker().tick(blessing, entity).isFalse()) {
                continue;
            }
            blessing.onTick(entity);
            SkillEvents.SKILL_POST_TICK.invoker().tick(blessing, entity);
            blessing.markDirty();
            ticked = true;
        }
        // The holder is marked dirty only if at least one blessing actually ticked.
        if (ticked) {
            holder.markDirty();
        }
    }

    /**
     * Across all presets, any slot holding the holder's skill, compared by identity, with a mode
     * outside 0 to maxModes - 1 is reset to 0. For example, with maxModes 3, modes -1 and 3 become
     * 0 and mode 2 stays.
     */
    public static void normalizeHolderModes(LivingEntity entity, ManasSkillInstance holder, int maxModes) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        if (ability == null) {
            return;
        }
        boolean changed = false;
        for (AbilityPreset preset : ability.getPresets()) {
            for (AbilitySlot slot : preset.getAbilities()) {
                if (slot.getSkill() == holder.getSkill() && (slot.getMode() < 0 || slot.getMode() >= maxModes)) {
                    slot.setMode(0);
                    changed = true;
                }
            }
        }
        if (changed) {
            ability.markDirty();
        }
    }

    /**
     * Entries that are not strings or do not parse as a resource location are skipped, and
     * duplicates collapse into their first position.
     */
    private static List<ResourceLocation> readIdList(CompoundTag tag, String key) {
        LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (Tag entry : list) {
            if (entry instanceof StringTag stringTag) {
                ResourceLocation id = ResourceLocation.tryParse(stringTag.getAsString());
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * The new list replaces whatever was stored under the key before.
     */
    private static void writeIdList(CompoundTag tag, String key, Iterable<ResourceLocation> ids) {
        ListTag list = new ListTag();
        LinkedHashSet<ResourceLocation> unique = new LinkedHashSet<>();
        for (ResourceLocation id : ids) {
            if (id != null) {
                unique.add(id);
            }
        }
        for (ResourceLocation id : unique) {
            list.add(StringTag.valueOf(id.toString()));
        }
        tag.put(key, list);
    }
}
