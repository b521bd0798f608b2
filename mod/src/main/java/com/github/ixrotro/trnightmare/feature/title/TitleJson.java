/*
 * Converts a TitleDefinition into a Gson JsonObject. Scalar fields and style come first, then a
 * requirements array, then a nested benefits object. Every id is written as its string form, and
 * enums are written as lowercase names. The conversion only writes JSON; nothing here reads it
 * back.
 */
package com.github.ixrotro.trnightmare.feature.title;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/** JSON representation of a title definition. */
public final class TitleJson {
    private TitleJson() {
    }

    public static JsonObject toJson(TitleDefinition title) {
        JsonObject json = new JsonObject();
        json.addProperty("name", title.name());
        json.addProperty("description", title.description());
        json.addProperty("acquisition", title.acquisition());
        json.addProperty("type", title.type());
        json.addProperty("color", title.style().color());
        json.addProperty("bold", title.style().bold());
        json.addProperty("max_holders", title.maxHolders());
        json.addProperty("required_requirements", title.requiredRequirements());
        JsonArray requirements = new JsonArray();
        for (TitleRequirement requirement : title.requirements()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", requirement.type());
            // Parameters are written as sibling properties of "type" in the same object, all as
            // strings. For example, a kills requirement becomes
            // {"type":"kills","target_type":"dragon","count":"5"}.
            for (var parameter : requirement.parameters().entrySet()) {
                entry.addProperty(parameter.getKey(), parameter.getValue());
            }
            requirements.add(entry);
        }
        json.add("requirements", requirements);
        json.add("benefits", benefits(title.benefits()));
        return json;
    }

    /**
     * Builds the nested "benefits" object. Its target and exclusion lists are copied in order as
     * plain strings.
     */
    private static JsonObject benefits(TitleBenefits benefits) {
        JsonObject json = new JsonObject();
        // The JSON key differs from the accessor name: passiveEpRatio is stored under
        // "passive_ep_diff_neutralizer".
        json.addProperty("passive_ep_diff_neutralizer", benefits.passiveEpRatio());
        json.addProperty("damage_multiplier", benefits.damageMultiplier());
        json.addProperty("double_loot", benefits.doubleLoot());
        json.add("target_types", strings(benefits.targetTypes()));
        json.add("exclusions", strings(benefits.exclusions()));

        JsonArray stats = new JsonArray();
        for (TitleStatIncrease stat : benefits.statIncreases()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("attribute", stat.attribute().toString());
            entry.addProperty("amount", stat.amount());
            // The operation's enum name is lowercased, so ADD_VALUE is written as "add_value".
            entry.addProperty("operation", stat.operation().name().toLowerCase(Locale.ROOT));
            stats.add(entry);
        }
        json.add("stat_increases", stats);
        json.add("skill_rewards", ids(benefits.skillRewards()));
        json.addProperty("experience_multiplier", benefits.experienceMultiplier());
        json.addProperty("damage_reduction_multiplier", benefits.damageReductionMultiplier());
        json.addProperty("health_regen_per_second", benefits.healthRegenPerSecond());
        json.add("passive_effects", ids(benefits.passiveEffects()));
        return json;
    }

    private static JsonArray strings(java.util.List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /**
     * Converts each ResourceLocation to its "namespace:path" string, keeping list order.
     */
    private static JsonArray ids(java.util.List<ResourceLocation> values) {
        JsonArray array = new JsonArray();
        values.forEach(id -> array.add(id.toString()));
        return array;
    }
}
