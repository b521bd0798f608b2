// Stand-in for nightmareutils' SkillCapableMob: a mob view that knows and uses skills.
package dev.shadowako.nightmareutils.api;

import java.util.Collection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public interface SkillCapableMob {
    LivingEntity self();
    Collection<ResourceLocation> knownSkills();
    boolean canUseSkill(ResourceLocation skillId, LivingEntity target);
    void useSkill(ResourceLocation skillId, LivingEntity target);
}
