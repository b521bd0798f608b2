package com.github.ixrotro.trnightmare.feature.spellcraft;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.Tags;

/**
 * Geomancy: the world's state around the caster as a multiplier on a spell,
 * chosen by the spell's element. Each reading is a factor and a reason whose
 * translation key names it.
 *
 * Mastery amplifies a boon by a quarter and drops a drawback entirely.
 */
public final class SpellGeomancy {

    /**
     * Factor multiplies spell power; reason is the key suffix naming why.
     */
    public record Reading(float factor, String reason) {
        /** Translation key of the reading's name. */
        public String key() {
            return "trnightmare.spellcraft.geomancy." + reason;
        }
    }

    private SpellGeomancy() {}

    public static Reading read(Level level, LivingEntity caster, SpellElement element, boolean mastered) {
        Reading raw = raw(level, caster, element);
        // With mastery a raw 1.3 becomes 1 + 0.3 × 1.25 = 1.375, a raw 0.8 becomes 1.0, and 1.0
        // stays 1.0.
        float delta = raw.factor() - 1f;
        if (mastered) {
            // the mastered reading amplifies what the world already gives and
            // never punishes: a neutral site stays neutral, a drawback dissolves
            delta = delta < 0f ? 0f : delta * 1.25f;
        }
        // The raw reason is kept even when mastery cancels a drawback, so a mastered "doused"
        // reads factor 1.
        return new Reading(1f + delta, raw.reason());
    }

    private static Reading raw(Level level, LivingEntity caster, SpellElement element) {
        BlockPos pos = caster.blockPosition();
        // Sky, rain and light are read one block above the feet, at head height.
        BlockPos eye = pos.above();
        Holder<Biome> biome = level.getBiome(pos);
        boolean sky = level.canSeeSky(eye);
        boolean rain = level.isRainingAt(eye);
        // Thunder alone is not enough; it must also be raining at the caster's spot.
        boolean storm = rain && level.isThundering();
        boolean wet = caster.isInWaterOrRain();
        boolean hot = level.dimensionType().ultraWarm() || biome.is(Tags.Biomes.IS_HOT);
        boolean cold = biome.is(Tags.Biomes.IS_COLD);
        // Block light level, 0 to 15.
        int light = level.getMaxLocalRawBrightness(eye);
        boolean fixedSky = level.dimensionType().hasFixedTime();

        // Covers every element with no default, so a new element will not compile until it gets a
        // case. Within each case, the first matching condition wins.
        return switch (element) {
            // the fires draw on heat and are doused by water
            case FLAME, BLACK_FLAME, NUCLEAR, HEAT, HOLY_FLAME ->
                    hot ? new Reading(1.3f, "heat")
                            : wet ? new Reading(0.8f, "doused") : neutral();
            // water answers water and turns from heat
            case WATER ->
                    wet ? new Reading(1.3f, "water")
                            : hot ? new Reading(0.85f, "parched") : neutral();
            // the frozen lands give to ice
            case ICE ->
                    cold ? new Reading(1.3f, "cold")
                            : hot ? new Reading(0.8f, "thaw") : neutral();
            // the discharges ride the storm itself
            case LIGHTNING, BLACK_LIGHTNING, SOUND ->
                    storm ? new Reading(1.4f, "storm")
                            : rain ? new Reading(1.15f, "rain") : neutral();
            // the wind: at great height, or swept by open rain
            case WIND ->
                    caster.getY() >= 120 ? new Reading(1.3f, "heights")
                            : (rain && sky ? new Reading(1.15f, "gale") : neutral());
            // the ground: under stone far below the open sky
            case EARTH, GRAVITY ->
                    !sky && caster.getY() < 50 ? new Reading(1.3f, "deep") : neutral();
            // radiant work wants open daylight (shut inside a fixed-time world)
            case LIGHT, HOLY, DISINTEGRATION ->
                    !fixedSky && sky && level.isDay() ? new Reading(1.25f, "sunlit")
                            : light <= 3 ? new Reading(0.85f, "gloom") : neutral();
            // the absences and the life-draining arts want the dark
            case DARKNESS, CURSE, VOID, SOUL, BLOOD ->
                    light <= 4 ? new Reading(1.3f, "dark")
                            : (!fixedSky && sky && level.isDay()
                            ? new Reading(0.85f, "glare") : neutral());
            // the cosmic arts answer the End's sky or the open night
            case SPACE, STAR, SEVERANCE ->
                    level.dimension().equals(Level.END) ? new Reading(1.35f, "void_sky")
                            : !fixedSky && sky && level.isNight() ? new Reading(1.2f, "starlit") : neutral();
            // the poisons and melters answer the damp and the mire
            case POISON, CORROSION -> {
                // Swamp and jungle are checked first, so they give 1.3 even where they are also
                // wet.
                if (biome.is(Tags.Biomes.IS_SWAMP) || biome.is(Tags.Biomes.IS_JUNGLE))
                    yield new Reading(1.3f, "mire");
                if (biome.is(Tags.Biomes.IS_WET) || wet) yield new Reading(1.15f, "damp");
                yield neutral();
            }
            // no reading for these
            case AURA, CHAOS -> neutral();
            // time magic answers time itself: a world with fixed time weakens it,
            // while the hours of dawn and dusk strengthen it
            case TIME -> {
                if (fixedSky) yield new Reading(0.85f, "timeless");
                // Day time keeps counting across days, so only the remainder within one 24000-tick
                // day is used.
                yield twilight(level.getDayTime() % 24000L)
                        ? new Reading(1.25f, "twilight") : neutral();
            }
        };
    }

    /** Dawn and dusk: the world's changeable hours. */
    private static boolean twilight(long time) {
        // Dawn spans 22500..24000 and 0..1000; dusk spans 11500..13500.
        return time >= 22500L || time <= 1000L || (time >= 11500L && time <= 13500L);
    }

    private static Reading neutral() {
        return new Reading(1f, "neutral");
    }
}
