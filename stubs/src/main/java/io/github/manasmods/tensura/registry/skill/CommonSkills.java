// Stand-in for Tensura's CommonSkills: the skills of one kind, registered with the mod bus.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.common.RangedBarrierSkill;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.common.WaterBladeSkill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CommonSkills {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, SelfRegenerationSkill> SELF_REGENERATION = REGISTRY.register("self_regeneration", () -> new SelfRegenerationSkill());
    public static final DeferredHolder<ManasSkill, RangedBarrierSkill> RANGED_BARRIER = REGISTRY.register("ranged_barrier", () -> new RangedBarrierSkill());
    public static final DeferredHolder<ManasSkill, WaterBladeSkill> WATER_BLADE = REGISTRY.register("water_blade", () -> new WaterBladeSkill());
    public static final DeferredHolder<ManasSkill, Skill> GRAVITY_FIELD = REGISTRY.register("gravity_field", () -> new Skill(Skill.SkillType.COMMON));
    public static final DeferredHolder<ManasSkill, Skill> HYDRAULIC_PROPULSION = REGISTRY.register("hydraulic_propulsion", () -> new Skill(Skill.SkillType.COMMON));
    public static final DeferredHolder<ManasSkill, Skill> WATER_CURRENT_CONTROL = REGISTRY.register("water_current_control", () -> new Skill(Skill.SkillType.COMMON));
    public static final DeferredHolder<ManasSkill, Skill> POISON = REGISTRY.register("poison", () -> new Skill(Skill.SkillType.COMMON));
    public static final DeferredHolder<ManasSkill, Skill> GRAVITY_FLIGHT = REGISTRY.register("gravity_flight", () -> new Skill(Skill.SkillType.COMMON));
    public static final DeferredHolder<ManasSkill, Skill> VOICE_CANNON = REGISTRY.register("voice_cannon", () -> new Skill(Skill.SkillType.COMMON));

    private CommonSkills() {}
}
