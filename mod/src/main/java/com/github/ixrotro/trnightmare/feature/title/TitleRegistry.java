/*
 * Holds two insertion-ordered maps of titles: one filled once by the static block, and one that
 * commands and the editor change while running. Lookups check the runtime map first.
 * parseDefinition only builds a TitleDefinition from json, falling back to a default for each
 * absent key; callers register the result themselves through registerRuntimeTitle.
 */
package com.github.ixrotro.trnightmare.feature.title;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Every known title: the built-in ones named in {@link TitleAPI} plus runtime titles made in the title
 * editor or by command (which may not replace a built-in one). Runtime titles are read from the json
 * {@link TitleJson} writes.
 */
public final class TitleRegistry {
    /**
     * Written only by the static block, so its order is the order in which all() lists the
     * built-in titles.
     */
    private static final Map<ResourceLocation, TitleDefinition> BUILTIN = new LinkedHashMap<>();
    /**
     * A put with an existing id replaces the value but keeps that id's original place in iteration
     * order.
     */
    private static final Map<ResourceLocation, TitleDefinition> RUNTIME = new LinkedHashMap<>();

    static {
        // The arguments are id, display name, type, colour, requirement, benefit target type and
        // damage multiplier. For example, True Demon Lord deals 1.5 times damage against "hero"
        // targets.
        builtin(TitleAPI.TRUE_DEMON_LORD, "True Demon Lord", "demon_lord", "#B0203A", req("true_demon_lord"), "hero", 1.5);
        builtin(TitleAPI.DEMON_LORD, "Demon Lord", "demon_lord", "#D04050", req("demon_lord_seed"), "hero", 1.25);
        builtin(TitleAPI.TRUE_HERO, "True Hero", "hero", "#F0D060", req("true_hero"), "demon_lord", 1.5);
        builtin(TitleAPI.HERO, "Hero", "hero", "#F0E090", req("hero_egg"), "demon_lord", 1.25);
        builtin(TitleAPI.BEAST_HUNTER, "Beast Hunter", "slayer", "#80B050", kills("beast", 100), "beast", 1.25);
        builtin(TitleAPI.DRAGON_SLAYER, "Dragon Slayer", "slayer", "#E07030", kills("dragon", 5), "dragon", 1.5);
        builtin(TitleAPI.DAEMON_SLAYER, "Daemon Slayer", "slayer", "#9050C0", kills("daemon", 25), "daemon", 1.25);
        builtin(TitleAPI.ELEMENTAL_EATER, "Elemental Eater", "slayer", "#50B0D0", kills("elemental", 50), "elemental", 1.25);
        // A null requirement and a null target give no requirements and TitleBenefits.NONE, so the
        // trailing 1.0 is never read.
        builtin(TitleAPI.SAVIOR_OF_DWARGON, "Savior of Dwargon", "raid", "#C0A070", null, null, 1.0);
        builtin(TitleAPI.GOBLIN_CHAMPION, "Goblin Champion", "raid", "#70A040", null, null, 1.0);
        builtin(TitleAPI.MAJIN_OF_WISDOM, "Majin of Wisdom", "raid", "#6080E0", null, null, 1.0);
        builtin(TitleAPI.PHANTOM_THIEF, "Phantom Thief", "raid", "#505060", null, null, 1.0);
    }

    private TitleRegistry() {}

    /**
     * A requirement with a type but no parameters.
     */
    private static TitleRequirement req(String type) {
        return new TitleRequirement(type, Map.of());
    }

    /**
     * The count is stored as text because parameters are strings; intParameter parses it back. For
     * example, kills("dragon", 5) gives {target_type=dragon, count=5}.
     */
    private static TitleRequirement kills(String target, int count) {
        return new TitleRequirement("kills", Map.of("target_type", target, "count", Integer.toString(count)));
    }

    private static void builtin(ResourceLocation id, String name, String type, String color, TitleRequirement requirement,
                                String target, double damage) {
        // The required count is set to the list size, so a built-in title needs every requirement
        // it has, whether zero or one.
        List<TitleRequirement> requirements = requirement == null ? List.of() : List.of(requirement);
        TitleBenefits benefits = target == null ? TitleBenefits.NONE
                : new TitleBenefits(0.0, damage, false, List.of(target), List.of(), List.of(), List.of());
        // Built-ins get an empty description and acquisition text, a bold style and a max_holders
        // of -1, the same value parseDefinition uses when the key is absent.
        BUILTIN.put(id, new TitleDefinition(id, name, "", "", type, new TitleStyle(color, true), requirements,
                requirements.size(), benefits, -1));
    }

