/*
 * Carries a skill being bestowed from a caster to a target as a Forge bus event, with a flag for
 * whether it is forced. All four values are fixed at construction and are only read back through
 * the getters.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.manasmods.manascore.api.skills.ManasSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class SkillBestowEvent extends Event {
    private final LivingEntity caster;
    private final LivingEntity target;
    private final boolean forced;
    private final ManasSkill skill;

    public SkillBestowEvent(LivingEntity caster, LivingEntity target, boolean force, ManasSkill skill) {
        this.caster = caster;
        this.target = target;
        this.forced = force;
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
