package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTakeOverMagicConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;

import org.jetbrains.annotations.Nullable;

/**
 * Entity → trait bits and body-plan family, driven by config. Explicit per-id entries answer
 * first; otherwise the ordered auto rules (id, {@code fire_immune}, {@code tag:}, {@code class:},
 * {@code path:}) are combined, and a default family is derived from the entity class.
 *
 * <p>Config lines have the form {@code selector=token,token,…}, where a token is a trait id
 * (flight, swim, fire_immune, night_vision, jump, wall_climb, venom, explosive, breath, blink)
 * or {@code family:<id>}.
 */
public final class TakeOverTraits {
    // ---- traits ----
    public static final int FLIGHT = 1;
    /**
     * Each constant is 1 << i, where i is the index of its id in TRAIT_IDS. rule() builds bits
     * from that index, so both must keep the same order.
     */
    public static final int SWIM = 2;
    public static final int FIRE_IMMUNE = 4;
    public static final int NIGHT_VISION = 8;
    public static final int JUMP = 16;
    public static final int WALL_CLIMB = 32;
    public static final int VENOM = 64;
    public static final int EXPLOSIVE = 128;
    public static final int BREATH = 256;
    public static final int BLINK = 512;

    public static final String[] TRAIT_IDS = {
            "flight", "swim", "fire_immune", "night_vision", "jump", "wall_climb",
            "venom", "explosive", "breath", "blink"
    };

    // ---- family ordinals ----
    public static final int BEAST = 0;
    /**
     * Each value is the index of its name in FAMILIES, which family(String) relies on.
     */
    public static final int FELINE = 1;
    public static final int CANINE = 2;
    public static final int FOX = 3;
    public static final int RABBIT = 4;
    public static final int BOVINE = 5;
    public static final int RAM = 6;
    public static final int EQUINE = 7;
    public static final int PORCINE = 8;
    public static final int AVIAN = 9;
    public static final int BAT = 10;
    public static final int INSECT = 11;
    public static final int SPIDER = 12;
    public static final int AQUATIC = 13;
    public static final int REPTILE = 14;
    public static final int NETHER = 15;
    public static final int ENDER = 16;
    public static final int UNDEAD = 17;
    public static final int SLIME = 18;
    public static final int DRAGON = 19;
    public static final int DEMON = 20;

    public static final String[] FAMILIES = {
            "beast", "feline", "canine", "fox", "rabbit", "bovine", "ram", "equine",
            "porcine", "avian", "bat", "insect", "spider", "aquatic", "reptile",
            "nether", "ender", "undead", "slime", "dragon", "demon"
    };

    private static final int NO_FAMILY = -1;

    /** One soul's profile: trait bits + body-plan family. */
    public record Profile(int traits, int family) {
        /**
         * Profile.has expects a single bit. With several bits it is true if any one of them is
         * set.
         */
        public boolean has(int trait) {
            return (traits & trait) != 0;
        }

        /** The special trait with the highest priority: explosive, then breath, then blink; 0 if none. */
        public int special() {
            // Example: traits 640 (EXPLOSIVE | BLINK) gives 128.
            if ((traits & EXPLOSIVE) != 0) return EXPLOSIVE;
            if ((traits & BREATH) != 0) return BREATH;
            if ((traits & BLINK) != 0) return BLINK;
            return 0;
        }
    }

    /** One parsed config line: selector kind and value, trait bits and family. */
    private record Rule(String kind, String value, int traits, int family) {}

    // ---- explicit / rules: parsed config, rebuilt when the lists change ----
    private static Map<ResourceLocation, Rule> explicit = Map.of();
    private static List<Rule> rules = List.of();

    // ---- last seen entity class per type, for lookups without a sample ----
    private static final Map<EntityType<?>, Class<?>> CLASSES = new HashMap<>();

    private TakeOverTraits() {}

    /** The family ordinal for an id, or -1 when unknown. */
    public static int family(String id) {
        String key = id.toLowerCase(Locale.ROOT).trim();
        for (int i = 0; i < FAMILIES.length; i++) {
            if (FAMILIES[i].equals(key)) return i;
        }
        return NO_FAMILY;
    }

    /** Reparses the config lists when they were replaced. */
    private static void refresh() {
        NightmareTakeOverMagicConfig.Traits cfg = NightmareTakeOverMagicConfig.get().Traits;
        // Lists are compared by reference, so only replacing a list triggers a reparse, not
        // editing one in place. Both fields start null, so the first call always parses.
        if (cfg.entityTraits == parsedTraits && cfg.autoRules == parsedRules) return;
        parsedTraits = cfg.entityTraits;
        parsedRules = cfg.autoRules;

        Map<ResourceLocation, Rule> map = new LinkedHashMap<>();
        for (String line : cfg.entityTraits) {
            Rule rule = rule(line);
            ResourceLocation id = rule == null ? null : ResourceLocation.tryParse(rule.value);
            // Lines whose value does not parse as a resource id are dropped. A later line for the
            // same id replaces an earlier one.
            if (id != null) map.put(id, rule);
        }
        List<Rule> list = new ArrayList<>();
        for (String line : cfg.autoRules) {
            Rule rule = rule(line);
            if (rule != null) list.add(rule);
        }
        explicit = map;
        rules = List.copyOf(list);
    }

