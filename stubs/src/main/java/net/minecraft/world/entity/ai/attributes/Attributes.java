// Stand-in for Minecraft's Attributes: the vanilla attributes this mod names, registered as holders.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    public static final Holder<Attribute> ARMOR = register("generic.armor", new RangedAttribute("attribute.name.generic.armor", 0, 0, 30).setSyncable(true));
    /**
     * Minecraft syncs armor toughness to clients, but here it is not marked syncable.
     */
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("generic.armor_toughness", new RangedAttribute("attribute.name.generic.armor_toughness", 0, 0, 20));
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", new RangedAttribute("attribute.name.generic.attack_damage", 2, 0, 2048));
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("generic.attack_knockback", new RangedAttribute("attribute.name.generic.attack_knockback", 0, 0, 5).setSyncable(true));
    public static final Holder<Attribute> ATTACK_SPEED = register("generic.attack_speed", new RangedAttribute("attribute.name.generic.attack_speed", 4, 0, 1024).setSyncable(true));
    /**
     * Minecraft registers block break speed, both interaction ranges, mining efficiency, sneaking
     * speed, submerged mining speed and sweeping damage ratio with player in place of generic, in
     * both the id and the name key.
     */
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("generic.block_break_speed", new RangedAttribute("attribute.name.generic.block_break_speed", 1, 0, 1024).setSyncable(true));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("generic.block_interaction_range", new RangedAttribute("attribute.name.generic.block_interaction_range", 4.5, 0, 64).setSyncable(true));
    public static final Holder<Attribute> BURNING_TIME = register("generic.burning_time", new RangedAttribute("attribute.name.generic.burning_time", 1, 0, 1024));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("generic.entity_interaction_range", new RangedAttribute("attribute.name.generic.entity_interaction_range", 3, 0, 64).setSyncable(true));
    public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = register("generic.explosion_knockback_resistance", new RangedAttribute("attribute.name.generic.explosion_knockback_resistance", 0, 0, 1));
    /**
     * Minecraft marks this NEGATIVE, but with no sentiment set here it stays POSITIVE.
     */
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("generic.fall_damage_multiplier", new RangedAttribute("attribute.name.generic.fall_damage_multiplier", 1, 0, 100));
    public static final Holder<Attribute> FLYING_SPEED = register("generic.flying_speed", new RangedAttribute("attribute.name.generic.flying_speed", 0.4, 0, 1024).setSyncable(true));
    public static final Holder<Attribute> FOLLOW_RANGE = register("generic.follow_range", new RangedAttribute("attribute.name.generic.follow_range", 32, 0, 2048));
    /**
     * Minecraft marks gravity NEUTRAL, but with no sentiment set here it stays POSITIVE.
     */
    public static final Holder<Attribute> GRAVITY = register("generic.gravity", new RangedAttribute("attribute.name.generic.gravity", 0.08, -1, 1).setSyncable(true));
    public static final Holder<Attribute> JUMP_STRENGTH = register("generic.jump_strength", new RangedAttribute("attribute.name.generic.jump_strength", 0.42, 0, 32).setSyncable(true));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", new RangedAttribute("attribute.name.generic.knockback_resistance", 0, 0, 1));
    public static final Holder<Attribute> LUCK = register("generic.luck", new RangedAttribute("attribute.name.generic.luck", 0, -1024, 1024));
    public static final Holder<Attribute> MAX_ABSORPTION = register("generic.max_absorption", new RangedAttribute("attribute.name.generic.max_absorption", 0, 0, 2048).setSyncable(true));
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", new RangedAttribute("attribute.name.generic.max_health", 20, 1, 1024).setSyncable(true));
    public static final Holder<Attribute> MINING_EFFICIENCY = register("generic.mining_efficiency", new RangedAttribute("attribute.name.generic.mining_efficiency", 0, 0, 1024));
    public static final Holder<Attribute> MOVEMENT_EFFICIENCY = register("generic.movement_efficiency", new RangedAttribute("attribute.name.generic.movement_efficiency", 0, 0, 1));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0, 1024).setSyncable(true));
    public static final Holder<Attribute> OXYGEN_BONUS = register("generic.oxygen_bonus", new RangedAttribute("attribute.name.generic.oxygen_bonus", 0, 0, 1024));
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("generic.safe_fall_distance", new RangedAttribute("attribute.name.generic.safe_fall_distance", 3, -1024, 1024).setSyncable(true));
    /**
     * Minecraft marks scale NEUTRAL, but with no sentiment set here it stays POSITIVE.
     */
    public static final Holder<Attribute> SCALE = register("generic.scale", new RangedAttribute("attribute.name.generic.scale", 1, 0.0625, 16).setSyncable(true));
    public static final Holder<Attribute> SNEAKING_SPEED = register("generic.sneaking_speed", new RangedAttribute("attribute.name.generic.sneaking_speed", 0.3, 0, 1).setSyncable(true));
    /**
     * Minecraft's id and name key here use zombie, not generic.
     */
    public static final Holder<Attribute> SPAWN_REINFORCEMENTS_CHANCE = register("generic.spawn_reinforcements", new RangedAttribute("attribute.name.generic.spawn_reinforcements", 0, 0, 1));
    public static final Holder<Attribute> STEP_HEIGHT = register("generic.step_height", new RangedAttribute("attribute.name.generic.step_height", 0.6, 0, 10).setSyncable(true));
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = register("generic.submerged_mining_speed", new RangedAttribute("attribute.name.generic.submerged_mining_speed", 0.2, 0, 20));
    public static final Holder<Attribute> SWEEPING_DAMAGE_RATIO = register("generic.sweeping_damage_ratio", new RangedAttribute("attribute.name.generic.sweeping_damage_ratio", 0, 0, 1));
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("generic.water_movement_efficiency", new RangedAttribute("attribute.name.generic.water_movement_efficiency", 0, 0, 1));

    private Attributes() {}
    private static Holder<Attribute> register(String id, Attribute a) { return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(id), a); }
    /** Loads the class so that every vanilla attribute is in the registry. */
    public static Holder<Attribute> bootstrap() { return MAX_HEALTH; }
}
