package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Cooldown helpers for {@link ManasSkillInstance}:
 *
 * <ul>
 *   <li>{@link #setCooldownForInstance(ManasSkillInstance, int)} forwards to
 *       {@link ManasSkillInstance#setCoolDown(int, int)} with the active mode
 *       resolved via the owner's ability slots.</li>
 *   <li>{@link #onCooldownAny(ManasSkillInstance)} returns true if the skill
 *       is on cooldown in any mode.</li>
 * </ul>
 *
 * <p>{@link #getActiveMode(LivingEntity, ManasSkillInstance)} is also
 * exposed for callsites that want the per-mode cooldown semantics.
 */
public final class SkillInstanceCompat {
    private SkillInstanceCompat() {}

    /**
     * Passes no entity, so the mode is resolved through the instance's owning storage.
     */
    public static void setCooldownForInstance(ManasSkillInstance instance, int ticks) {
        int mode = getActiveMode(null, instance);
        instance.setCoolDown(ticks, mode);
    }

    /** True iff the skill is on cooldown in ANY mode. */
    public static boolean onCooldownAny(ManasSkillInstance instance) {
        // A skill with zero modes is never reported as on cooldown.
        for (int m = 0; m < instance.getModes(); m++) {
            if (instance.onCoolDown(m)) return true;
        }
        return false;
    }

    /**
     * Active mode for {@code instance} in the entity's currently-selected ability preset;
     * falls back to the instance's owning storage owner when {@code entity} is null, and to 0.
     */
    public static int getActiveMode(@Nullable LivingEntity entity, ManasSkillInstance instance) {
        // Falls back to the owning storage's owner when entity is null, and returns mode 0 when
        // there is no storage.
        LivingEntity owner = entity;
        if (owner == null) {
            Skills storage = instance.getOwningStorage();
            if (storage == null) return 0;
            owner = storage.getOwner();
        }
        ManasSkill skill = instance.getSkill();
        IAbility ability = TensuraStorages.getAbilityFrom(owner);
        int preset = ability.getActivePreset();
        // Only the active preset is searched, and skills are compared by identity. The first
        // matching slot wins, and an unslotted skill gives mode 0.
        for (AbilitySlot slot : ability.getAbilitySlots(preset)) {
            if (slot.getSkill() == skill) return slot.getMode();
        }
        return 0;
    }
}
