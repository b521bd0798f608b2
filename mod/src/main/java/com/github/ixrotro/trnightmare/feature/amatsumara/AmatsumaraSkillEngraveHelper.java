/*
 * Decides which skills Amatsumara may engrave onto items, and keeps two lists of skill-ID strings
 * on the Amatsumara instance's tag. The whitelist holds skills read from items or books that the
 * player had not learned. The blacklist holds high-tier skills that are currently engraved.
 * getEngravableSkills merges learned skills with the whitelist and then removes blacklisted IDs;
 * applySkillToItem checks against that result and updates the blacklist. The two slot-change
 * handlers move skills found on an inserted stack into the lists. Every list edit rewrites the
 * whole tag through readIdList and writeIdList.
 */
package com.github.ixrotro.trnightmare.feature.amatsumara;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.shadowako.nightmareutils.api.weapon.NightmareWeaponUtil;
import dev.shadowako.nightmareutils.api.weapon.WeaponSkillCompat;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IRefining;
import io.github.manasmods.tensura.ability.subclass.IRepeatCrafting;
import io.github.manasmods.tensura.ability.subclass.IResearcherEnchanter;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class AmatsumaraSkillEngraveHelper {
    /**
     * Entries come from onItemSlotChanged (any unlearned skill) and onBookSlotChanged (unlearned
     * high-tier skills only), and they stay engravable even though the player has not learned
     * them.
     */
    public static final String TAG_WHITELIST = "AmatsumaraSkillWhitelist";
    /**
     * applySkillToItem adds high-tier IDs here when they are engraved, and removes them when they
     * are taken off; both slot handlers also remove an ID when it shows up again.
     */
    public static final String TAG_BLACKLIST = "AmatsumaraSkillBlacklist";

    private AmatsumaraSkillEngraveHelper() {
    }

    /**
     * The config is looked up on every call rather than cached, so each block check reads the
     * current blacklist setting.
     */
    private static NightmareUltSkillConfig.Amatsumara cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Amatsumara;
    }

    public static boolean isAmatsumaraSkill(ResourceLocation skillId) {
        return skillId != null && UltimateSkills.AMATSUMARA.getId().equals(skillId);
    }

    /**
     * Learned skills come first and whitelist entries second; the LinkedHashSet drops duplicates
     * and keeps that order. The blacklist is applied last, so it overrides both sources. Example:
     * learned A and B, whitelist C, blacklist B gives [A, C].
     */
    public static List<ResourceLocation> getEngravableSkills(Player player, ManasSkillInstance instance) {
        Set<ResourceLocation> skills = new LinkedHashSet<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Skips skills with a scheduled removal (removeTime is not -1) and skills with
            // negative mastery, which getAmatsumara in the link helper also treats as unusable.
            if (learned == null || learned.getSkill() == null || learned.getRemoveTime() != -1 || learned.getMastery() < 0.0D) {
                continue;
            }
            ResourceLocation id = learned.getSkillId();
            if (!isBlockedForEngrave(id)) {
                skills.add(id);
            }
        }
        // Whitelisted IDs go through the same block check, so a skill that the config blocks later
        // is hidden even if it was whitelisted earlier.
        for (ResourceLocation id : readIdList(instance, TAG_WHITELIST)) {
            if (!isBlockedForEngrave(id)) {
                skills.add(id);
            }
        }
        for (ResourceLocation id : readIdList(instance, TAG_BLACKLIST)) {
            skills.remove(id);
        }
        return new ArrayList<>(skills);
    }

    public static boolean isConfigBlocked(ResourceLocation skillId) {
        // Compares the ID's full "namespace:path" string against the config entries, so the match
        // must be exact.
        return cfg().skillEngraveBlacklist.contains(skillId.toString());
    }

    public static boolean isBlockedForEngrave(ResourceLocation skillId) {
        return isAmatsumaraSkill(skillId) || isConfigBlocked(skillId) || isStorageMenuSkill(skillId);
    }

    /**
     * IDs missing from the registry return false here, so for them only the Amatsumara and config
     * checks apply.
     */
    private static boolean isStorageMenuSkill(ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return false;
        }
        return skill instanceof ISpatialStorage
                || skill instanceof IResearcherEnchanter
                || skill instanceof IRefining
                || skill instanceof IRepeatCrafting;
    }

    /**
     * Only Tensura Skill objects of type UNIQUE or ULTIMATE count as high tier; any other
     * ManasSkill is treated as low tier.
     */
    public static boolean isHighTierSkill(ManasSkill skill) {
        if (skill instanceof Skill tenuraSkill) {
            return tenuraSkill.getType() == Skill.SkillType.UNIQUE || tenuraSkill.getType() == Skill.SkillType.ULTIMATE;
        }
        return false;
    }

    public static boolean isHighTierSkill(ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        return skill != null && isHighTierSkill(skill);
    }

    /**
     * Filters the item's skills in place. Null or unregistered entries and blocked skills are
     * dropped. Skills the player has not learned are moved to the whitelist and taken off the
     * item. Learned high-tier skills stay on the item and leave the blacklist. Example: an item
     * with learned unique X and unlearned Y ends up holding only X, Y is whitelisted, and X leaves
     * the blacklist.
     */
    public static void onItemSlotChanged(ServerPlayer player, ManasSkillInstance instance, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        Set<ResourceLocation> playerSkills = collectPlayerSkillIds(player);
        List<ManasSkillInstance> itemSkills = new ArrayList<>(WeaponSkillCompat.readInstances(stack));
        boolean changed = false;
        Iterator<ManasSkillInstance> skillIterator = itemSkills.iterator();
        while (skillIterator.hasNext()) {
            ManasSkillInstance eSkill = skillIterator.next();
            if (eSkill == null || eSkill.getSkill() == null) {
                skillIterator.remove();
                changed = true;
                continue;
            }
            ResourceLocation eSkillId = eSkill.getSkillId();
            if (isBlockedForEngrave(eSkillId)) {
                skillIterator.remove();
                changed = true;
                continue;
            }
            if (!playerSkills.contains(eSkillId)) {
                addToList(instance, TAG_WHITELIST, eSkillId);
                skillIterator.remove();
                changed = true;
                continue;
            }
            if (isHighTierSkill(eSkillId)) {
                removeFromList(instance, TAG_BLACKLIST, eSkillId);
            }
        }
        // Writes back when skills remain or anything was removed. If every skill was stripped, an
        // empty list is written and the item gets no nightmare marking or owner.
        if (!itemSkills.isEmpty() || changed) {
            if (!itemSkills.isEmpty()) {
                NightmareWeaponUtil.markAsNightmareWeapon(stack);
                NightmareWeaponUtil.setTensuraOwner(player, stack);
            }
            WeaponSkillCompat.writeInstancesPublic(stack, itemSkills);
            instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
        }
    }

    /**
     * Treats the book as a source to use up. Its skill data and nightmare data are cleared
     * whenever it held any skill instances, whatever happened to each one. Only high-tier skills
     * the player lacks are whitelisted; low-tier ones are discarded.
     */
    public static void onBookSlotChanged(ServerPlayer player, ManasSkillInstance instance, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        List<ManasSkillInstance> bookSkills = new ArrayList<>(WeaponSkillCompat.readInstances(stack));
        if (bookSkills.isEmpty()) {
            return;
        }
        Set<ResourceLocation> playerSkills = collectPlayerSkillIds(player);
        boolean changed = false;
        for (ManasSkillInstance eSkill : bookSkills) {
            if (eSkill == null || eSkill.getSkill() == null) {
                changed = true;
                continue;
            }
            ResourceLocation eSkillId = eSkill.getSkillId();
            if (isBlockedForEngrave(eSkillId)) {
                changed = true;
                continue;
            }
            // Unlike onItemSlotChanged, an unlearned low-tier skill is not whitelisted here; it
            // falls through and is simply lost when the book is cleared.
            if (isHighTierSkill(eSkillId) && !playerSkills.contains(eSkillId)) {
                addToList(instance, TAG_WHITELIST, eSkillId);
                changed = true;
                continue;
            }
            if (isHighTierSkill(eSkillId)) {
                removeFromList(instance, TAG_BLACKLIST, eSkillId);
                changed = true;
                continue;
            }
            changed = true;
        }
        WeaponSkillCompat.clear(stack);
        NightmareWeaponUtil.stripNightmareData(stack);
        if (changed) {
            instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
        }
    }

    /**
     * Unlike getEngravableSkills, this set also includes skills with a pending removal or negative
     * mastery, so those still count as learned in the slot handlers.
     */
    private static Set<ResourceLocation> collectPlayerSkillIds(Player player) {
        Set<ResourceLocation> playerSkills = new LinkedHashSet<>();
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (si != null && si.getSkill() != null) {
                playerSkills.add(si.getSkillId());
            }
        }
        return playerSkills;
    }

    /**
     * Returns false for an empty stack, an unregistered or blocked ID, or, when engraving, an ID
     * that is not engravable or that neither upsert could add. Engraving first tries to copy the
     * player's own skill instance and falls back to a default instance.
     */
    public static boolean applySkillToItem(ServerPlayer player, ManasSkillInstance amatsumara, ItemStack stack, ResourceLocation skillId, boolean engrave) {
        if (stack.isEmpty() || SkillAPI.getSkillRegistry().get(skillId) == null) {
            return false;
        }
        if (isBlockedForEngrave(skillId)) {
            return false;
        }
        List<ResourceLocation> engravable = getEngravableSkills(player, amatsumara);
        if (engrave) {
            if (!engravable.contains(skillId)) {
                return false;
            }
            NightmareWeaponUtil.markAsNightmareWeapon(stack);
            NightmareWeaponUtil.setTensuraOwner(player, stack);
            if (!WeaponSkillCompat.upsertFromEntitySkill(stack, player, skillId)
                    && !WeaponSkillCompat.upsertDefaultSkill(stack, skillId)) {
                return false;
            }
            if (isHighTierSkill(skillId)) {
                // Blacklisting the high-tier skill removes it from getEngravableSkills, so it
                // cannot be engraved again until applySkillToItem removes it.
                addToList(amatsumara, TAG_BLACKLIST, skillId);
            }
        } else {
            // The removal path does not check the engravable set, so any registered, unblocked ID
            // can be removed, and the method reports true.
            WeaponSkillCompat.removeSkill(stack, skillId);
            if (isHighTierSkill(skillId)) {
                removeFromList(amatsumara, TAG_BLACKLIST, skillId);
            }
        }
        amatsumara.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        return true;
    }

    /**
     * Scans the stored instances one by one and skips null entries; an empty stack is reported as
     * having no skills.
     */
    public static boolean itemHasSkill(ItemStack stack, ResourceLocation skillId) {
        if (stack.isEmpty()) {
            return false;
        }
        for (ManasSkillInstance instance : WeaponSkillCompat.readInstances(stack)) {
            if (instance != null && skillId.equals(instance.getSkillId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 8 selects string entries. A missing tag yields an empty list, and strings that fail to
     * parse as an ID are dropped.
     */
    private static List<ResourceLocation> readIdList(ManasSkillInstance instance, String tag) {
        List<ResourceLocation> out = new ArrayList<>();
        ListTag list = instance.getOrCreateTag().getList(tag, 8);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Adding an ID that is already listed writes nothing, so the instance is not marked dirty.
     */
    private static void addToList(ManasSkillInstance instance, String tag, ResourceLocation id) {
        List<ResourceLocation> list = new ArrayList<>(readIdList(instance, tag));
        if (!list.contains(id)) {
            list.add(id);
            writeIdList(instance, tag, list);
        }
    }

    /**
     * Removes the first matching entry and writes only when one was found.
     */
    private static void removeFromList(ManasSkillInstance instance, String tag, ResourceLocation id) {
        List<ResourceLocation> list = new ArrayList<>(readIdList(instance, tag));
        if (list.remove(id)) {
            writeIdList(instance, tag, list);
        }
    }

    /**
     * Replaces the whole tag with a fresh list built from ids, so the order of ids is the stored
     * order.
     */
    private static void writeIdList(ManasSkillInstance instance, String tag, List<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) {
            list.add(StringTag.valueOf(id.toString()));
        }
        instance.getOrCreateTag().put(tag, list);
        instance.markDirty();
    }
}
