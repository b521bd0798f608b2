// Stand-in for Tensura's ISubAbilityModeHolder: a skill that stores other skills' modes as its own sub-abilities, kept in its
// instance tag as a list "subSlots" whose entry i holds the slot under "slot<i>".
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface ISubAbilityModeHolder {
    String TAG = "subSlots";

    static List<AbilitySlot> getSubSlots(ManasSkillInstance instance) {
        List<AbilitySlot> slots = new ArrayList<>();
        ListTag list = instance.getOrCreateTag().getList(TAG, 10);
        for (int i = 0; i < list.size(); i++) slots.add(AbilitySlot.fromNBT(list.getCompound(i).getCompound("slot" + i)));
        return slots;
    }

    static void setSubSlots(ManasSkillInstance instance, List<AbilitySlot> slots) {
        ListTag list = new ListTag();
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag entry = new CompoundTag();
            entry.put("slot" + i, slots.get(i).serialize());
            list.add(entry);
        }
        instance.getOrCreateTag().put(TAG, list);
        instance.markDirty();
    }

    static boolean isModeInSlot(ManasSkillInstance holder, LivingEntity entity, ManasSkill skill, int mode) {
        for (AbilitySlot slot : getSubSlots(holder)) if (slot.getSkill() == skill && slot.getMode() == mode) return true;
        return false;
    }

    /** Stores the skill's mode with the given chance (percent); returns whether it was stored. */
    default boolean learnSubSkill(ManasSkillInstance holder, LivingEntity entity, ManasSkill skill, int mode, double chance) {
        if (skill == null || isModeInSlot(holder, entity, skill, mode)) return false;
        if (entity.getRandom().nextDouble() * 100 >= chance) {
            onLearnFail(holder, entity, skill);
            return false;
        }
        List<AbilitySlot> slots = getSubSlots(holder);
        slots.add(new AbilitySlot(skill, mode));
        setSubSlots(holder, slots);
        return true;
    }

    default void removeSubSkill(ManasSkillInstance holder, LivingEntity entity, ManasSkill skill, int mode) {
        List<AbilitySlot> slots = getSubSlots(holder);
        if (slots.removeIf(s -> s.getSkill() == skill && s.getMode() == mode)) setSubSlots(holder, slots);
    }

    default void onLearnFail(ManasSkillInstance holder, LivingEntity entity, ManasSkill skill) {}
    default int getSubModeOffset(ManasSkillInstance holder) { return 0; }

    default double getModeMastery(ManasSkillInstance holder, ManasSkill skill, int mode) {
        return holder.getOrCreateTag().getCompound("SubMastery").getDouble(String.valueOf(skill.getRegistryName()) + "#" + mode);
    }

    default int getModeCooldown(ManasSkillInstance holder, ManasSkill skill, int mode) {
        return holder.getOrCreateTag().getCompound("SubCooldown").getInt(String.valueOf(skill.getRegistryName()) + "#" + mode);
    }

    default void openSubAbilitySelectionMenu(ServerPlayer player, ManasSkill skill) {}
    default double copyOnDamage(LivingEntity entity, ManasSkillInstance holder, ManasSkillInstance attacker, DamageSource source) { return 0.0; }
}
