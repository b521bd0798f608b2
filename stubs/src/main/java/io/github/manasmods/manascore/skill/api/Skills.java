// Stand-in for ManasCore's Skills: what an entity's skill storage offers.
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares what an entity's skill storage offers: lookup, learning, forgetting, dirty marking and
 * held presses.
 */
public interface Skills {
    Collection<ManasSkillInstance> getLearnedSkills();
    Optional<ManasSkillInstance> getSkill(ManasSkill skill);
    Optional<ManasSkillInstance> getSkill(ResourceLocation skillId);
    boolean learnSkill(ManasSkill skill);
    boolean learnSkill(ManasSkillInstance instance);
    void forgetSkill(ManasSkill skill);
    void forgetSkill(ResourceLocation skillId);
    void forgetSkill(ResourceLocation skillId, net.minecraft.network.chat.MutableComponent message);
    void forgetSkill(ManasSkillInstance instance);
    void updateSkill(ManasSkillInstance instance, boolean sync);
    void markDirty();
    void checkAndMarkDirty(ManasSkillInstance instance);
    java.util.List<io.github.manasmods.manascore.skill.impl.TickingSkill> getHeldSkills();
}
