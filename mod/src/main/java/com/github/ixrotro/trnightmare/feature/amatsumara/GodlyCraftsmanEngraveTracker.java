/*
 * Keeps a list of distinct item registry IDs on the player's Godly Craftsman tag. record appends a
 * stack's item ID only if it is not already listed, getCount returns the list size, and
 * meetsRequirement compares that size to a threshold. A player without Godly Craftsman records
 * nothing and has a count of 0.
 */
package com.github.ixrotro.trnightmare.feature.amatsumara;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Tracks the distinct item types engraved with Godly Craftsman. */
public final class GodlyCraftsmanEngraveTracker {
    public static final String UNIQUE_ENGRAVED_ITEM_TYPES = "UniqueEngravedItemTypes";

    private GodlyCraftsmanEngraveTracker() {
    }

    public static void record(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.GODLY_CRAFTSMAN.get());
        if (optional.isEmpty()) {
            return;
        }
        recordOnInstance(optional.get(), player, stack);
    }

    /**
     * Creates an empty list when the key is missing, then reads it as string entries. Because
     * getCount goes through this, a read can add the tag without marking the instance dirty.
     */
    private static ListTag ensureTrackingList(ManasSkillInstance instance) {
        if (!instance.getOrCreateTag().contains(UNIQUE_ENGRAVED_ITEM_TYPES)) {
            instance.getOrCreateTag().put(UNIQUE_ENGRAVED_ITEM_TYPES, new ListTag());
        }
        return instance.getOrCreateTag().getList(UNIQUE_ENGRAVED_ITEM_TYPES, 8);
    }

    /**
     * A linear scan stops duplicates, so the count goes up once per item type. Example: recording
     * two swords of the same type and then a pickaxe gives a count of 2.
     */
    private static void recordOnInstance(ManasSkillInstance instance, ServerPlayer player, ItemStack stack) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return;
        }
        String id = itemId.toString();
        ListTag list = ensureTrackingList(instance);
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.getString(i))) {
                return;
            }
        }
        list.add(StringTag.valueOf(id));
        instance.getOrCreateTag().put(UNIQUE_ENGRAVED_ITEM_TYPES, list);
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    public static int getCount(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.GODLY_CRAFTSMAN.get())
                .map(instance -> ensureTrackingList(instance).size())
                .orElse(0);
    }

    /**
     * Any required value of 0 or less is met, even without the skill, because the count falls back
     * to 0.
     */
    public static boolean meetsRequirement(LivingEntity entity, int required) {
        return getCount(entity) >= required;
    }
}
