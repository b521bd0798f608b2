// Stand-in for Tensura's ResistanceSkills: the resistance skills, registered with the mod bus.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class ResistanceSkills {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<ResistSkill> SPIRITUAL_ATTACK_NULLIFICATION = REGISTRY.register("spiritual_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> ABNORMAL_CONDITION_NULLIFICATION = REGISTRY.register("abnormal_condition_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> SPIRITUAL_ATTACK_RESISTANCE = REGISTRY.register("spiritual_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> MAGIC_RESISTANCE = REGISTRY.register("magic_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> PHYSICAL_ATTACK_RESISTANCE = REGISTRY.register("physical_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> ABNORMAL_CONDITION_RESISTANCE = REGISTRY.register("abnormal_condition_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> DARKNESS_ATTACK_RESISTANCE = REGISTRY.register("darkness_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> FLAME_ATTACK_RESISTANCE = REGISTRY.register("flame_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> LIGHT_ATTACK_RESISTANCE = REGISTRY.register("light_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> DARKNESS_ATTACK_NULLIFICATION = REGISTRY.register("darkness_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> GRAVITY_ATTACK_NULLIFICATION = REGISTRY.register("gravity_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> EARTH_ATTACK_RESISTANCE = REGISTRY.register("earth_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> THERMAL_FLUCTUATION_NULLIFICATION = REGISTRY.register("thermal_fluctuation_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> GRAVITY_ATTACK_RESISTANCE = REGISTRY.register("gravity_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> MAGIC_NULLIFICATION = REGISTRY.register("magic_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> FLAME_ATTACK_NULLIFICATION = REGISTRY.register("flame_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> PHYSICAL_ATTACK_NULLIFICATION = REGISTRY.register("physical_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> EARTH_ATTACK_NULLIFICATION = REGISTRY.register("earth_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> SPATIAL_ATTACK_NULLIFICATION = REGISTRY.register("spatial_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> WIND_ATTACK_RESISTANCE = REGISTRY.register("wind_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> PAIN_NULLIFICATION = REGISTRY.register("pain_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> PAIN_RESISTANCE = REGISTRY.register("pain_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> ELECTRICITY_RESISTANCE = REGISTRY.register("electricity_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> HEAT_RESISTANCE = REGISTRY.register("heat_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> HOLY_ATTACK_RESISTANCE = REGISTRY.register("holy_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> WATER_ATTACK_RESISTANCE = REGISTRY.register("water_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> LIGHT_ATTACK_NULLIFICATION = REGISTRY.register("light_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> ELECTRICITY_NULLIFICATION = REGISTRY.register("electricity_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> HOLY_ATTACK_NULLIFICATION = REGISTRY.register("holy_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> POISON_RESISTANCE = REGISTRY.register("poison_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> SPATIAL_ATTACK_RESISTANCE = REGISTRY.register("spatial_attack_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> HEAT_NULLIFICATION = REGISTRY.register("heat_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> WATER_ATTACK_NULLIFICATION = REGISTRY.register("water_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> WIND_ATTACK_NULLIFICATION = REGISTRY.register("wind_attack_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> THERMAL_FLUCTUATION_RESISTANCE = REGISTRY.register("thermal_fluctuation_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> POISON_NULLIFICATION = REGISTRY.register("poison_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> PIERCE_RESISTANCE = REGISTRY.register("pierce_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> PIERCE_NULLIFICATION = REGISTRY.register("pierce_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> CORROSION_RESISTANCE = REGISTRY.register("corrosion_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> CORROSION_NULLIFICATION = REGISTRY.register("corrosion_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    public static final RegistrySupplier<ResistSkill> PARALYSIS_RESISTANCE = REGISTRY.register("paralysis_resistance", () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
    public static final RegistrySupplier<ResistSkill> PARALYSIS_NULLIFICATION = REGISTRY.register("paralysis_nullification", () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));

    // Skills named by id alone.
    static {
        for (String name : java.util.List.of("cold_resistance"))
            REGISTRY.register(name, () -> new ResistSkill(ResistSkill.ResistType.RESISTANCE));
        for (String name : java.util.List.of("cold_nullification"))
            REGISTRY.register(name, () -> new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    }

    private ResistanceSkills() {}
}