    public static Optional<TitleDefinition> get(ResourceLocation id) {
        TitleDefinition title = RUNTIME.get(id);
        // A runtime title wins over a built-in one with the same id.
        return Optional.ofNullable(title != null ? title : BUILTIN.get(id));
    }

    public static Collection<TitleDefinition> all() {
        // Runtime entries are laid over a copy of the built-ins. The result is an unmodifiable
        // snapshot, so later changes to the registry do not show in it.
        Map<ResourceLocation, TitleDefinition> all = new LinkedHashMap<>(BUILTIN);
        all.putAll(RUNTIME);
        return List.copyOf(all.values());
    }

    public static boolean isRuntimeTitle(ResourceLocation id) {
        return RUNTIME.containsKey(id);
    }

    /** Adds or replaces a runtime title; a built-in id is refused. */
    public static boolean registerRuntimeTitle(TitleDefinition title) {
        // A built-in id is refused before RUNTIME is touched, so a refused call leaves the
        // registry unchanged.
        if (BUILTIN.containsKey(title.id())) return false;
        RUNTIME.put(title.id(), title);
        return true;
    }

    public static boolean removeRuntimeTitle(ResourceLocation id) {
        // Returns true only when a runtime entry existed. Built-in ids are never in RUNTIME, so
        // they always return false.
        return RUNTIME.remove(id) != null;
    }

    /** Reads a title from the json {@link TitleJson} writes; missing fields take neutral values. */
    public static TitleDefinition parseDefinition(ResourceLocation id, JsonObject json) {
        List<TitleRequirement> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            // The "type" key becomes the requirement type. Every other key of the entry goes into
            // the parameters as text through getAsString.
            for (JsonElement element : json.getAsJsonArray("requirements")) {
                JsonObject entry = element.getAsJsonObject();
                Map<String, String> parameters = new LinkedHashMap<>();
                entry.entrySet().forEach(e -> {
                    if (!e.getKey().equals("type")) parameters.put(e.getKey(), e.getValue().getAsString());
                });
                requirements.add(new TitleRequirement(str(entry, "type", ""), parameters));
            }
        }
        // The name falls back to the id's path and the type to "generic". An absent
        // required_requirements means every parsed requirement is needed, and an absent
        // max_holders gives -1.
        return new TitleDefinition(id, str(json, "name", id.getPath()), str(json, "description", ""),
                str(json, "acquisition", ""), str(json, "type", "generic"),
                new TitleStyle(str(json, "color", ""), json.has("bold") && json.get("bold").getAsBoolean()),
                requirements, json.has("required_requirements") ? json.get("required_requirements").getAsInt() : requirements.size(),
                json.has("benefits") ? benefits(json.getAsJsonObject("benefits")) : TitleBenefits.NONE,
                json.has("max_holders") ? json.get("max_holders").getAsInt() : -1);
    }

    private static TitleBenefits benefits(JsonObject json) {
        List<TitleStatIncrease> stats = new ArrayList<>();
        if (json.has("stat_increases")) {
            for (JsonElement element : json.getAsJsonArray("stat_increases")) {
                JsonObject entry = element.getAsJsonObject();
                // The attribute falls back to minecraft:generic.max_health. The operation is
                // upper-cased into an enum name, so "add_value" becomes ADD_VALUE. "amount" has no
                // fallback: without it, get returns null and the call throws.
                stats.add(new TitleStatIncrease(ResourceLocation.parse(str(entry, "attribute", "minecraft:generic.max_health")),
                        entry.get("amount").getAsDouble(),
                        AttributeModifier.Operation.valueOf(str(entry, "operation", "add_value").toUpperCase(Locale.ROOT))));
            }
        }
        // Absent keys give neutral values: multipliers of 1.0, a neutralizer and regeneration of
        // 0, and empty lists.
        return new TitleBenefits(num(json, "passive_ep_diff_neutralizer", 0.0), num(json, "damage_multiplier", 1.0),
                json.has("double_loot") && json.get("double_loot").getAsBoolean(), strings(json, "target_types"),
                strings(json, "exclusions"), stats, ids(json, "skill_rewards"), num(json, "experience_multiplier", 1.0),
                num(json, "damage_reduction_multiplier", 1.0), num(json, "health_regen_per_second", 0.0),
                ids(json, "passive_effects"));
    }

    private static String str(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static double num(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    private static List<String> strings(JsonObject json, String key) {
        // An absent key gives an empty list. Both outcomes are unmodifiable lists.
        return json.has(key) ? json.getAsJsonArray(key).asList().stream().map(JsonElement::getAsString).toList() : List.of();
    }

    private static List<ResourceLocation> ids(JsonObject json, String key) {
        return strings(json, key).stream().map(ResourceLocation::parse).toList();
    }
}
