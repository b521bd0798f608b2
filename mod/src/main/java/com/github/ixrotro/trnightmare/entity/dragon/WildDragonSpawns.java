package com.github.ixrotro.trnightmare.entity.dragon;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.Tags;

/**
 * Spawn rolls for wild dragons. The biome picks the {@code look}; the remaining traits (horns,
 * wings, rare variants and colour) are rolled once at spawn.
 */
public final class WildDragonSpawns {
    private WildDragonSpawns() {
    }

    /** Heterochromia eye colours; one is picked for the right eye on a rare roll. */
    private static final int[] HETEROCHROMIA = {0xFFD23A, 0xFF2A3A, 0x5AFF7A, 0x7FE8FF, 0xC86AFF, 0xF4F4FF};

    /** Looks drawn in biomes without a dedicated type. */
    private static final int[] COMMON = {0, 2, 3};

    /** A full generated wild-dragon trait set. */
    public record Traits(int look, int body, int horns, int wings, int scales, int variant,
            int crest, int extras, int markings, int build, int form, int wingPattern,
            int scalePattern, int claws, int underbelly, int eyeRight, int tail, int tailLength) { }

    /** Roll a full trait set for a wild dragon in {@code biome}; the biome picks the look. */
    public static Traits roll(Holder<Biome> biome, RandomSource random) {
        // The look is drawn before any other trait, so the random draws always run in this order.
        return rollFor(look(biome, random), random);
    }

    /**
     * Roll the remaining traits of a dragon with the given {@code look}. Some traits lean on the
     * look; the rest vary freely.
     */
    public static Traits rollFor(int look, RandomSource random) {
        // Body stays 0 unless the look is 9 (always 2, 3 or 4) or 6 (1 in 4 gives 1). Aquatic
        // looks may still get 5 further down.
        int body = 0;
        if (look == 9) {
            body = switch (random.nextInt(3)) {
                case 0 -> 3;
                case 1 -> 4;
                default -> 2;
            };
        } else if (look == 6 && random.nextInt(4) == 0) {
            body = 1;
        }
        // Look 1 takes horns 1 on 3 of 5 rolls and otherwise rolls 0-3 like the rest, so it ends
        // with horns 1 about 70% of the time (3/5 + 2/5 × 1/4).
        int horns = look == 1 && random.nextInt(5) < 3
                ? 1 : random.nextInt(4);
        int wings = look == 9
                ? (random.nextBoolean() ? 1 : 9)
                : switch (random.nextInt(100)) {
                    // Out of 100: 55 give no wings, 8 give wings 1, and the other 37 are spread
                    // evenly over 2-8.
                    case 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                            21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
                            39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54 ->
                            0;
                    case 55, 56, 57, 58, 59, 60, 61, 62 -> 1;
                    default -> 2 + random.nextInt(7);
                };
        // Odds out of 1200: variants 1 and 2 take 10 each, 3 takes 5 and 4 takes 3. The other 1172
        // give 0.
        int variant = switch (random.nextInt(1200)) {
            case 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 -> 1;
            case 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 -> 2;
            case 20, 21, 22, 23, 24 -> 3;
            case 25, 26, 27 -> 4;
            default -> 0;
        };
        boolean aquatic = look == 11 || look == 12;
        // Non-aquatic looks get a crest of 1-8 on 1 in 5 rolls. Aquatic looks get none here,
        // though form 3 can still set crest 3 below.
        int crest = !aquatic && random.nextInt(5) <= 0 ? 1 + random.nextInt(8) : 0;
        int extras;
        if (aquatic) {
            extras = random.nextInt(3) == 0 ? 2 : (random.nextBoolean() ? 1 : 0);
        } else {
            extras = switch (random.nextInt(10)) {
                case 0, 1, 2, 3, 4, 5 -> 0;
                case 6 -> 1;
                case 7 -> 2;
                case 8 -> 4;
                default -> 3;
            };
        }
        int markings = random.nextInt(8) == 0 ? 1 + random.nextInt(3) : 0;
        int build = (aquatic && random.nextBoolean())
                ? 3 : (random.nextInt(4) == 0 ? random.nextInt(4) : 0);
        int scales = look == 12
                ? 5 + random.nextInt(2) : random.nextInt(11);
        int formRoll = random.nextInt(100);
        // Aquatic looks get form 3 at 35%, form 2 at 15% and form 0 at 50%, never form 1. Other
        // looks get 0/1/2/3 at 70/15/8/7%.
        int form = aquatic
                ? (formRoll < 35 ? 3 : formRoll < 50 ? 2 : 0)
                : (formRoll < 70 ? 0
                        : formRoll < 85 ? 1
                        : formRoll < 93 ? 2 : 3);
        // This runs after horns, extras and crest are rolled and may overwrite them. Horns and
        // crest each change on a coin flip, extras on 2 in 3.
        if (form == 3) {
            horns = random.nextBoolean() ? 4 : horns;
            extras = random.nextInt(3) > 0 ? 1 : extras;
            crest = random.nextBoolean() ? 3 : crest;
        }
        // An aquatic look never sets body above, so body is still 0 here and this gives body 5 on
        // 1 in 3.
        if (body == 0 && aquatic && random.nextInt(3) == 0) {
            body = 5;
        }
        int wingPattern = random.nextInt(6) == 0 ? 1 + random.nextInt(5) : 0;
        int scalePattern = random.nextInt(4) == 0 ? 1 + random.nextInt(5) : 0;
        int claws = (aquatic && random.nextBoolean())
                ? 4 : (random.nextInt(5) == 0 ? random.nextInt(4) : 0);
        int underbelly = (look == 2 || look == 6)
                ? (random.nextInt(3) == 0 ? 1 : 0)
                : (look == 5 ? (random.nextInt(3) == 0 ? 2 : 0) : 0);
        // -1 means no odd eye. 1 in 40 rolls pick a colour from the table.
        int eyeRight = random.nextInt(40) == 0
                ? HETEROCHROMIA[random.nextInt(HETEROCHROMIA.length)] : -1;
        int tail = random.nextInt(2) == 0 ? 0 : 1 + random.nextInt(9);
        // Form 3 shifts the length roll toward longer tails
        int tailLengthRoll = random.nextInt(20) + (form == 3 ? 6 : 0);
        // The base roll is 0-19: below 3 gives 0 (15%), 3-12 gives 1, 13-17 gives 2 and 18-19
        // gives 3. With form 3 the roll is 6-25, so length 0 never occurs and 3 rises to 40%.
        int tailLength = tailLengthRoll < 3 ? 0 : tailLengthRoll < 13 ? 1 : tailLengthRoll < 18 ? 2 : 3;
        return new Traits(look, body, horns, wings, scales, variant, crest, extras, markings, build, form,
                wingPattern, scalePattern, claws, underbelly, eyeRight, tail, tailLength);
    }

