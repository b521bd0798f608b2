/*
 * Immutable event carrying the caster, the target, the skill being given, and a forced flag, all
 * fixed at construction and exposed through getters. The fields are final and no setters exist, so
 * listeners can read but not alter them.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class SkillBestowEvent extends Event {
    private final LivingEntity caster;
    private final LivingEntity target;
    private final boolean forced;
    private final ManasSkill skill;

    public SkillBestowEvent(LivingEntity caster, LivingEntity target, boolean forced, ManasSkill skill) {
        this.caster = caster;
        this.target = target;
        this.forced = forced;
        this.skill = skill;
    }

    public LivingEntity getCaster() { return caster; }
    public LivingEntity getTarget() { return target; }
    public boolean isForced() { return forced; }
    public ManasSkill getSkill() { return skill; }
}
