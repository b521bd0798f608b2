// Stand-in for nightmareutils' MobSkillAdapter: how an autocaster learns and uses a mob's skills.
package dev.shadowako.nightmareutils.api;

import java.util.Collection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public interface MobSkillAdapter {
    Collection<ResourceLocation> knownSkills(LivingEntity mob);
    boolean canUse(LivingEntity mob, LivingEntity target, ResourceLocation skillId);
    void use(LivingEntity mob, LivingEntity target, ResourceLocation skillId);

    default void preAutocast(LivingEntity mob, LivingEntity target) {}
    default int cooldownTicks(LivingEntity mob, LivingEntity target, ResourceLocation skillId, int defaultCooldownTicks) { return defaultCooldownTicks; }
}
