/*
 * Supplies lists of attribute holders for item features from three pools: a fixed vanilla list,
 * and two lists built by looking each listed path up in the built-in attribute registry under one
 * namespace. The two namespace lists and their concatenation are each built once, on first
 * request, and then returned from static fields, guarded by a double-checked lock on the class
 * object. Nothing ever resets those fields, so the first call must come after the other mods have
 * registered their attributes. Any path missing at that moment stays missing from the cached lists
 * for the rest of the run.
 */
package com.github.ixrotro.trnightmare.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Attribute pools used by item features.
 * <p>
 * Vanilla entries are explicit (no dynamic registry lookups for those). Third-party namespaces
 * ({@code manascore_attribute}, {@code tensura}) are resolved lazily and cached once: each listed path
 * is looked up in {@code BuiltInRegistries.ATTRIBUTE}, and paths that are not registered are skipped.
 */
public final class TrNightmareItemAttributeSources {
    private static final String MANASCORE_ATTRIBUTE_NAMESPACE = "manascore_attribute";
    private static final String TENSURA_NAMESPACE = "tensura";

    /**
     * Null until allTemplateAttributes first runs; from then on it holds the unmodifiable vanilla,
     * manascore, tensura list that every later call returns.
     */
    private static List<Holder<Attribute>> cachedAll;
    /**
     * Set once by resolveManascore. An empty list still counts as resolved, so a namespace with no
     * registered paths is not looked up again.
     */
    private static List<Holder<Attribute>> cachedManascore;
    private static List<Holder<Attribute>> cachedTensura;

    private TrNightmareItemAttributeSources() {
    }

    /**
     * Returns the same 31-entry immutable list on every call and never touches the registry.
     */
    public static List<Holder<Attribute>> vanilla() {
        return VANILLA;
    }

    public static List<Holder<Attribute>> manascore() {
        return resolveManascore();
    }

    public static List<Holder<Attribute>> tensura() {
        return resolveTensura();
    }

    /**
     * Concatenates vanilla, then manascore, then tensura, in that order, and removes no
     * duplicates. With every listed path registered the result has 31 + 5 + 64 = 100 entries; with
     * neither namespace present it has only the 31 vanilla ones.
     */
    public static List<Holder<Attribute>> allTemplateAttributes() {
        // The field is read once into a local for the unlocked fast path. The null check is
        // repeated under the lock so that two first callers do not both build the list.
        List<Holder<Attribute>> local = cachedAll;
        if (local != null) {
            return local;
        }
        // The resolve methods called inside lock this same class monitor; Java monitors are
        // reentrant, so the nested locking does not deadlock.
        synchronized (TrNightmareItemAttributeSources.class) {
            if (cachedAll == null) {
                // Capacity 31 + 64 = 95; the list grows past this if all 100 entries resolve.
                List<Holder<Attribute>> merged = new ArrayList<>(VANILLA.size() + 64);
                merged.addAll(VANILLA);
                merged.addAll(resolveManascore());
                merged.addAll(resolveTensura());
                cachedAll = Collections.unmodifiableList(merged);
            }
            return cachedAll;
        }
    }

