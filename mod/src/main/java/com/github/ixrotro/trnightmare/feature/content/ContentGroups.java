package com.github.ixrotro.trnightmare.feature.content;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.mechanic.ContentGroupsConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;
import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;
import com.github.ixrotro.trnightmare.registry.ArcaneSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.NoblePhantasmItems;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.magic.DemonMagics;
import com.github.ixrotro.trnightmare.registry.magic.MakerMagics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Content groups for the mod's content.
 *
 * <p>Each group in {@code trnightmare_content_groups.json} lists its members - races,
 * skills, items and mobs - and a boolean field of the same name in
 * {@link ContentGroupsConfig} switches a whole group off at once. Everything that needs
 * to know "is this disabled" asks here, and the decision re-reads the current config.
 *
 * <p>Membership is resolved to registry ids once, and field lookups by group name are
 * memoized.
 */
public final class ContentGroups {

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root, not this
     * package.
     */
    private static final String FILE = "/trnightmare_content_groups.json";

    /** The registry a member id belongs to. */
    public enum Kind {
        /**
         * Each key is the JSON field that holds this kind's entries inside a group.
         */
        SKILL("skills"),
        ITEM("items"),
        ENTITY("entities"),
        RACE("races");

        final String key;

        Kind(String key) {
            this.key = key;
        }
    }

    /** Group name -> its toggle field in ContentGroupsConfig (null when there is none). */
    private static final Map<String, java.lang.reflect.Field> FIELDS = new ConcurrentHashMap<>();

    /** Kind -> member id -> groups that claim it. */
    private static volatile Map<Kind, Map<ResourceLocation, List<String>>> members;
    /**
     * Stays empty until build() runs; anyGroupOff calls members() first so this is filled.
     */
    private static volatile List<String> groupNames = List.of();

    private ContentGroups() {}

    /** May be null, so callers must treat that as "keep everything". */
    @Nullable
    public static ContentGroupsConfig config() {
        return ConfigRegistry.getConfig(ContentGroupsConfig.class);
    }

    public static boolean skillDisabled(@Nullable ResourceLocation id) {
        return disabled(Kind.SKILL, id);
    }

    public static boolean skillDisabled(@Nullable ManasSkill skill) {
        return skill != null && disabled(Kind.SKILL, SkillAPI.getSkillRegistry().getId(skill));
    }

    public static boolean raceDisabled(@Nullable ResourceLocation id) {
        return disabled(Kind.RACE, id);
    }

    public static boolean itemDisabled(@Nullable Item item) {
        return item != null && disabled(Kind.ITEM, BuiltInRegistries.ITEM.getKey(item));
    }

    public static boolean itemDisabled(ItemStack stack) {
        // Empty stacks are never disabled, which keeps EMPTY placeholders safe to pass in.
        return !stack.isEmpty() && itemDisabled(stack.getItem());
    }

