/*
 * Turns one tree's JSON into immutable records. parse reads the race and skill gates, the tree
 * colour and the branches, and adds a "main" branch when none is given. It then builds each node
 * through node(), which checks the node's branch against that list and parses its cost,
 * requirements, cost multipliers and rewards with the helper methods. Ids go through key(), and
 * gate and tag strings are trimmed and lowercased. An invalid entry throws, which rejects the
 * whole tree rather than one node.
 */
package com.github.ixrotro.trnightmare.race.progression;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * One racial progression graph: a name/icon plus nodes and optional branches (a linear ladder
 * is simply one branch). Loaded from {@code data/<namespace>/trnightmare_racial_progression/*.json}.
 * A tree is gated by races and/or skills.
 */
public record RacialTree(ResourceLocation id, List<String> races, List<String> skills, Text name, Text description,
                         String icon, int color, int order, List<Branch> branches,
                         Map<String, Node> nodes) {

    /**
     * Used as the sole branch's id when the JSON defines no branches, and as the fallback for
     * nodes without a "branch" field.
     */
    public static final String DEFAULT_BRANCH = "main";
    /**
     * The top byte is the alpha channel. It matches the 0xFF alpha that color() forces onto every
     * parsed value.
     */
    public static final int DEFAULT_COLOR = 0xFF7AC8FF;

    /**
     * A label: a translation key or a literal string.
     */
    public record Text(String value, boolean translate) {
        /**
         * Returned whenever the key is absent. Its empty value makes isEmpty() true.
         */
        public static final Text EMPTY = new Text("", false);

        static Text parse(JsonObject json, String key) {
            if (!json.has(key)) return EMPTY;
            JsonElement element = json.get(key);
            // Only an object that has a "translate" key becomes a translation. Any other object
            // reaches getAsString below, which throws for objects and so rejects the tree.
            if (element.isJsonObject() && element.getAsJsonObject().has("translate")) {
                return new Text(GsonHelper.getAsString(element.getAsJsonObject(), "translate"), true);
            }
            return new Text(element.getAsString(), false);
        }

        /** Stores the label in a compound, with the translate flag under {@code key + "_t"}. */
        void write(CompoundTag tag, String key) {
            tag.putString(key, this.value);
            // The flag is stored under a sibling key, so a reader needs both key and key + "_t" to
            // rebuild the label.
            tag.putBoolean(key + "_t", this.translate);
        }

        boolean isEmpty() {
            // isBlank, not isEmpty, so a literal made only of spaces also counts as no label.
            return this.value.isBlank();
        }
    }

    /** A branch of the tree. Nodes with no branch use the first one ({@code "main"} by default). */
    public record Branch(String id, Text name, int color) {
    }

    /** One item the cost consumes — an exact item, or anything in a tag. */
    public record ItemCost(ResourceLocation id, boolean tag, int count) {
    }

    /** An unlock cost; {@link #FREE} costs nothing. */
    public record Cost(double mp, double aura, int levels, List<ItemCost> items) {
        public static final Cost FREE = new Cost(0, 0, 0, List.of());
    }

    /**
     * One requirement to check. {@code stat} requirements use {@code id} for the stat type and
     * {@code value} for the stat; other types leave {@code value} null.
     */
    public record Requirement(String type, ResourceLocation id, @Nullable ResourceLocation value, double min, Text label) {
        public @Nullable ResourceLocation value() {
            return this.value;
        }
    }

    /** One attribute modifier to apply. {@code operation}: add_value, add_multiplied_base, add_multiplied_total. */
    public record AttributeReward(ResourceLocation attribute, double amount, String operation) {
    }

    /**
     * What unlocking grants: skills, attribute modifiers, commands and {@code flags} — named
     * amounts.
     */
    public record Rewards(List<ResourceLocation> skills, List<AttributeReward> attributes, List<String> commands,
                          Map<String, Double> flags) {
        public static final Rewards NONE = new Rewards(List.of(), List.of(), List.of(), Map.of());
    }

    /**
     * A cost multiplier that applies to the listed {@code races}.
     */
    public record CostScale(List<String> races, double multiplier) {
    }

    /**
     * Node fields hold these guarantees after parse: branch names an existing branch, every
     * requires entry is a node id in the same tree, and exclusive is "" when absent. The list
     * fields come from List.copyOf or raceList.
     */
    public record Node(String id, String branch, Text name, Text description, String icon, int x, int y,
                       List<String> requires, Cost cost, List<Requirement> requirements, Rewards rewards,
                       List<String> races, Text raceLabel, boolean unique,
                       String exclusive, Text exclusiveLabel,
                       List<CostScale> costScales, List<String> tags) {
    }

    /** The branch with this id, or the first branch when it is missing. */
    public Branch branch(String id) {
        for (Branch branch : this.branches) {
            if (branch.id().equals(id)) return branch;
        }
        // Never fails on a parsed tree, because parse always leaves at least one branch.
        return this.branches.get(0);
    }

    /** Parses one tree; throws {@link JsonParseException} when the tree is invalid. */
    public static RacialTree parse(ResourceLocation id, JsonObject json) {
        // Gate: a "races" array (race ids, #tags or "*"), or a single "race". Stored normalized.
        List<String> races = new ArrayList<>();
        // "races" takes priority. When both keys are present, "race" is ignored.
        if (json.has("races")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "races")) {
                races.add(element.getAsString().trim().toLowerCase(Locale.ROOT));
            }
        } else if (json.has("race")) {
            races.add(GsonHelper.getAsString(json, "race").trim().toLowerCase(Locale.ROOT));
        }
        // Optional skill gate — entries are skill ids.
        List<String> skills = raceList(json, "skills");
        // At least one gate must be non-empty. "races": [] with no skills is rejected the same as
        // a missing gate.
        if (races.isEmpty() && skills.isEmpty()) {
            throw new JsonParseException("Racial progression tree " + id
                    + " needs a \"races\" list (race ids, #tags or \"*\") or a \"skills\" list (skill ids)");
        }

        // The tree colour is also the fallback colour for each branch and for the default branch.
        int color = color(json, "color", DEFAULT_COLOR);

        List<Branch> branches = new ArrayList<>();
        if (json.has("branches")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "branches")) {
                JsonObject b = element.getAsJsonObject();
                // Branch ids pass through key(), so " Main " becomes "main". branch() returns the
                // first branch with a matching id.
                branches.add(new Branch(key(GsonHelper.getAsString(b, "id")), Text.parse(b, "name"),
                        color(b, "color", color)));
            }
        }
        // This guarantees branches.get(0) is valid in node() and branch().
        if (branches.isEmpty()) {
            branches.add(new Branch(DEFAULT_BRANCH, Text.EMPTY, color));
        }

        // A LinkedHashMap keeps nodes in file order. put returns the earlier node when an id
        // repeats, which triggers the error below.
        Map<String, Node> nodes = new LinkedHashMap<>();
        if (json.has("nodes")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "nodes")) {
                Node node = node(element.getAsJsonObject(), branches);
                if (nodes.put(node.id(), node) != null) {
                    throw new JsonParseException("Duplicate node id '" + node.id() + "' in " + id);
                }
            }
        }
        // Dangling prerequisites reject the whole tree.
        for (Node node : nodes.values()) {
            // This runs only after every node is read, so a node may require one listed later in
            // the file. Only the existence of each id is checked here.
            for (String req : node.requires()) {
                if (!nodes.containsKey(req)) {
                    throw new JsonParseException("Node '" + node.id() + "' in " + id
                            + " requires unknown node '" + req + "'");
                }
            }
        }

        return new RacialTree(id, List.copyOf(races), skills, Text.parse(json, "name"), Text.parse(json, "description"),
                GsonHelper.getAsString(json, "icon", ""), color, GsonHelper.getAsInt(json, "order", 0),
                List.copyOf(branches), nodes);
    }

    private static Node node(JsonObject json, List<Branch> branches) {
        String id = key(GsonHelper.getAsString(json, "id"));
        // Without a "branch" field the node goes to the first branch. A named branch is normalized
        // and must match an id defined above.
        String branch = json.has("branch") ? key(GsonHelper.getAsString(json, "branch")) : branches.get(0).id();
        if (branches.stream().noneMatch(b -> b.id().equals(branch))) {
            throw new JsonParseException("Node '" + id + "' uses unknown branch '" + branch + "'");
        }

        List<String> requires = new ArrayList<>();
        if (json.has("requires")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "requires")) {
                // Prerequisites are normalized with key() so they compare equal to the normalized
                // node ids.
                requires.add(key(element.getAsString()));
            }
        }
        List<Requirement> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "requirements")) {
                requirements.add(requirement(element.getAsJsonObject()));
            }
        }
        List<CostScale> scales = new ArrayList<>();
        if (json.has("cost_multipliers")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "cost_multipliers")) {
                JsonObject scale = element.getAsJsonObject();
                double multiplier = GsonHelper.getAsDouble(scale, "multiplier");
                // The multiplier is required, and zero or negative values reject the tree.
                if (multiplier <= 0) throw new JsonParseException("Node '" + id
                        + "' has a cost multiplier that isn't positive");
                scales.add(new CostScale(raceList(scale, "races"), multiplier));
            }
        }
        // An empty string stands for no exclusive group. A given value must still pass key().
        String exclusive = json.has("exclusive") ? key(GsonHelper.getAsString(json, "exclusive")) : "";
        return new Node(id, branch, Text.parse(json, "name"), Text.parse(json, "description"),
                GsonHelper.getAsString(json, "icon", ""), GsonHelper.getAsInt(json, "x", 0),
                GsonHelper.getAsInt(json, "y", 0), List.copyOf(requires),
                json.has("cost") ? cost(GsonHelper.getAsJsonObject(json, "cost")) : Cost.FREE,
                List.copyOf(requirements),
                json.has("rewards") ? rewards(GsonHelper.getAsJsonObject(json, "rewards")) : Rewards.NONE,
                raceList(json, "races"), Text.parse(json, "race_label"),
                GsonHelper.getAsBoolean(json, "unique", false),
                exclusive, Text.parse(json, "exclusive_label"),
                List.copyOf(scales), raceList(json, "tags"));
    }

    /** A string array, normalized like the top-level gate — empty when the key is absent. */
    private static List<String> raceList(JsonObject json, String key) {
        List<String> races = new ArrayList<>();
        if (json.has(key)) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, key)) {
                races.add(element.getAsString().trim().toLowerCase(Locale.ROOT));
            }
        }
        return List.copyOf(races);
    }

    private static Cost cost(JsonObject json) {
        List<ItemCost> items = new ArrayList<>();
        if (json.has("items")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "items")) {
                JsonObject item = element.getAsJsonObject();
                // Counts below one are raised to one: 0 or -3 both become 1.
                int count = Math.max(1, GsonHelper.getAsInt(item, "count", 1));
                if (item.has("tag")) {
                    // Every "#" is removed before parsing, so "#minecraft:logs" becomes
                    // "minecraft:logs". A malformed id makes ResourceLocation.parse throw, which
                    // rejects the tree.
                    items.add(new ItemCost(ResourceLocation.parse(GsonHelper.getAsString(item, "tag")
                            .replace("#", "")), true, count));
                } else {
                    items.add(new ItemCost(ResourceLocation.parse(GsonHelper.getAsString(item, "item")), false, count));
                }
            }
        }
        // Negative mp, aura and levels are clamped to 0, so a cost is never below nothing.
        return new Cost(Math.max(0, GsonHelper.getAsDouble(json, "mp", 0)),
                Math.max(0, GsonHelper.getAsDouble(json, "aura", 0)),
                Math.max(0, GsonHelper.getAsInt(json, "levels", 0)), List.copyOf(items));
    }

    private static Requirement requirement(JsonObject json) {
        // The type is matched without regard to case. min defaults to 1 when omitted.
        String type = GsonHelper.getAsString(json, "type").toLowerCase(Locale.ROOT);
        Text label = Text.parse(json, "label");
        double min = GsonHelper.getAsDouble(json, "min", 1);
        return switch (type) {
            case "attribute" -> new Requirement(type, ResourceLocation.parse(GsonHelper.getAsString(json, "attribute")),
                    null, min, label);
            // For skills the threshold is always 1, and any "min" in the JSON is ignored.
            case "skill" -> new Requirement(type, ResourceLocation.parse(GsonHelper.getAsString(json, "skill")),
                    null, 1, label);
            // The stat category defaults to minecraft:custom, while the specific stat in "value"
            // is required.
            case "stat" -> new Requirement(type,
                    ResourceLocation.parse(GsonHelper.getAsString(json, "stat", "minecraft:custom")),
                    ResourceLocation.parse(GsonHelper.getAsString(json, "value")), min, label);
            // The type itself names the value to check.
            case "ep", "max_mp", "max_aura", "level" -> new Requirement(type,
                    ResourceLocation.withDefaultNamespace(type), null, min, label);
            default -> throw new JsonParseException("Unknown requirement type '" + type
                    + "' (use attribute, ep, max_mp, max_aura, level, stat or skill)");
        };

    }

    /**
     * {@code rewards}: {@code skills} = skill ids to unlock, {@code attributes} = attribute
     * modifiers, {@code commands} = commands to run, {@code flags} = named amounts.
     */
    private static Rewards rewards(JsonObject json) {
        List<ResourceLocation> skills = new ArrayList<>();
        if (json.has("skills")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "skills")) {
                skills.add(ResourceLocation.parse(element.getAsString()));
            }
        }
        List<AttributeReward> attributes = new ArrayList<>();
        if (json.has("attributes")) {
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "attributes")) {
                JsonObject a = element.getAsJsonObject();
                // The operation defaults to add_value and is lowercased first, so "ADD_VALUE" is
                // accepted.
                String op = GsonHelper.getAsString(a, "operation", "add_value").toLowerCase(Locale.ROOT);
                if (!op.equals("add_value") && !op.equals("add_multiplied_base") && !op.equals("add_multiplied_total")) {
                    throw new JsonParseException("Unknown attribute operation '" + op + "'");
                }
                attributes.add(new AttributeReward(ResourceLocation.parse(GsonHelper.getAsString(a, "attribute")),
                        GsonHelper.getAsDouble(a, "amount"), op));
            }
        }
        List<String> commands = new ArrayList<>();
        if (json.has("commands")) {
            GsonHelper.getAsJsonArray(json, "commands")
                    .forEach(element -> commands.add(element.getAsString()));
        }
        // Array shorthand — one point per name — or object form for amounts:
        //   "flags": ["race_chosen"]   |   "flags": {"laborer_progress": 5}
        Map<String, Double> flags = new LinkedHashMap<>();
        if (json.has("flags")) {
            JsonElement raw = json.get("flags");
            if (raw.isJsonArray()) {
                for (JsonElement element : raw.getAsJsonArray()) {
                    // Repeated names add up: ["a", "A"] gives a = 2.0.
                    flags.merge(element.getAsString().trim().toLowerCase(Locale.ROOT), 1.0, Double::sum);
                }
            } else if (raw.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : raw.getAsJsonObject().entrySet()) {
                    // Keys that normalize to the same name are summed: {"X": 2, " x": 3} gives x =
                    // 5.0.
                    flags.merge(entry.getKey().trim().toLowerCase(Locale.ROOT),
                            entry.getValue().getAsDouble(), Double::sum);
                }
            } else {
                throw new JsonParseException("\"flags\" must be an array of names or an object of name -> amount");
            }
        }
        // The copies make each Rewards immutable. Map.copyOf does not keep the insertion order of
        // the flags.
        return new Rewards(List.copyOf(skills), List.copyOf(attributes), List.copyOf(commands), Map.copyOf(flags));
    }

    private static String key(String raw) {
        String id = raw.trim().toLowerCase(Locale.ROOT);
        // Validation happens after trimming and lowercasing, so "Tier-1" passes as "tier-1" but
        // "tier 1" fails on the space.
        if (id.isEmpty() || !id.matches("[a-z0-9_.-]+")) {
            throw new JsonParseException("Invalid id '" + raw + "' (use lowercase letters, digits, _ . -)");
        }
        return id;
    }

    private static int color(JsonObject json, String key, int fallback) {
        if (!json.has(key)) return fallback;
        String raw = GsonHelper.getAsString(json, key).trim();
        // A leading "#" is optional, so "#ff8800" and "ff8800" are the same.
        if (raw.startsWith("#")) raw = raw.substring(1);
        try {
            // Only the low 24 bits are kept and the alpha is forced to 0xFF: "ff8800" gives
            // 0xFFFF8800, and "12345678" gives 0xFF345678. Text that is not hex falls back to the
            // given colour.
            return 0xFF000000 | (Integer.parseUnsignedInt(raw, 16) & 0x00FFFFFF);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
