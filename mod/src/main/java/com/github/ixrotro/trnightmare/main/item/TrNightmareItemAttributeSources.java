/*
 * Builds the attribute holder lists used by the stick: 31 fixed vanilla attributes, plus
 * manascore_attribute and tensura paths looked up by id in the built-in attribute registry. Each
 * looked-up list, and the merged list in vanilla, manascore, tensura order, is built on first
 * request, wrapped unmodifiable and then cached for good. An id not yet registered is skipped and
 * the cache is never rebuilt, so a first call made before those attributes register leaves them
 * out permanently.
 */
package com.github.ixrotro.trnightmare.main.item;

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
 * Merged attribute lists. Vanilla entries are always included; entries from extra namespaces
 * are added when registered (unresolvable {@link ResourceLocation}s are skipped).
 */
public final class TrNightmareItemAttributeSources {

    private static final String MANASCORE_ATTRIBUTE_NAMESPACE = "manascore_attribute";
    private static final String TENSURA_NAMESPACE = "tensura";

    /**
     * Lazily filled caches in which null means not built yet. Each is written only under the class
     * lock and is first read without it.
     */
    private static List<Holder<Attribute>> allCache;
    private static List<Holder<Attribute>> manascoreCache;
    private static List<Holder<Attribute>> tensuraCache;

    private TrNightmareItemAttributeSources() {}

    /**
     * Returns the immutable vanilla list directly, since it needs no registry lookup.
     */
    public static List<Holder<Attribute>> vanilla() {
        return VANILLA;
    }

    /**
     * Triggers the lazy lookup on the first call, cached the same way as the merged list.
     */
    public static List<Holder<Attribute>> manascore() {
        return resolveManascore();
    }

    public static List<Holder<Attribute>> tensura() {
        return resolveTensura();
    }

    /**
     * The fast path returns the cached list without locking; otherwise the null check is repeated
     * under the class lock so only one thread merges. Calling resolveManascore and resolveTensura
     * while holding that lock works because Java monitors are reentrant.
     */
    public static List<Holder<Attribute>> allTemplateAttributes() {
        List<Holder<Attribute>> local = allCache;
        if (local != null) {
            return local;
        }
        synchronized (TrNightmareItemAttributeSources.class) {
            if (allCache == null) {
                // A capacity of 31 + 64 = 95 fits the vanilla and tensura entries. With all 5
                // manascore and 64 tensura entries resolved, the list holds 100 and grows once.
                List<Holder<Attribute>> merged = new ArrayList<>(VANILLA.size() + 64);
                merged.addAll(VANILLA);
                merged.addAll(resolveManascore());
                merged.addAll(resolveTensura());
                allCache = Collections.unmodifiableList(merged);
            }
            return allCache;
        }
    }

    private static ResourceKey<Attribute> attributeKey(String namespace, String path) {
        return ResourceKey.create(Registries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    /**
     * Uses the same check, lock and recheck pattern as allTemplateAttributes. A list with missing
     * entries, even an empty one, is cached as it stands.
     */
    private static List<Holder<Attribute>> resolveManascore() {
        List<Holder<Attribute>> local = manascoreCache;
        if (local != null) {
            return local;
        }
        synchronized (TrNightmareItemAttributeSources.class) {
            if (manascoreCache == null) {
                manascoreCache = resolveNamespace(MANASCORE_ATTRIBUTE_NAMESPACE, MANASCORE_PATHS);
            }
            return manascoreCache;
        }
    }

    private static List<Holder<Attribute>> resolveTensura() {
        List<Holder<Attribute>> local = tensuraCache;
        if (local != null) {
            return local;
        }
        synchronized (TrNightmareItemAttributeSources.class) {
            if (tensuraCache == null) {
                tensuraCache = resolveNamespace(TENSURA_NAMESPACE, TENSURA_PATHS);
            }
            return tensuraCache;
        }
    }

    /**
     * The result keeps the order of paths, minus any id with no holder. For example, if warp_shot
     * were not registered, the tensura list would hold 63 of its 64 entries.
     */
    private static List<Holder<Attribute>> resolveNamespace(String namespace, List<String> paths) {
        List<Holder<Attribute>> out = new java.util.ArrayList<>(paths.size());
        for (String path : paths) {
            BuiltInRegistries.ATTRIBUTE.getHolder(attributeKey(namespace, path)).ifPresent(out::add);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * These static lists are initialized when the class loads, before any method here can run, so
     * declaring them below the methods leaves no moment where they are null.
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
     * Each path is joined with manascore_attribute to form a registry id, such as
     * manascore_attribute:critical_damage_multiplier.
     */
    private static final List<String> MANASCORE_PATHS = List.of(
            "critical_damage_multiplier",
            "critical_attack_chance",
            "glide_speed_multiplier",
            "lava_speed_multiplier",
            "swim_speed_multiplier"
    );

    /**
     * 64 paths under the tensura namespace, resolved the same way, with unregistered ones skipped.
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
