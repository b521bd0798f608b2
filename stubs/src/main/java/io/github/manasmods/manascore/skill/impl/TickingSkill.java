// Stand-in for ManasCore's TickingSkill: one held skill press (skill, key, mode, ticks held) that calls onHeld each tick.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.world.entity.LivingEntity;

public class TickingSkill {
    private final ManasSkill skill;
    private final int keyNumber;
    private final int mode;
    private int duration;

    public TickingSkill(ManasSkill skill, int keyNumber, int mode) { this.skill = skill; this.keyNumber = keyNumber; this.mode = mode; }

    public ManasSkill getSkill() { return skill; }
    public int getMode() { return mode; }
    public int getDuration() { return duration; }
    public boolean matches(ManasSkill skill, int mode) { return this.skill == skill && this.mode == mode; }

    /** One held tick: false once the skill is gone, can no longer be used, its hook stops, or the held time ran out. */
    public boolean tick(SkillStorage storage, LivingEntity entity) {
        ManasSkillInstance instance = storage.getSkill(skill).orElse(null);
        if (instance == null || !instance.canInteractSkill(entity)) return false;
        if (duration >= instance.getMaxHeldTime(entity)) return false;
        return instance.onHeld(entity, duration++, mode);
    }

    public static boolean isTickingSkill(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getHeldSkills().stream().anyMatch(t -> t.skill == skill);
    }

    public static boolean isTickingSkill(LivingEntity entity, ManasSkill skill, int mode) {
        return SkillAPI.getSkillsFrom(entity).getHeldSkills().stream().anyMatch(t -> t.matches(skill, mode));
    }
}
