/*
 * Connects the autocaster's per-mob calls to RaphaelBodySkillCapable. Each method builds a new
 * wrapper for the mob and forwards the call to it. If of() returns null, the mob reports no
 * skills, can use none, and ignores use requests.
 */
package com.github.ixrotro.trnightmare.compat.nightmareutils;

import dev.shadowako.nightmareutils.api.MobSkillAdapter;

import java.util.Collection;
import java.util.Collections;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaphaelBodySkillAdapter implements MobSkillAdapter {

    @Override
    public Collection<ResourceLocation> knownSkills(LivingEntity mob) {
        RaphaelBodySkillCapable cap = RaphaelBodySkillCapable.of(mob);
        return cap != null ? cap.knownSkills() : Collections.emptyList();
    }

    @Override
    public boolean canUse(LivingEntity mob, LivingEntity target, ResourceLocation skillId) {
        RaphaelBodySkillCapable cap = RaphaelBodySkillCapable.of(mob);
        return cap != null && cap.canUseSkill(skillId, target);
    }

    @Override
    public void use(LivingEntity mob, LivingEntity target, ResourceLocation skillId) {
        RaphaelBodySkillCapable cap = RaphaelBodySkillCapable.of(mob);
        if (cap != null) {
            cap.useSkill(skillId, target);
        }
    }

    /**
     * The default cooldown that is passed in comes back unchanged, so every skill gets the
     * caller's default.
     */
    @Override
    public int cooldownTicks(LivingEntity mob, LivingEntity target, ResourceLocation skillId, int defaultCooldownTicks) {
        return defaultCooldownTicks;
    }
}