    private static List<String> parsedTraits;
    private static List<String> parsedRules;

    @Nullable
    private static Rule rule(String line) {
        int eq = line.indexOf('=');
        // A line with no '=' or with an empty selector before it is ignored.
        if (eq <= 0) return null;
        String raw = line.substring(0, eq).trim();
        String selector = raw.toLowerCase(Locale.ROOT);
        String kind = "id";
        String value = selector;
        if (selector.startsWith("tag:") || selector.startsWith("class:")
                || selector.startsWith("path:")) {
            int colon = selector.indexOf(':');
            kind = selector.substring(0, colon);
            // Class names keep their case; other selectors are lowercased.
            value = "class".equals(kind) ? raw.substring(colon + 1).trim()
                    : selector.substring(colon + 1);
        } else if ("fire_immune".equals(selector)) {
            kind = "fire";
        }
        int traits = 0;
        int family = NO_FAMILY;
        for (String part : line.substring(eq + 1).split(",")) {
            String token = part.trim().toLowerCase(Locale.ROOT);
            if (token.startsWith("family:")) {
                // An unknown family name yields NO_FAMILY. When several family: tokens appear, the
                // last one wins.
                family = family(token.substring("family:".length()));
                continue;
            }
            for (int i = 0; i < TRAIT_IDS.length; i++) {
                // Unrecognised trait tokens add no bits and cause no error.
                if (TRAIT_IDS[i].equals(token)) traits |= 1 << i;
            }
        }
        return new Rule(kind, value, traits, family);
    }

    // ---- queries ----

    public static Profile of(EntityType<?> type, @Nullable LivingEntity sample, TakeOverTier tier) {
        refresh();

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        int traits = 0;
        int family = NO_FAMILY;

        // An explicit entry replaces the auto rules entirely and does not record the sample's
        // class.
        Rule direct = explicit.get(id);
        if (direct != null) {
            traits = direct.traits;
            family = direct.family;
        } else {
            // Use the sample's class when given and remember it, so later lookups without a
            // sample can still match class rules.
            Class<?> cls = sample != null ? sample.getClass() : CLASSES.get(type);
            if (sample != null) CLASSES.put(type, sample.getClass());
            for (Rule rule : rules) {
                if (matches(rule, type, id, cls)) {
                    traits |= rule.traits;
                    // Traits from all matching rules are ORed together, but the first matching
                    // rule that names a family decides the family.
                    if (family == NO_FAMILY && rule.family != NO_FAMILY) family = rule.family;
                }
            }
            // No family from the rules: non-hostile animals count as canine, everything else as beast.
            if (family == NO_FAMILY) {
                family = cls != null && Animal.class.isAssignableFrom(cls)
                        && !Enemy.class.isAssignableFrom(cls) ? CANINE : BEAST;
            }
        }

        // Fire-immune types always get FIRE_IMMUNE, even when an explicit entry omits it.
        if (type.fireImmune()) traits |= FIRE_IMMUNE;
        // SATAN overrides the family even when an explicit entry or a rule set one.
        if (tier == TakeOverTier.SATAN) {
            // Satan souls always fly and are demons.
            traits |= FLIGHT;
            family = DEMON;
        } else if (family == NO_FAMILY) {
            family = BEAST;
        }
        return new Profile(traits, family);
    }

    private static boolean matches(Rule rule, EntityType<?> type, ResourceLocation id,
                                   @Nullable Class<?> cls) {
        return switch (rule.kind) {
            case "id" -> id.equals(ResourceLocation.tryParse(rule.value));
            case "fire" -> type.fireImmune();
            case "tag" -> {
                // tryParse on a value without a namespace reads it as a minecraft id.
                ResourceLocation tag = ResourceLocation.tryParse(rule.value);
                yield tag != null && type.is(TagKey.create(Registries.ENTITY_TYPE, tag));
            }
            // This is a substring test: path:spider also matches an id path such as cave_spider.
            case "path" -> id.getPath().contains(rule.value);
            case "class" -> cls != null && assignable(cls, rule.value);
            default -> false;
        };
    }

    /** Whether {@code cls}, a superclass or any implemented interface has the given simple name. */
    private static boolean assignable(Class<?> cls, String name) {
        // Package names are ignored, and Object itself is never compared.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(name)) return true;
            for (Class<?> face : c.getInterfaces()) {
                if (implementsNamed(face, name)) return true;
            }
        }
        return false;
    }

    private static boolean implementsNamed(Class<?> face, String name) {
        if (face.getSimpleName().equals(name)) return true;
        for (Class<?> parent : face.getInterfaces()) {
            if (implementsNamed(parent, name)) return true;
        }
        return false;
    }
}
