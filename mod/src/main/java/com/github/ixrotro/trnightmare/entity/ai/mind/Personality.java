package com.github.ixrotro.trnightmare.entity.ai.mind;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A creature "type": the traits that flavor its behavior, the weighted
 * roaming moods it drifts through, idle weights, and what it fears. Data-driven from
 * {@code data/<ns>/trnightmare_personalities/<path>.json}; per-creature profiles
 * (see {@link CreatureProfile}) reference these by id.
 *
 * <p>Traits are 0..1 sliders.
 *
 * <p>JSON shape:
 * <pre>
 * { "traits": { "bravery": .2, "curiosity": .7 },
 *   "moods": { "roaming": 2, "pacing": 1, "resting": 4 },
 *   "idle": { "some_idle": 5 },
 *   "fears": ["minecraft:wither", "#minecraft:undead"],
 *   "jitter": 0.1 }
 * </pre>
 * Fears are entity ids, or {@code #}-prefixed entity-type tags.
 */
public record Personality(
        ResourceLocation id,
        float[] traits,
        Map<Mood, Float> moods,
        Map<String, Float> idle,
        List<ResourceLocation> fearTypes,
        List<TagKey<EntityType<?>>> fearTags,
        float jitter) {

    /** Fallback personality id, used when an id is unknown. */
    public static final ResourceLocation DEFAULT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "steady");

    /**
     * Built in code, not loaded from data, so lookups and load() still have a personality when no
     * definitions loaded or an id is unknown.
     */
    public static final Personality DEFAULT = new Personality(DEFAULT_ID,
            defaults(), defaultMoods(), Map.of(), List.of(), List.of(), 0.1f);

    /** Behavior biases in 0..1. */
    public enum Trait {
        /**
         * Constant order is the index into the traits array; key() is the JSON and NBT key, so
         * renaming a constant orphans saved and authored values.
         */
        BRAVERY, CURIOSITY, PLAYFULNESS, AGGRESSION, SOCIABILITY, LAZINESS, GREED, LOYALTY;
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Weighted roaming moods. */
    public enum Mood {
        ROAMING, PACING, RESTING, FOLLOWING;
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    private static float[] defaults() {
        float[] out = new float[Trait.values().length];
        // 0.5 is the midpoint of the 0..1 range, the value for any trait a definition leaves out.
        java.util.Arrays.fill(out, 0.5f);
        return out;
    }

    private static Map<Mood, Float> defaultMoods() {
        Map<Mood, Float> out = new LinkedHashMap<>();
        out.put(Mood.ROAMING, 2f);
        out.put(Mood.PACING, 1f);
        out.put(Mood.RESTING, 1f);
        out.put(Mood.FOLLOWING, 2f);
        return out;
    }

    public float trait(Trait trait) {
        // Valid because every traits array here is built from defaults() or a clone of one, so its
        // length matches Trait.values().
        return traits[trait.ordinal()];
    }

    /** True if this personality fears the entity, by id or by a fear tag. */
    public boolean fears(LivingEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (fearTypes.contains(key)) return true;
        for (TagKey<EntityType<?>> tag : fearTags) {
            if (entity.getType().is(tag)) return true;
        }
        return false;
    }

    /**
     * Returns a copy with each trait nudged by a random ±{@code jitter}, clamped
     * to 0..1, and with the jitter cleared.
     */
    public Personality rolled(RandomSource random) {
        // Cloned so the shared array from the registry is never mutated.
        float[] out = traits.clone();
        for (int i = 0; i < out.length; i++) {
            // The offset is in [-jitter, jitter); e.g. trait 0.5, jitter 0.1, nextFloat 0.75 gives
            // 0.5 + 0.5 * 0.1 = 0.55.
            out[i] = Mth.clamp(out[i] + (random.nextFloat() * 2f - 1f) * jitter, 0f, 1f);
        }
        // Jitter is zeroed so rolling the result again leaves its traits unchanged.
        return new Personality(id, out, moods, idle, fearTypes, fearTags, 0f);
    }

    // ----- persistence -----
    // Only the id and traits are persisted; moods, idle and fears are re-resolved
    // from the registry by id on load.

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        for (Trait trait : Trait.values()) {
            tag.putFloat(trait.key(), trait(trait));
        }
        return tag;
    }

    public static Personality load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        // An unparsable id uses DEFAULT_ID; an unknown id yields DEFAULT, so the loaded id can
        // differ from the saved one.
        Personality base = PersonalityRegistry.INSTANCE.personality(id == null ? DEFAULT_ID : id);
        float[] traits = base.traits.clone();
        for (Trait trait : Trait.values()) {
            // Absent keys keep the base value, so a trait missing from old saves comes from the
            // current definition.
            if (tag.contains(trait.key())) {
                traits[trait.ordinal()] = Mth.clamp(tag.getFloat(trait.key()), 0f, 1f);
            }
        }
        return new Personality(base.id, traits, base.moods, base.idle,
                base.fearTypes, base.fearTags, 0f);
    }

    // ----- JSON parsing -----

    /** Parses a personality definition; returns null if the element is not an object. */
    @Nullable
    public static Personality parse(ResourceLocation id, JsonElement element) {
        if (!element.isJsonObject()) return null;
        JsonObject json = element.getAsJsonObject();

        // A non-numeric value makes getAsFloat throw; the registry catches that and skips the
        // file.
        float[] traits = defaults();
        if (json.has("traits")) {
            JsonObject t = json.getAsJsonObject("traits");
            for (Trait trait : Trait.values()) {
                if (t.has(trait.key())) {
                    traits[trait.ordinal()] = Mth.clamp(t.get(trait.key()).getAsFloat(), 0f, 1f);
                }
            }
        }

        // Listed moods replace the defaults, unlisted ones keep them, unknown keys are ignored,
        // and negative weights become 0.
        Map<Mood, Float> moods = defaultMoods();
        if (json.has("moods")) {
            JsonObject m = json.getAsJsonObject("moods");
            for (Mood mood : Mood.values()) {
                if (m.has(mood.key())) {
                    moods.put(mood, Math.max(0f, m.get(mood.key()).getAsFloat()));
                }
            }
        }

        Map<String, Float> idle = new LinkedHashMap<>();
        if (json.has("idle")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("idle").entrySet()) {
                // Idle keys are taken as written, with no check against known names; negative
                // weights become 0.
                idle.put(e.getKey(), Math.max(0f, e.getValue().getAsFloat()));
            }
        }

        List<ResourceLocation> fearTypes = new ArrayList<>();
        List<TagKey<EntityType<?>>> fearTags = new ArrayList<>();
        if (json.has("fears")) {
            for (JsonElement e : json.getAsJsonArray("fears")) {
                String raw = e.getAsString();
                if (raw.startsWith("#")) {
                    // Unparsable ids and tags are dropped without a warning.
                    ResourceLocation tag = ResourceLocation.tryParse(raw.substring(1));
                    if (tag != null) fearTags.add(TagKey.create(Registries.ENTITY_TYPE, tag));
                } else {
                    ResourceLocation type = ResourceLocation.tryParse(raw);
                    if (type != null) fearTypes.add(type);
                }
            }
        }

        // Jitter is not clamped. Because the offset range is symmetric, only its magnitude
        // matters.
        float jitter = json.has("jitter") ? json.get("jitter").getAsFloat() : 0.1f;
        return new Personality(id, traits, moods, idle, List.copyOf(fearTypes), List.copyOf(fearTags), jitter);
    }
}
