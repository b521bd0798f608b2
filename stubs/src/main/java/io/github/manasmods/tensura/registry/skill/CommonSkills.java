// Stand-in for Tensura's CommonSkills: the skills of one kind, registered with the mod bus.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.common.RangedBarrierSkill;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.common.WaterBladeSkill;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class CommonSkills {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<SelfRegenerationSkill> SELF_REGENERATION = REGISTRY.register("self_regeneration", () -> new SelfRegenerationSkill());
    public static final RegistrySupplier<RangedBarrierSkill> RANGED_BARRIER = REGISTRY.register("ranged_barrier", () -> new RangedBarrierSkill());
    public static final RegistrySupplier<WaterBladeSkill> WATER_BLADE = REGISTRY.register("water_blade", () -> new WaterBladeSkill());
    public static final RegistrySupplier<Skill> GRAVITY_FIELD = REGISTRY.register("gravity_field", () -> new Skill(Skill.SkillType.COMMON));
    public static final RegistrySupplier<Skill> HYDRAULIC_PROPULSION = REGISTRY.register("hydraulic_propulsion", () -> new Skill(Skill.SkillType.COMMON));
    public static final RegistrySupplier<Skill> WATER_CURRENT_CONTROL = REGISTRY.register("water_current_control", () -> new Skill(Skill.SkillType.COMMON));
    public static final RegistrySupplier<Skill> POISON = REGISTRY.register("poison", () -> new Skill(Skill.SkillType.COMMON));
    public static final RegistrySupplier<Skill> GRAVITY_FLIGHT = REGISTRY.register("gravity_flight", () -> new Skill(Skill.SkillType.COMMON));
    public static final RegistrySupplier<Skill> VOICE_CANNON = REGISTRY.register("voice_cannon", () -> new Skill(Skill.SkillType.COMMON));

    private CommonSkills() {}
}