    /**
     * Tags are tested in order and the first match wins. For example, a biome tagged both snowy
     * and mountain gets look 1.
     */
    public static int look(Holder<Biome> biome, RandomSource random) {
        // A low chance anywhere, regardless of biome, for look 4
        if (random.nextInt(40) == 0) {
            return 4;
        }
        if (biome.is(BiomeTags.IS_NETHER)) {
            // Mostly look 6, some look 5, a few 10 or 9
            return switch (random.nextInt(10)) {
                case 0, 1, 2, 3, 4, 5 -> 6;
                case 6, 7 -> 5;
                case 8 -> 10;
                default -> 9;
            };
        }
        if (biome.is(BiomeTags.IS_END)) {
            return random.nextBoolean() ? 7 : 8;
        }
        if (biome.is(Tags.Biomes.IS_SNOWY)) {
            return 1;
        }
        if (biome.is(Tags.Biomes.IS_DESERT) || biome.is(BiomeTags.IS_BADLANDS)) {
            return random.nextBoolean() ? 2 : 3;
        }
        if (biome.is(Tags.Biomes.IS_SWAMP)) {
            return random.nextBoolean() ? 9 : 3;
        }
        if (biome.is(BiomeTags.IS_MOUNTAIN)) {
            return random.nextBoolean() ? 0 : 1;
        }
        // Deep ocean is tested before the general ocean tag so that it always gives look 12 and
        // never the ocean mix.
        if (biome.is(BiomeTags.IS_DEEP_OCEAN)) {
            return 12;
        }
        if (biome.is(BiomeTags.IS_OCEAN)) {
            // Ocean gives look 0 on 1 in 3 and look 12 otherwise.
            return random.nextInt(3) == 0 ? 0 : 12;
        }
        if (biome.is(BiomeTags.IS_RIVER) || biome.is(BiomeTags.IS_BEACH)) {
            return 11;
        }
        // No dedicated biome: drawn from the common looks
        return COMMON[random.nextInt(COMMON.length)];
    }
}
