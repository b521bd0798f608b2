/*
 * Loads skill evolution recipes from datapack JSON during a resource reload, parses each file into
 * a SkillEvolutionRecipe, and serves filtered views of them to the rest of the mod. prepare hands
 * file discovery to TrJsonReloadHelper, and apply parses each entry, drops unreadable ones, sorts
 * by id and swaps the whole map into one volatile field. replace installs a supplied collection
 * directly, with no parsing. Every query except loaded rebuilds a filtered copy on each call, so
 * availability follows the skill registry at query time rather than at load time.
 */
package com.github.ixrotro.trnightmare.data;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * Holds skill evolution recipes loaded from {@code data/<namespace>/skill_evolution/**.json}.
 */
public final class SkillEvolutionRecipeManager extends SimpleJsonResourceReloadListener {

    /**
     * Single shared instance; the constructor is private, so this is the only manager and the only
     * holder of recipe state.
     */
    public static final SkillEvolutionRecipeManager INSTANCE = new SkillEvolutionRecipeManager();

    private static final Gson GSON = new Gson();
    private static final String DIRECTORY = "skill_evolution";
    /**
     * Lets a recipe naming a trnightmare id count as available when only the matching tensura id
     * is registered, e.g. trnightmare:greed passes if tensura:greed exists. Only isSkillAvailable
     * reads it; recipe ids themselves are never rewritten.
     */
    private static final Map<ResourceLocation, ResourceLocation> SKILL_ALIASES = Map.ofEntries(
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "analyst"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "analyst")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "seeker"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "seeker")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "great_sage"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "great_sage")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "lust"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "lust")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "greed"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "greed")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "unyielding"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "unyielding")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "guardian"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "guardian")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "commander"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "commander")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "oppressor"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "oppressor")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "spearhead"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "spearhead")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "suppressor"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "suppressor")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "berserk"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "berserk")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "berserker"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "berserker")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "fighter"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "fighter")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "martial_master"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "martial_master")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "murderer"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "murderer")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "shadow_striker"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "shadow_striker")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "wrath"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "wrath")));

    /**
     * Always replaced whole by an unmodifiable map, never changed in place; volatile makes each
     * swap visible to other threads. Starts empty, so queries before the first reload find
     * nothing.
     */
    private volatile Map<ResourceLocation, SkillEvolutionRecipe> recipes = Map.of();

    private SkillEvolutionRecipeManager() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        // Overrides the superclass scan so ids come from TrJsonReloadHelper's naming rule; the
        // returned map is what apply receives.
        return TrJsonReloadHelper.loadJsonDirectory(GSON, resourceManager, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        // Orders recipes by the full "namespace:path" string, e.g. "a:z" before "b:a"; the
        // LinkedHashMap copy below keeps this order, which decides which recipe
        // findByOwnerAndInput returns first.
        Map<ResourceLocation, SkillEvolutionRecipe> built = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (Map.Entry<ResourceLocation, JsonElement> entry : jsons.entrySet()) {
            SkillEvolutionRecipe parsed = parse(entry.getKey(), entry.getValue());
            if (parsed != null) {
                // parsed.id() is the file id, so keys match the incoming map and cannot collide.
                built.put(parsed.id(), parsed);
            }
        }

        this.recipes = Collections.unmodifiableMap(new LinkedHashMap<>(built));
        // The count is taken before availability filtering, so it can exceed what all() returns.
        TRNightmare.LOGGER.info("Loaded {} skill evolution recipe(s).", this.recipes.size());
    }

    /**
     * Unfiltered, unlike the other queries: recipes whose skills are unregistered are still
     * included, with their full requirement and result lists.
     */
    public Collection<SkillEvolutionRecipe> loaded() {
        return this.recipes.values();
    }

    /**
     * Later recipes with an already-seen id overwrite earlier ones but keep the first position.
     * The input order is kept, not sorted, and filtering happens only at query time.
     */
    public void replace(Collection<SkillEvolutionRecipe> synced) {
        Map<ResourceLocation, SkillEvolutionRecipe> built = new LinkedHashMap<>();
        for (SkillEvolutionRecipe recipe : synced) {
            built.put(recipe.id(), recipe);
        }
        this.recipes = Collections.unmodifiableMap(built);
    }

    /**
     * A fresh filtered map is built on each call, so the returned collection does not change when
     * the recipes are later replaced.
     */
    public Collection<SkillEvolutionRecipe> all() {
        return availableRecipes().values();
    }

    /**
     * Null both for an unknown id and for a known recipe filtered out because its input or all its
     * results are unavailable.
     */
    @Nullable
    public SkillEvolutionRecipe get(ResourceLocation id) {
        return availableRecipes().get(id);
    }

    /**
     * Returns a new mutable list in stored order; it may be empty but is never null.
     */
    public List<SkillEvolutionRecipe> forOwner(ResourceLocation ownerId) {
        List<SkillEvolutionRecipe> out = new ArrayList<>();
        for (SkillEvolutionRecipe recipe : availableRecipes().values()) {
            if (recipe.supportsOwner(ownerId)) {
                out.add(recipe);
            }
        }
        return out;
    }

    /**
     * The input must equal the stored id exactly; aliases are only consulted for availability, not
     * for matching here.
     */
    public Optional<SkillEvolutionRecipe> findByOwnerAndInput(ResourceLocation ownerId, ResourceLocation input) {
        for (SkillEvolutionRecipe recipe : availableRecipes().values()) {
            if (recipe.input().equals(input) && recipe.supportsOwner(ownerId)) {
                return Optional.of(recipe);
            }
        }
        return Optional.empty();
    }

    /**
     * No caching: every call walks all recipes with registry lookups, so registry changes show up
     * at once, at the cost of repeating that work on each query.
     */
    private Map<ResourceLocation, SkillEvolutionRecipe> availableRecipes() {
        Map<ResourceLocation, SkillEvolutionRecipe> available = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, SkillEvolutionRecipe> entry : this.recipes.entrySet()) {
            SkillEvolutionRecipe filtered = filterRecipe(entry.getValue());
            if (filtered != null) {
                available.put(entry.getKey(), filtered);
            }
        }
        return available;
    }

    /**
     * Null drops the whole recipe when the input is unavailable or no result survives.
     * Unregistered required skills are simply removed, which relaxes the requirement. Example:
     * results [a:x weight 3, a:y weight 1] with a:y unregistered leaves only a:x weight 3. Owners,
     * items, effects and mp cost are copied unchanged.
     */
    private static SkillEvolutionRecipe filterRecipe(SkillEvolutionRecipe recipe) {
        if (!isSkillAvailable(recipe.input())) {
            return null;
        }

        List<ResourceLocation> requiredSkills = recipe.requiredSkills().stream()
                .filter(SkillEvolutionRecipeManager::isSkillAvailable)
                .toList();
        List<SkillEvolutionRecipe.WeightedResult> results = recipe.results().stream()
                .filter(result -> isSkillAvailable(result.skill()))
                .toList();
        if (results.isEmpty()) {
            return null;
        }

        return new SkillEvolutionRecipe(
                recipe.id(),
                recipe.owners(),
                recipe.input(),
                requiredSkills,
                recipe.requiredItems(),
                recipe.requiredEffects(),
                recipe.mpCost(),
                results);
    }

    /**
     * The direct registry lookup comes first; the alias is tried only when it misses. An
     * unregistered id with no alias entry is false.
     */
    private static boolean isSkillAvailable(ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill != null) {
            return true;
        }

        ResourceLocation alias = SKILL_ALIASES.get(id);
        return alias != null && SkillAPI.getSkillRegistry().get(alias) != null;
    }

    @Nullable
    private static SkillEvolutionRecipe parse(ResourceLocation fileId, JsonElement element) {
        // A top-level array or primitive is logged and skipped; the other files still load.
        if (!element.isJsonObject()) {
            TRNightmare.LOGGER.warn("Skill evolution {} is not a JSON object.", fileId);
            return null;
        }

        // Mistyped fields, such as an object where a string or number is expected, throw from Gson
        // getters; the catch below skips the whole file rather than just that field.
        try {
            JsonObject root = element.getAsJsonObject();
            // A missing or unparseable input id rejects the file.
            ResourceLocation input = parseId(root, "input");
            if (input == null) {
                TRNightmare.LOGGER.warn("Skill evolution {} is missing an input skill.", fileId);
                return null;
            }

            List<SkillEvolutionRecipe.WeightedResult> results = parseResults(root);
            // Empty also when every entry was malformed or had a weight of zero or less.
            if (results.isEmpty()) {
                TRNightmare.LOGGER.warn("Skill evolution {} has no results.", fileId);
                return null;
            }

            // Defaults to 0 when absent; not clamped, so a negative value is kept as given.
            double mpCost = root.has("mp_cost") ? root.get("mp_cost").getAsDouble() : 0D;
            // The recipe id is the file id, e.g. data/foo/skill_evolution/a/b.json becomes
            // foo:a/b.
            return new SkillEvolutionRecipe(
                    fileId,
                    parseIdList(root, "owners"),
                    input,
                    parseIdList(root, "required_skills"),
                    parseItems(root),
                    parseEffects(root),
                    mpCost,
                    results);
        } catch (RuntimeException ex) {
            TRNightmare.LOGGER.error("Could not read skill evolution {}", fileId, ex);
            return null;
        }
    }

    /**
     * A missing or non-array key gives an empty list. Strings that are not valid ids are dropped
     * quietly, but an object or array element throws from getAsString and fails the whole file
     * through parse's catch.
     */
    private static List<ResourceLocation> parseIdList(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return List.of();
        }

        List<ResourceLocation> out = new ArrayList<>();
        for (JsonElement item : root.getAsJsonArray(key)) {
            ResourceLocation id = ResourceLocation.tryParse(item.getAsString());
            if (id != null) {
                out.add(id);
            }
        }
        return List.copyOf(out);
    }

    private static List<SkillEvolutionRecipe.ItemRequirement> parseItems(JsonObject root) {
        if (!root.has("required_items") || !root.get("required_items").isJsonArray()) {
            return List.of();
        }

        JsonArray arr = root.getAsJsonArray("required_items");
        List<SkillEvolutionRecipe.ItemRequirement> out = new ArrayList<>();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) {
                continue;
            }

            JsonObject obj = el.getAsJsonObject();
            ResourceLocation item = parseId(obj, "item");
            if (item == null) {
                continue;
            }
            // Defaults to 1 and is raised to at least 1, so 0 or -5 both become 1.
            int count = obj.has("count") ? obj.get("count").getAsInt() : 1;
            out.add(new SkillEvolutionRecipe.ItemRequirement(item, Math.max(1, count)));
        }
        return List.copyOf(out);
    }

    private static List<SkillEvolutionRecipe.EffectRequirement> parseEffects(JsonObject root) {
        if (!root.has("required_effects") || !root.get("required_effects").isJsonArray()) {
            return List.of();
        }

        JsonArray arr = root.getAsJsonArray("required_effects");
        List<SkillEvolutionRecipe.EffectRequirement> out = new ArrayList<>();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) {
                continue;
            }

            JsonObject obj = el.getAsJsonObject();
            ResourceLocation effect = parseId(obj, "effect");
            if (effect == null) {
                continue;
            }

            // Defaults to 0; not clamped.
            int amp = obj.has("amplifier") ? obj.get("amplifier").getAsInt() : 0;
            out.add(new SkillEvolutionRecipe.EffectRequirement(effect, amp));
        }
        return List.copyOf(out);
    }

    private static List<SkillEvolutionRecipe.WeightedResult> parseResults(JsonObject root) {
        if (!root.has("results") || !root.get("results").isJsonArray()) {
            return List.of();
        }

        JsonArray arr = root.getAsJsonArray("results");
        List<SkillEvolutionRecipe.WeightedResult> out = new ArrayList<>();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) {
                continue;
            }

            JsonObject obj = el.getAsJsonObject();
            ResourceLocation skill = parseId(obj, "skill");
            if (skill == null) {
                continue;
            }

            // Defaults to 1. Unlike count, a zero or negative weight removes the entry instead of
            // being clamped.
            int weight = obj.has("weight") ? obj.get("weight").getAsInt() : 1;
            if (weight > 0) {
                out.add(new SkillEvolutionRecipe.WeightedResult(skill, weight));
            }
        }
        return List.copyOf(out);
    }

    @Nullable
    private static ResourceLocation parseId(JsonObject obj, String key) {
        // Null for an absent key or an id tryParse rejects. A number is read through its string
        // form, so 5 parses as a valid id.
        if (!obj.has(key)) {
            return null;
        }
        return ResourceLocation.tryParse(obj.get(key).getAsString());
    }
}