    public static boolean entityDisabled(@Nullable EntityType<?> type) {
        return type != null && disabled(Kind.ENTITY, BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    /**
     * Whether a member is disabled. The always-enabled list wins first; then the extra
     * disabled list; then the toggle of any group claiming it.
     */
    public static boolean disabled(Kind kind, @Nullable ResourceLocation id) {
        // A null id or a null config keeps the member enabled.
        if (id == null) return false;
        ContentGroupsConfig cfg = config();
        if (cfg == null) return false;
        String key = id.toString();
        // Config entries are compared as full "namespace:path" strings: id trnightmare:foo matches
        // "trnightmare:foo" but not "foo". JSON entries, by contrast, get the default namespace
        // from parse().
        if (cfg.alwaysEnabled != null && cfg.alwaysEnabled.contains(key)) return false;
        if (cfg.extraDisabled != null && cfg.extraDisabled.contains(key)) return true;
        // Fast path: nothing is switched off, so there is nothing to look up.
        if (!anyGroupOff(cfg)) return false;
        // get(kind) is never null because build() puts a map for every Kind before reading the
        // file.
        List<String> groups = members().get(kind).get(id);
        if (groups == null) return false;
        for (String group : groups) {
            // A member claimed by several groups is disabled if any one of them is off.
            if (!groupEnabled(cfg, group)) return true;
        }
        return false;
    }

    public static boolean anyGroupOff(ContentGroupsConfig cfg) {
        // A non-empty extra-disabled list counts as "off" so the fast paths in callers do not skip
        // it.
        if (cfg.extraDisabled != null && !cfg.extraDisabled.isEmpty()) return true;
        // Building the membership map also fills in the group names.
        members();
        for (String group : groupNames) {
            if (!groupEnabled(cfg, group)) return true;
        }
        return false;
    }

    /** Reflection keeps this aware of groups added to the JSON without a code change. */
    public static boolean groupEnabled(ContentGroupsConfig cfg, String group) {
        java.lang.reflect.Field field = FIELDS.computeIfAbsent(group, name -> {
            try {
                return ContentGroupsConfig.class.getField(name);
            } catch (NoSuchFieldException ignored) {
                // A group with no toggle cannot be turned off.
                TRNightmare.LOGGER.warn("Content group '{}' has no toggle in ContentGroupsConfig.", name);
                return null;
            }
        });
        // A group with no matching public field can never be turned off.
        if (field == null) return true;
        try {
            return field.getBoolean(cfg);
        } catch (IllegalAccessException ignored) {
            // An unreadable field is treated as on.
            return true;
        }
    }

    /** Every member id of one kind, mapped to the groups that claim it. */
    public static Map<ResourceLocation, List<String>> membersOf(Kind kind) {
        // Returns the map built once, not a copy.
        return members().get(kind);
    }

    // ---- membership ------------------------------------------------------------------

    private static Map<Kind, Map<ResourceLocation, List<String>>> members() {
        // Double-checked locking on the volatile field: build() runs at most once, and wildcards
        // and spawn eggs resolve against the registries as they stand at that first call. The
        // result is never rebuilt, so the first query must come after registration.
        Map<Kind, Map<ResourceLocation, List<String>>> current = members;
        if (current == null) {
            synchronized (ContentGroups.class) {
                current = members;
                if (current == null) {
                    current = build();
                    members = current;
                }
            }
        }
        return current;
    }

    private static Map<Kind, Map<ResourceLocation, List<String>>> build() {
        Map<Kind, Map<ResourceLocation, List<String>>> out = new EnumMap<>(Kind.class);
        // Every kind gets a map before the file is read, so lookups still work when the file is
        // missing or unreadable.
        for (Kind kind : Kind.values()) out.put(kind, new HashMap<>());
        JsonObject root = read();
        if (root == null) return out;

        // Regular groups claim their members first; groups marked residual are resolved
        // last and only take what no regular group has claimed.
        List<String> names = new ArrayList<>(root.keySet());
        // Residual groups are included here, so their toggles also count in anyGroupOff.
        groupNames = List.copyOf(names);

        Map<Kind, Set<ResourceLocation>> claimed = new EnumMap<>(Kind.class);
        for (Kind kind : Kind.values()) claimed.put(kind, new HashSet<>());
        List<String> residual = new ArrayList<>();

        for (String name : names) {
            JsonObject group = root.getAsJsonObject(name);
            // A group with "residual": true is deferred until all regular groups are resolved.
            if (group.has("residual") && group.get("residual").getAsBoolean()) {
                residual.add(name);
                continue;
            }
            for (Kind kind : Kind.values()) {
                Set<ResourceLocation> ids = resolve(kind, group);
                claimed.get(kind).addAll(ids);
                // An id listed by two regular groups maps to both, in JSON key order.
                ids.forEach(id -> out.get(kind).computeIfAbsent(id, k -> new ArrayList<>()).add(name));
            }
        }

        for (String name : residual) {
            JsonObject group = root.getAsJsonObject(name);
            // Exclude takes only plain ids and namespace-less entries default to trnightmare. Each
            // excluded id is removed from every kind.
            Set<ResourceLocation> exclude = new HashSet<>();
            for (String entry : strings(group.get("exclude"))) {
                try {
                    exclude.add(parse(entry));
                } catch (Exception e) {
                    TRNightmare.LOGGER.error("Skipping bad content group exclude '{}' in {}.", entry, name, e);
                }
            }
            for (Kind kind : Kind.values()) {
                Set<ResourceLocation> ids = resolve(kind, group);
                ids.removeAll(exclude);
                // Only ids claimed by regular groups are removed, so two residual groups may both
                // claim the same id.
                ids.removeAll(claimed.get(kind));
                ids.forEach(id -> out.get(kind).computeIfAbsent(id, k -> new ArrayList<>()).add(name));
            }
        }

        // A mob's spawn egg belongs to the same groups as the mob.
        Map<ResourceLocation, List<String>> items = out.get(Kind.ITEM);
        out.get(Kind.ENTITY).forEach((id, groups) -> {
            // For example, minecraft:zombie gives minecraft:zombie_spawn_egg. The egg is added
            // only when that item is registered, and it inherits every group of the mob.
            ResourceLocation egg = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "_spawn_egg");
            if (BuiltInRegistries.ITEM.containsKey(egg)) {
                items.computeIfAbsent(egg, k -> new ArrayList<>()).addAll(groups);
            }
        });

        // Counts ids per kind, so an id present under two kinds counts twice.
        int total = out.values().stream().mapToInt(Map::size).sum();
        TRNightmare.LOGGER.info("Loaded {} content groups covering {} entries.", names.size(), total);
        return out;
    }

    @Nullable
    private static JsonObject read() {
        try (InputStream in = ContentGroups.class.getResourceAsStream(FILE)) {
            if (in == null) {
                TRNightmare.LOGGER.error("Missing {} in the mod jar; content groups do nothing.", FILE);
                return null;
            }
            // A root that is not an object throws here and is logged as unreadable, so the method
            // returns null.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            TRNightmare.LOGGER.error("Could not read {}.", FILE, e);
            return null;
        }
    }

    private static List<String> strings(@Nullable JsonElement element) {
        List<String> out = new ArrayList<>();
        // A missing key or a non-array value gives an empty list.
        if (element instanceof JsonArray array) {
            for (JsonElement e : array) out.add(e.getAsString());
        }
        return out;
    }

    private static ResourceLocation parse(String entry) {
        // "fire_ball" becomes trnightmare:fire_ball; "minecraft:stone" is kept as written.
        return entry.contains(":") ? ResourceLocation.parse(entry) : ResourceLocation.fromNamespaceAndPath("trnightmare", entry);
    }

    /**
     * Expands one group's entries for one kind. Three forms: a plain id, a {@code *}
     * wildcard that matches within its namespace, and a {@code @source} that pulls in
     * one of the mod's existing registry groups.
     */
    private static Set<ResourceLocation> resolve(Kind kind, JsonObject group) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (String entry : strings(group.get(kind.key))) {
            try {
                if (entry.startsWith("@")) {
                    out.addAll(source(kind, entry.substring(1)));
                } else if (entry.contains("*")) {
                    // Only the path may hold "*"; the namespace must match exactly. With no colon
                    // it defaults to trnightmare.
                    int colon = entry.indexOf(':');
                    String namespace = colon >= 0 ? entry.substring(0, colon) : "trnightmare";
                    String path = colon >= 0 ? entry.substring(colon + 1) : entry;
                    // quote() wraps the path in \Q..\E; each "*" closes the literal, adds ".*" and
                    // reopens it. For example, "dragon_*" matches dragon_anything but not
                    // a_dragon_x.
                    Pattern regex = Pattern.compile(Pattern.quote(path).replace("*", "\\E.*\\Q"));
                    for (ResourceLocation id : keys(kind)) {
                        if (id.getNamespace().equals(namespace) && regex.matcher(id.getPath()).matches()) {
                            out.add(id);
                        }
                    }
                } else {
                    out.add(parse(entry));
                }
            } catch (Exception e) {
                TRNightmare.LOGGER.error("Skipping bad content group entry '{}' under {}.", entry, kind.key, e);
            }
        }
        return out;
    }

