package com.github.ixrotro.trnightmare.compat.tensura;

import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for skill-instance cooldowns and for resolving the mode a skill is bound to.
 */
public final class SkillInstanceCompat {

    private SkillInstanceCompat() {}

    /**
     * Instances whose cooldown list is currently being resized; guards against re-entrant calls.
     */
    private static final java.util.Set<ManasSkillInstance> ENSURING_COOLDOWN_SIZE =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Ensures {@link ManasSkillInstance#getCooldownList()} has at least
     * {@link ManasSkillInstance#getModes()} entries.
     * No-op when already large enough.
     */
    public static void ensureCooldownListSize(ManasSkillInstance skill) {
        // add returns false when this same instance is already being resized, so a re-entrant call
        // returns at once; the set compares by identity, not equals.
        if (!ENSURING_COOLDOWN_SIZE.add(skill)) return;
        try {
            growCooldownList(skill, skill.getModes());
        } finally {
            ENSURING_COOLDOWN_SIZE.remove(skill);
        }
    }

    /** Same as {@link #ensureCooldownListSize(ManasSkillInstance)} but pads to a
     * specific mode count. */
    public static void ensureCooldownListSize(ManasSkillInstance skill, int modes) {
        // This overload bypasses the re-entry guard.
        growCooldownList(skill, modes);
    }

    private static void growCooldownList(ManasSkillInstance skill, int modes) {
        if (modes <= 0) return;
        // Works on a copy and writes back only when it grew, so existing entries are kept and the
        // list never shrinks.
        List<Integer> list = new ArrayList<>(skill.getCooldownList());
        boolean grew = false;
        while (list.size() < modes) {
            // Newly added modes start with a cooldown of 0.
            list.add(0);
            grew = true;
        }
        if (grew) skill.setCoolDownList(list);
    }

    /**
     * Pads the cooldown list to the skill's mode count, then sets the cooldown for the given mode.
     */
    public static void setCoolDown(ManasSkillInstance skill, int tensuraSeconds, int mode) {
        // Padding first makes sure the mode index exists before it is written.
        ensureCooldownListSize(skill);
        skill.setCoolDown(tensuraSeconds, mode);
    }

    /**
     * Sets the cooldown on the mode the skill is currently bound to.
     */
    public static void setCooldownForInstance(ManasSkillInstance skill, int tensuraSeconds) {
        // No padding here; the mode is resolved from the skill's owner because the user is null.
        int mode = getActiveMode(null, skill);
        skill.setCoolDown(tensuraSeconds, mode);
    }

    /**
     * True when any mode of the skill is on cooldown.
     */
    public static boolean onCooldownAny(ManasSkillInstance skill) {
        // Only modes below getModes() are checked; extra entries in a longer list are ignored.
        for (int m = 0; m < skill.getModes(); m++) {
            if (skill.onCoolDown(m)) return true;
        }
        return false;
    }

    /**
     * Returns the mode index the skill is bound to for the given user.
     *
     * @param user  the entity using the skill, or {@code null} to use the skill's owner
     * @param skill the skill instance to look up
     * @return the slot's mode index, or 0 if the skill isn't equipped
     */
    public static int getActiveMode(@Nullable LivingEntity user, ManasSkillInstance skill) {
        return getPrimaryMode(user, skill);
    }

    /**
     * Looks the skill up in the active preset, then the directive imprint slot, then the
     * next preset when deep storage is available, then the directive slot; 0 if none match.
     */
    public static int getPrimaryMode(@Nullable LivingEntity user, ManasSkillInstance skill) {
        // A null user is replaced by the owning storage's owner; if either is missing the result
        // is 0.
        if (user == null) {
            var storage = skill.getOwningStorage();
            if (storage == null) return 0;
            user = storage.getOwner();
            if (user == null) return 0;
        }

        ManasSkill manasSkill = skill.getSkill();

        var ability = TensuraStorages.getAbilityFrom(user);
        int activePreset = ability.getActivePreset();
        for (var slot : ability.getAbilitySlots(activePreset)) {
            // Slots match on the identical skill object, not on an equal one.
            if (slot.getSkill() == manasSkill) return slot.getMode();
        }

        if (AstralLightHelper.hasDirectiveImprint(user)) {
            // Preset 8, slot 2 is read as the directive imprint slot.
            var slot = ability.getAbilitySlot(8, 2);
            if (slot.getSkill() == manasSkill) return slot.getMode();
        }

        if (AstralLightHelper.hasDeepStorage(user)) {
            // Wraps around, so preset 8 falls back to preset 0.
            int fallbackPreset = (activePreset + 1) % 9;
            for (var slot : ability.getAbilitySlots(fallbackPreset)) {
                if (slot.getSkill() == manasSkill) return slot.getMode();
            }
        }

        var directiveSlot = AstralLightHelper.getDirectiveSlot(user);
        if (directiveSlot != null && directiveSlot.getSkill() == manasSkill) {
            return directiveSlot.getMode();
        }
        return 0;
    }
}
