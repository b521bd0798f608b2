/*
 * Holds an editable copy of a title definition in which every number is kept as a string, so the
 * editor can show partial input. fromJson fills the fields from a JSON object and uses defaults
 * for missing keys. The editor changes the fields, and toJson writes them back. number strips a
 * trailing ".0" on the way in. put leaves out blank values and trims the rest on the way out.
 * Requirements keep their primitive parameters in key order, so a round trip keeps that order.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TitleEditorDraft {
    /**
     * These defaults apply to a stat made in the editor. Note that fromJson falls back to "0" for
     * a missing amount, not "1".
     */
    static final class Stat {
        String attribute = "";
        String amount = "1";
        String operation = "add_value";
    }

    static final class Requirement {
        String type;
        /**
         * LinkedHashMap keeps the parameter order read by fromJson when toJson writes the
         * parameters back.
         */
        final Map<String, String> params = new LinkedHashMap<>();

        Requirement(String type) {
            this.type = type;
        }
    }

    String id = "";
    String name = "";
    String description = "";
    String acquisition = "";
    String category = "generic";
    String color = "";
    /**
     * "-1" is the default used when max_holders is missing.
     */
    String maxHolders = "-1";
    String required = "";
    boolean bold;

    String damage = "1";
    String reduction = "1";
    String experience = "1";
    String regen = "0";
    String peace = "0";
    boolean doubleLoot;
    final List<String> targets = new ArrayList<>();
    final List<String> exclusions = new ArrayList<>();
    final List<Stat> stats = new ArrayList<>();
    final List<String> skills = new ArrayList<>();
    final List<String> effects = new ArrayList<>();

    final List<Requirement> requirements = new ArrayList<>();

    static TitleEditorDraft fromJson(String id, String json) {
        // Gson throws if the text is not valid JSON or its root is not an object.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        TitleEditorDraft draft = new TitleEditorDraft();
        draft.id = id;
        draft.name = text(root, "name", "");
        draft.description = text(root, "description", "");
        draft.acquisition = text(root, "acquisition", "");
        draft.category = text(root, "type", "generic");
        draft.color = text(root, "color", "");
        draft.maxHolders = text(root, "max_holders", "-1");
        draft.required = text(root, "required_requirements", "");
        draft.bold = root.has("bold") && root.get("bold").getAsBoolean();
        // When benefits is missing, an empty object stands in, so every benefit field below takes
        // its default.
        JsonObject benefits = root.has("benefits") ?
                root.getAsJsonObject("benefits") : new JsonObject();
        draft.damage = number(benefits, "damage_multiplier", "1");
        draft.reduction = number(benefits, "damage_reduction_multiplier", "1");
        draft.experience = number(benefits, "experience_multiplier", "1");
        draft.regen = number(benefits, "health_regen_per_second", "0");
        draft.peace = number(benefits, "passive_ep_diff_neutralizer", "0");
        draft.doubleLoot = benefits.has("double_loot") && benefits.get("double_loot").getAsBoolean();
        read(benefits, "target_types", draft.targets);
        read(benefits, "exclusions", draft.exclusions);
        read(benefits, "skill_rewards", draft.skills);
        read(benefits, "passive_effects", draft.effects);
        if (benefits.has("stat_increases")) {
            for (JsonElement entry : benefits.getAsJsonArray("stat_increases")) {
                JsonObject stat = entry.getAsJsonObject();
                Stat s = new Stat();
                s.attribute = text(stat, "attribute", "");
                // A missing amount reads as "0", while a new Stat in the editor starts at "1".
                s.amount = number(stat, "amount", "0");
                s.operation = text(stat, "operation", "add_value");
                draft.stats.add(s);
            }
        }
        if (root.has("requirements")) {
            for (JsonElement entry : root.getAsJsonArray("requirements")) {
                JsonObject obj = entry.getAsJsonObject();
                Requirement requirement = new Requirement(text(obj, "type", ""));
                // Only primitive values other than "type" are kept as parameters. Nested objects
                // and arrays are dropped, and numbers and booleans become strings.
                obj.entrySet().stream()
                        .filter(e -> !"type".equals(e.getKey()) && e.getValue().isJsonPrimitive())
                        .forEach(e -> requirement.params.put(e.getKey(), e.getValue().getAsString()));
                draft.requirements.add(requirement);
            }
        }
        return draft;
    }

    String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("name", name);
        root.addProperty("description", description);
        root.addProperty("acquisition", acquisition);
        root.addProperty("type", category);
        root.addProperty("color", color);
        root.addProperty("bold", bold);
        // Blank values go through put and are left out, while name, description and the other text
        // fields are always written, even when empty.
        put(root, "max_holders", maxHolders);
        put(root, "required_requirements", required);
        // The requirements array is always written, even when it is empty.
        JsonArray hiddenRequirements = new JsonArray();
        for (Requirement requirement : requirements) {
            JsonObject obj = new JsonObject();
            obj.addProperty("type", requirement.type);
            // Parameters are written back as JSON strings, so a numeric parameter such as
            // {"level": 3} comes back out as {"level": "3"}.
            requirement.params.forEach(obj::addProperty);
            hiddenRequirements.add(obj);
        }
        root.add("requirements", hiddenRequirements);
        JsonObject benefits = new JsonObject();
        // Numbers are written as trimmed JSON strings: a damage value of " 1.5 " becomes
        // "damage_multiplier": "1.5".
        put(benefits, "damage_multiplier", damage);
        put(benefits, "damage_reduction_multiplier", reduction);
        put(benefits, "experience_multiplier", experience);
        put(benefits, "health_regen_per_second", regen);
        put(benefits, "passive_ep_diff_neutralizer", peace);
        benefits.addProperty("double_loot", doubleLoot);
        benefits.add("target_types", array(targets));
        benefits.add("exclusions", array(exclusions));
        benefits.add("skill_rewards", array(skills));
        benefits.add("passive_effects", array(effects));
        JsonArray statArray = new JsonArray();
        for (Stat stat : stats) {
            JsonObject obj = new JsonObject();
            obj.addProperty("attribute", stat.attribute);
            put(obj, "amount", stat.amount);
            obj.addProperty("operation", stat.operation);
            statArray.add(obj);
        }
        benefits.add("stat_increases", statArray);
        root.add("benefits", benefits);
        return root.toString();
    }

    private static void put(JsonObject object, String key, String value) {
        // A value of only spaces counts as blank and its key is left out, while " 2 " is written
        // as "2".
        if (!value.isBlank()) {
            object.addProperty(key, value.trim());
        }
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static void read(JsonObject source, String key, List<String> target) {
        if (source.has(key)) {
            // Each array element is read with getAsString, so numeric entries become their string
            // form.
            source.getAsJsonArray(key).forEach(entry -> target.add(entry.getAsString()));
        }
    }

    private static String text(JsonObject source, String key, String fallback) {
        // The fallback applies only when the key is absent, not when it is present with another
        // type.
        return source.has(key) ? source.get(key).getAsString() : fallback;
    }

    private static String number(JsonObject source, String key, String fallback) {
        if (!source.has(key)) {
            return fallback;
        }
        String value = source.get(key).getAsString();
        // Removes only a literal ".0" suffix: "2.0" becomes "2" and "10.0" becomes "10", while
        // "2.50" and "2.00" stay as they are.
        return value.endsWith(".0") ? value.substring(0, value.length() - 2) : value;
    }
}