    private static Collection<ResourceLocation> keys(Kind kind) {
        return switch (kind) {
            case SKILL -> SkillAPI.getSkillRegistry().getIds();
            case ITEM -> BuiltInRegistries.ITEM.keySet();
            case ENTITY -> BuiltInRegistries.ENTITY_TYPE.keySet();
            case RACE -> RaceAPI.getRaceRegistry().getIds();
        };
    }

    /** Ids of one of the mod's named registry groups. */
    private static Collection<ResourceLocation> source(Kind kind, String name) {
        List<ResourceLocation> out = new ArrayList<>();
        // Kind is used only in the warning, so a source yields the same ids under any kind key.
        if (name.startsWith("legend:")) {
            // Every Legend item of one series.
            String series = name.substring("legend:".length()).toLowerCase(java.util.Locale.ROOT);
            for (LegendWeaponItem.Legend legend : LegendWeaponItem.Legend.values()) {
                if (legend.series.id().equals(series)) {
                    out.add(ResourceLocation.fromNamespaceAndPath("trnightmare", legend.id));
                }
            }
            return out;
        }
        switch (name) {
            case "nightmare_uniques" -> holders(UniqueSkills.entries(), out);
            case "nightmare_ultimates" -> holders(UltimateSkills.entries(), out);
            case "dragon_slayer" -> holders(DragonSlayerRegistry.ROOTS.values(), out);
            case "arcane_slayer" -> {
                holders(ArcaneSlayerRegistry.ROOTS.values(), out);
                holders(ArcaneSlayerRegistry.spells(), out);
            }
            case "maker" -> holders(MakerMagics.spells(), out);
            case "demon_arts" -> holders(DemonMagics.spells(), out);
            case "dragon_slayer_items" -> items(DragonSlayerRegistry.items(), out);
            case "arcane_slayer_items" -> items(ArcaneSlayerRegistry.items(), out);
            case "devil_fruits" -> TRNightmareItems.DEVIL_FRUITS.forEach(item -> out.add(item.getId()));
            case "coreflames" -> TRNightmareItems.COREFLAMES.forEach(item -> out.add(item.getId()));
            case "noble_phantasms" -> {
                for (NoblePhantasmType type : NoblePhantasmType.values()) items(NoblePhantasmItems.pieces(type), out);
            }
            // Non-fatal: an unknown source only costs its own entry.
            default -> TRNightmare.LOGGER.warn("Unknown content group source '@{}' under {}.", name, kind.key);
        }
        return out;
    }

    private static void holders(Collection<? extends net.neoforged.neoforge.registries.DeferredHolder<?, ?>> holders, List<ResourceLocation> out) {
        for (net.neoforged.neoforge.registries.DeferredHolder<?, ?> holder : holders) out.add(holder.getId());
    }

    private static void items(Collection<Item> items, List<ResourceLocation> out) {
        for (Item item : items) out.add(BuiltInRegistries.ITEM.getKey(item));
    }
}
