// Stand-in for Tensura's IntrinsicSkills: the skills of one kind, registered with the mod bus.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class IntrinsicSkills {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<Skill> DRAGON_SKIN = REGISTRY.register("dragon_skin", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> DRAGON_EYE = REGISTRY.register("dragon_eye", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> DRAGON_EAR = REGISTRY.register("dragon_ear", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> DRAGON_MODE = REGISTRY.register("dragon_mode", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<PossessionSkill> POSSESSION = REGISTRY.register("possession", () -> new PossessionSkill());
    public static final RegistrySupplier<Skill> DIVINE_KI_RELEASE = REGISTRY.register("divine_ki_release", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> FLAME_BREATH = REGISTRY.register("flame_breath", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> BODY_ARMOR = REGISTRY.register("body_armor", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> ABSORB_DISSOLVE = REGISTRY.register("absorb_dissolve", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<CharmSkill> CHARM = REGISTRY.register("charm", () -> new CharmSkill());
    public static final RegistrySupplier<Skill> LIGHT_TRANSFORM = REGISTRY.register("light_transform", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> CONCEPTUAL_EXISTENCE = REGISTRY.register("conceptual_existence", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> WATER_BREATHING = REGISTRY.register("water_breathing", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> BEAST_TRANSFORMATION = REGISTRY.register("beast_transformation", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> POISONOUS_BREATH = REGISTRY.register("poisonous_breath", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> ULTRASONIC_WAVES = REGISTRY.register("ultrasonic_waves", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> SPACE_TRANSFORM = REGISTRY.register("space_transform", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> WATER_TRANSFORM = REGISTRY.register("water_transform", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> WIND_TRANSFORM = REGISTRY.register("wind_transform", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> THUNDER_BREATH = REGISTRY.register("thunder_breath", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> DIVINE_WISDOM_CORE = REGISTRY.register("divine_wisdom_core", () -> new Skill(Skill.SkillType.INTRINSIC));

    // Skills named by id alone.
    static {
        for (String name : java.util.List.of(
                "absorb_and_dissolve", "blood_mist", "drain", "giantification", "paralysing_breath", "scale_armor", "snake_eye",
                "sticky_steel_thread", "strength", "titanification"))
            REGISTRY.register(name, () -> new Skill(Skill.SkillType.INTRINSIC));
    }

    private IntrinsicSkills() {}
}