    private static ResourceKey<Attribute> attributeKey(String namespace, String path) {
        return ResourceKey.create(Registries.ATTRIBUTE,
                ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    private static List<Holder<Attribute>> resolveManascore() {
        List<Holder<Attribute>> local = cachedManascore;
        if (local != null) {
            return local;
        }
        synchronized (TrNightmareItemAttributeSources.class) {
            if (cachedManascore == null) {
                cachedManascore = resolveNamespace(MANASCORE_ATTRIBUTE_NAMESPACE, MANASCORE_PATHS);
            }
            return cachedManascore;
        }
    }

    private static List<Holder<Attribute>> resolveTensura() {
        List<Holder<Attribute>> local = cachedTensura;
        if (local != null) {
            return local;
        }
        synchronized (TrNightmareItemAttributeSources.class) {
            if (cachedTensura == null) {
                cachedTensura = resolveNamespace(TENSURA_NAMESPACE, TENSURA_PATHS);
            }
            return cachedTensura;
        }
    }

    /**
     * Looks each path up as namespace:path and keeps the holders it finds in the order of paths,
     * silently dropping the rest. If tensura registers every listed path except warp_shot, for
     * example, the result has 63 entries and the others keep their order. The returned list is an
     * unmodifiable view.
     */
    private static List<Holder<Attribute>> resolveNamespace(String namespace, List<String> paths) {
        List<Holder<Attribute>> out = new ArrayList<>(paths.size());
        for (String path : paths) {
            // For an unregistered key getHolder gives an empty Optional, so ifPresent is what
            // skips a missing path instead of failing.
            BuiltInRegistries.ATTRIBUTE.getHolder(attributeKey(namespace, path))
                    .ifPresent(out::add);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Static fields are set during class initialization, before an outside caller can reach these
     * methods, so VANILLA is never null when the methods read it even though it is declared below
     * them.
     */
    private static final List<Holder<Attribute>> VANILLA = List.of(
            Attributes.ARMOR,
            Attributes.ARMOR_TOUGHNESS,
            Attributes.ATTACK_DAMAGE,
            Attributes.ATTACK_KNOCKBACK,
            Attributes.ATTACK_SPEED,
            Attributes.BLOCK_BREAK_SPEED,
            Attributes.BLOCK_INTERACTION_RANGE,
            Attributes.BURNING_TIME,
            Attributes.ENTITY_INTERACTION_RANGE,
            Attributes.EXPLOSION_KNOCKBACK_RESISTANCE,
            Attributes.FALL_DAMAGE_MULTIPLIER,
            Attributes.FLYING_SPEED,
            Attributes.FOLLOW_RANGE,
            Attributes.GRAVITY,
            Attributes.JUMP_STRENGTH,
            Attributes.KNOCKBACK_RESISTANCE,
            Attributes.LUCK,
            Attributes.MAX_ABSORPTION,
            Attributes.MAX_HEALTH,
            Attributes.MINING_EFFICIENCY,
            Attributes.MOVEMENT_EFFICIENCY,
            Attributes.MOVEMENT_SPEED,
            Attributes.OXYGEN_BONUS,
            Attributes.SAFE_FALL_DISTANCE,
            Attributes.SCALE,
            Attributes.SNEAKING_SPEED,
            Attributes.SPAWN_REINFORCEMENTS_CHANCE,
            Attributes.STEP_HEIGHT,
            Attributes.SUBMERGED_MINING_SPEED,
            Attributes.SWEEPING_DAMAGE_RATIO,
            Attributes.WATER_MOVEMENT_EFFICIENCY
    );

    /**
     * Five paths under manascore_attribute; their order here is their order in the resolved list.
     */
    private static final List<String> MANASCORE_PATHS = List.of(
            "critical_damage_multiplier",
            "critical_attack_chance",
            "glide_speed_multiplier",
            "lava_speed_multiplier",
            "swim_speed_multiplier"
    );

    /**
     * Sixty-four paths under tensura; their order is kept in both the resolved list and the merged
     * list.
     */
    private static final List<String> TENSURA_PATHS = List.of(
            "max_spiritual_health",
            "spiritual_health_regeneration",
            "max_aura",
            "limited_spiritual_max_aura",
            "aura_regeneration_multiplier",
            "aura_gain",
            "max_magicule",
            "limited_spiritual_max_magicule",
            "magicule_regeneration_multiplier",
            "magicule_gain",
            "ability_mastery_gain",
            "ability_learning_gain",
            "presence_concealment",
            "presence_sense",
            "presence_sense_radius",
            "analysis_level",
            "analysis_distance",
            "view_zoom",
            "dark_vision",
            "melee_dodge_chance",
            "projectile_dodge_chance",
            "dodge_negate_chance",
            "chant_speed",
            "magic_cost_multiplier",
            "multilayer_barrier",
            "warp_shot",
            "height_multiplier",
            "width_multiplier",
            "water_capacity",
            "lava_capacity",
            "law_degradation",
            "resistance_degradation",
            "physical_resist_degradation",
            "physical_barrier",
            "magic_interference",
            "magic_resistance",
            "magic_barrier",
            "earth_boost",
            "earth_resistance",
            "earth_resist_degradation",
            "darkness_boost",
            "darkness_resistance",
            "darkness_resist_degradation",
            "flame_boost",
            "flame_resistance",
            "flame_resist_degradation",
            "light_boost",
            "light_resistance",
            "light_resist_degradation",
            "space_boost",
            "space_resistance",
            "space_resist_degradation",
            "water_boost",
            "water_resistance",
            "water_resist_degradation",
            "wind_boost",
            "wind_resistance",
            "wind_resist_degradation",
            "gravity_boost",
            "gravity_resist_degradation",
            "lightning_boost",
            "lightning_resist_degradation",
            "illusion_boost",
            "sound_boost"
    );
}
