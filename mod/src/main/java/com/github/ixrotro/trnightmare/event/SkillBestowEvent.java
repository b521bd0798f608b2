/*
 * Carries one skill-bestowing action as a NeoForge event: who casts, who receives, which skill,
 * and whether it is forced, fixed at construction so every listener reads the same values.
 */
package com.github.ixrotro.trnightmare.event;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Does not implement ICancellableEvent, so listeners can observe a bestowal but cannot cancel it
 * through this event.
 */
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

    public LivingEntity getCaster() {
        return this.caster;
    }

    public LivingEntity getTarget() {
        return this.target;
    }

    public boolean isForced() {
        return this.forced;
    }

    public ManasSkill getSkill() {
        return this.skill;
    }

}
