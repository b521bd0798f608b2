// Stand-in for nightmareutils' ManasCore skill adapter: a mob's learned skills (filtered), usable when off cooldown; use presses the skill.
package dev.shadowako.nightmareutils.integration;

import dev.shadowako.nightmareutils.api.MobSkillAdapter;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ReflectiveManascoreMobSkillAdapter implements MobSkillAdapter {
    private final Predicate<LivingEntity> mobFilter;
    private final Predicate<ResourceLocation> skillFilter;

    public ReflectiveManascoreMobSkillAdapter(Predicate<LivingEntity> mobFilter, Predicate<ResourceLocation> skillFilter) {
        this.mobFilter = mobFilter;
        this.skillFilter = skillFilter;
    }

    @Override public Collection<ResourceLocation> knownSkills(LivingEntity mob) {
        List<ResourceLocation> out = new ArrayList<>();
        if (!mobFilter.test(mob)) return out;
        for (ManasSkillInstance i : SkillAPI.getSkillsFrom(mob).getLearnedSkills()) if (skillFilter.test(i.getSkillId())) out.add(i.getSkillId());
        return out;
    }

    @Override public boolean canUse(LivingEntity mob, LivingEntity target, ResourceLocation skillId) {
        if (!mobFilter.test(mob) || !skillFilter.test(skillId)) return false;
        ManasSkillInstance i = SkillAPI.getSkillsFrom(mob).getSkill(skillId).orElse(null);
        return i != null && i.canInteractSkill(mob) && (!i.onCoolDown(0) || i.canIgnoreCoolDown(mob, 0));
    }

    @Override public void use(LivingEntity mob, LivingEntity target, ResourceLocation skillId) { tryUse(mob, target, skillId); }

    /** Presses the skill (mode 0) through the mob's skill storage; true when the activation ran. */
    public boolean tryUse(LivingEntity mob, LivingEntity target, ResourceLocation skillId) {
        SkillStorage storage = SkillAPI.getSkillsFrom(mob);
        return storage.getSkill(skillId).map(i -> storage.handleSkillActivation(i, 0, 0)).orElse(false);
    }
}
