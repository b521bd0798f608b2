// Stand-in for Tensura's TensuraAttributes: the attributes, registered with the mod bus.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraAttributes {
    public static final DeferredRegister<Attribute> REGISTRY = DeferredRegister.create("tensura", Registries.ATTRIBUTE);

    private static RegistrySupplier<Attribute> register(String name, double def) {
        return REGISTRY.register(name, () -> new RangedAttribute("attribute.tensura." + name, def, -1.0E12, 1.0E12).setSyncable(true));
    }

    public static final RegistrySupplier<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 0.0);
    public static final RegistrySupplier<Attribute> MAX_MAGICULE = register("max_magicule", 0.0);
    public static final RegistrySupplier<Attribute> MAX_AURA = register("max_aura", 0.0);
    public static final RegistrySupplier<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0);
    public static final RegistrySupplier<Attribute> SPIRITUAL_HEALTH_REGENERATION = register("spiritual_health_regeneration", 0.0);
    public static final RegistrySupplier<Attribute> AUTO_MELEE_DODGE_CHANCE = register("auto_melee_dodge_chance", 0.0);
    public static final RegistrySupplier<Attribute> CHANT_SPEED = register("chant_speed", 1.0);
    public static final RegistrySupplier<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0.0);
    public static final RegistrySupplier<Attribute> DODGE_NEGATE_CHANCE = register("dodge_negate_chance", 0.0);
    public static final RegistrySupplier<Attribute> AUTO_PROJECTILE_DODGE_CHANCE = register("auto_projectile_dodge_chance", 0.0);
    public static final RegistrySupplier<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 1.0);
    public static final RegistrySupplier<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0);
    public static final RegistrySupplier<Attribute> PRESENCE_SENSE = register("presence_sense", 0.0);
    public static final RegistrySupplier<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1.0);
    public static final RegistrySupplier<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0.0);
    public static final RegistrySupplier<Attribute> SPACE_BOOST = register("space_boost", 0.0);
    public static final RegistrySupplier<Attribute> RESISTANCE_DEGRADATION = register("resistance_degradation", 0.0);
    public static final RegistrySupplier<Attribute> FLAME_BOOST = register("flame_boost", 0.0);
    public static final RegistrySupplier<Attribute> MAGIC_COST_MULTIPLIER = register("magic_cost_multiplier", 1.0);
    public static final RegistrySupplier<Attribute> DODGE_STRENGTH = register("dodge_strength", 0.0);
    public static final RegistrySupplier<Attribute> DODGE_INVULNERABILITY = register("dodge_invulnerability", 0.0);
    public static final RegistrySupplier<Attribute> PHYSICAL_RESIST_DEGRADATION = register("physical_resist_degradation", 0.0);
    public static final RegistrySupplier<Attribute> WIND_BOOST = register("wind_boost", 0.0);
    public static final RegistrySupplier<Attribute> WATER_BOOST = register("water_boost", 0.0);
    public static final RegistrySupplier<Attribute> EARTH_BOOST = register("earth_boost", 0.0);
    public static final RegistrySupplier<Attribute> LIGHT_BOOST = register("light_boost", 0.0);
    public static final RegistrySupplier<Attribute> LAW_DEGRADATION = register("law_degradation", 0.0);
    public static final RegistrySupplier<Attribute> LIGHTNING_BOOST = register("lightning_boost", 0.0);
    public static final RegistrySupplier<Attribute> WARP_SHOT = register("warp_shot", 0.0);
    public static final RegistrySupplier<Attribute> MAGICULE_GAIN = register("magicule_gain", 1.0);
    public static final RegistrySupplier<Attribute> ANALYSIS_DISTANCE = register("analysis_distance", 0.0);
    public static final RegistrySupplier<Attribute> PRESENCE_SENSE_RADIUS = register("presence_sense_radius", 0.0);
    public static final RegistrySupplier<Attribute> AURA_GAIN = register("aura_gain", 1.0);
    public static final RegistrySupplier<Attribute> DARKNESS_BOOST = register("darkness_boost", 0.0);
    public static final RegistrySupplier<Attribute> GRAVITY_BOOST = register("gravity_boost", 0.0);
    public static final RegistrySupplier<Attribute> SOUND_BOOST = register("sound_boost", 0.0);
    public static final RegistrySupplier<Attribute> PRESENCE_CONCEALMENT = register("presence_concealment", 0.0);
    public static final RegistrySupplier<Attribute> SPACE_RESIST_DEGRADATION = register("space_resist_degradation", 0.0);
    public static final RegistrySupplier<Attribute> FLAME_RESIST_DEGRADATION = register("flame_resist_degradation", 0.0);
    public static final RegistrySupplier<Attribute> MAGIC_INTERFERENCE = register("magic_interference", 0.0);
    public static final RegistrySupplier<Attribute> WIND_RESIST_DEGRADATION = register("wind_resist_degradation", 0.0);
    public static final RegistrySupplier<Attribute> FLAME_RESISTANCE = register("flame_resistance", 0.0);
    public static final RegistrySupplier<Attribute> HEIGHT_MULTIPLIER = register("height_multiplier", 1.0);
    public static final RegistrySupplier<Attribute> WIND_RESISTANCE = register("wind_resistance", 0.0);
    public static final RegistrySupplier<Attribute> LIMITED_SPIRITUAL_MAX_MAGICULE = register("limited_spiritual_max_magicule", 0.0);
    public static final RegistrySupplier<Attribute> LIMITED_SPIRITUAL_MAX_AURA = register("limited_spiritual_max_aura", 0.0);
    public static final RegistrySupplier<Attribute> LIGHT_RESIST_DEGRADATION = register("light_resist_degradation", 0.0);
    public static final RegistrySupplier<Attribute> ILLUSION_BOOST = register("illusion_boost", 0.0);
    public static final RegistrySupplier<Attribute> WIDTH_MULTIPLIER = register("width_multiplier", 1.0);
    public static final RegistrySupplier<Attribute> WATER_RESIST_DEGRADATION = register("water_resist_degradation", 0.0);
    public static final RegistrySupplier<Attribute> EARTH_RESIST_DEGRADATION = register("earth_resist_degradation", 0.0);
    public static final RegistrySupplier<Attribute> WATER_RESISTANCE = register("water_resistance", 0.0);
    public static final RegistrySupplier<Attribute> EARTH_RESISTANCE = register("earth_resistance", 0.0);
    public static final RegistrySupplier<Attribute> SPACE_RESISTANCE = register("space_resistance", 0.0);
    public static final RegistrySupplier<Attribute> LIGHT_RESISTANCE = register("light_resistance", 0.0);
    public static final RegistrySupplier<Attribute> DARKNESS_RESISTANCE = register("darkness_resistance", 0.0);

    // Attributes named by id alone.
    static {
        for (String name : java.util.List.of(
                "anti_magic_area", "darkness_resist_degradation", "holy_boost", "holy_resist_degradation", "holy_resistance",
                "lightning_resist_degradation", "magic_resist_degradation"))
            register(name, 0.0);
    }

    private TensuraAttributes() {}
}
