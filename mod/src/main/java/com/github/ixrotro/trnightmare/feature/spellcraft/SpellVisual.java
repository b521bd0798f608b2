package com.github.ixrotro.trnightmare.feature.spellcraft;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Everything that makes one spell look different from the next: its shape, colours, size dials,
 * ornaments, how it lands, its trail, how its colour moves and which sounds it plays.
 */
public record SpellVisual(

        // ---------------------------------------------------------------------------- form ---

        /** The shape. An index into {@link #STYLES}. */
        int style,

        /** Main colour, 0xRRGGBB. */
        int primary,

        /** Highlight colour, 0xRRGGBB. */
        int secondary,

        // --------------------------------------------------------------------------- sizes ---
        // Each is clamped to [DIAL_MIN, DIAL_MAX].

        /** Overall size multiplier. */
        float scale,

        /** Brightness multiplier. */
        float glow,

        /** Fan / spread multiplier. */
        float bloom,

        /** Spark amount multiplier. */
        float sparks,

        /** Trail-length multiplier. */
        float trail,

        /** Rotation / animation rate multiplier. */
        float spin,

        // ------------------------------------------------------------------ extra ornament ---

        /** Bit set of {@link #ACCENTS} that are switched on. */
        int accents,

        /** Index into {@link #IMPACTS}: how it lands. */
        int impact,

        /** Index into {@link #TRAILS}. {@link #TRAIL_NONE} is the trail with no body. */
        int trailStyle,

        /** Index into {@link #COLOR_MODES}: how the colour moves along the trail. */
        int colorMode,

        /** Index into {@link #STYLES}, or {@link #MATCH} to burst in the head's own shape. */
        int impactStyle,

        // ------------------------------------------------------------------------ audio ---

        /** Index into {@link SpellSounds#CAST}. */
        int castSound,

        /** Index into {@link SpellSounds#IMPACT}. */
        int impactSound,

        /** Pitch multiplier for the spell's sounds. */
        float pitch) {

    /** Particle shapes. */
    public static final String[] STYLES = {
            "orb", "flame", "frost", "storm", "void", "radiant", "arcane",
            "celestial", "tempest", "singularity", "sanctum", "solar", "prism", "crystal",
            "lotus", "eclipse", "chrono", "verdant", "serpent", "nebula"
    };

    /** Ornaments, each one a bit in {@link #accents}. */
    public static final String[] ACCENTS = {
            "halo", "runes", "shards", "arcs", "flare", "sigil",
            "wings", "stars", "orbits", "blossom", "chains", "spikes"
    };

    /** How a burst goes off. */
    public static final String[] IMPACTS = {
            "sphere", "nova", "implosion", "pillar", "shatter", "quake", "bloom", "vortex",
            "dome", "rift"
    };

    /** What the trail is made of. */
    public static final String[] TRAILS = {
            "ribbon", "comet", "helix", "streaks", "wisp", "none", "petals", "chain", "zigzag"
    };

    /** The trail style index that draws no body at all. */
    public static final int TRAIL_NONE = 5;

    /** How the colour moves along the trail. */
    public static final String[] COLOR_MODES = {
            "steady", "shimmer", "pulse", "flicker", "aurora", "ember"
    };

    /** A hand-picked register of primary colours for {@link #inspired}. */
    public static final int[] PALETTE = {
            0xFF6A1E, 0xFFB347, 0xFFE35A, 0x9BE15D,
            0x5FE38A, 0x3CE0C8, 0x6FD4FF, 0x2F8BFF,
            0x3A4CFF, 0x8C4CFF, 0xC86BFF, 0xFF5CC8,
            0xE0142E, 0xFFFFFF, 0xA0A4AA, 0x1A1A22
    };

    // ------------------------------------------------------------------------- tuning ---

    /** The dials the caster gets, ordered to match {@link #dial(int)}. */
    public static final int DIALS = 6;

    /** Smallest a dial can be set to. */
    public static final float DIAL_MIN = 0.25f;

    /** Largest a dial can be set to. */
    public static final float DIAL_MAX = 2.0f;

    /** {@link #impactStyle} sentinel: burst in whatever shape the head had. */
    public static final int MATCH = -1;

    /** The element's default look. */
    public static SpellVisual defaults(SpellElement element) {
        // Every dial starts at 1 and no ornament is on. Colour mode 0, MATCH and cast sound 0 are
        // passed by position after the trail switch, so the argument order here must follow the
        // record components.
        return new SpellVisual(
                element.defaultStyle(),
                element.primary(), element.secondary(),
                1f, 1f, 1f, 1f, 1f, 1f, 0,
                switch (element) {
                    case HOLY, LIGHT, HOLY_FLAME -> 3;                    // pillar
                    case ICE, SEVERANCE, DISINTEGRATION -> 4;             // shatter
                    case HEAT, NUCLEAR, STAR, SOUND -> 1;                 // nova
                    case VOID, SPACE, SOUL, CURSE -> 2;                   // implosion
                    case CHAOS -> 7;                                      // vortex
                    case EARTH, GRAVITY -> 5;                             // quake
                    case BLOOD -> 6;                                      // bloom
                    case AURA -> 8;                                       // dome
                    default -> 0;                                         // sphere
                },
                switch (element) {
                    case LIGHTNING, BLACK_LIGHTNING, SEVERANCE, WIND, SOUND, AURA -> 3; // streaks
                    case FLAME, BLACK_FLAME, HOLY_FLAME, NUCLEAR, STAR, HEAT -> 1;      // comet
                    case VOID, SPACE, HOLY, CHAOS -> 2;                                 // helix
                    case CORROSION, POISON, SOUL, WATER, BLOOD -> 4;                    // wisp
                    default -> 0;                                                       // ribbon
                },
                0, MATCH,
                0,
                switch (element) {
                    // This switch picks the impact sound and has no default branch, so it compiles
                    // only while every SpellElement is listed here. A new element needs a case.
                    case LIGHTNING, BLACK_LIGHTNING -> 3;
                    case ICE -> 4;
                    case FLAME, BLACK_FLAME, HOLY_FLAME, HEAT -> 2;
                    case NUCLEAR, STAR, DISINTEGRATION -> 1;
                    case VOID, SPACE, CURSE, SOUL, DARKNESS, CHAOS, TIME -> 10;
                    case BLOOD, WATER, POISON, CORROSION -> 11;
                    case WIND, AURA, SOUND, SEVERANCE -> 6;
                    case EARTH, GRAVITY -> 8;
                    case HOLY, LIGHT -> 9;
                },
                1f);
    }

    /** A randomised look for the element. Sounds are kept from the element's defaults. */
    public static SpellVisual inspired(SpellElement element, RandomSource random) {
        // Only the sounds and pitch of the defaults are used below.
        SpellVisual base = defaults(element);

        // Half keep the element's own colour; the rest come from the palette.
        int primary = random.nextFloat() < 0.5f
                ? element.primary()
                : PALETTE[random.nextInt(PALETTE.length)];

        // The highlight mostly comes from anywhere on the hue wheel.
        float roll = random.nextFloat();
        // The hue is drawn before this test, so it is used up even when the element's highlight
        // wins. Otherwise saturation lands in [0.25, 0.85) at full value, and the mask keeps only
        // the 0xRRGGBB bits.
        int secondary = random.nextFloat() < 0.35f
                ? element.secondary()
                : Mth.hsvToRgb(roll, 0.25f + random.nextFloat() * 0.6f, 1f) & 0xFFFFFF;

        // Each ornament has its own small chance to be on.
        int accents = 0;
        for (int i = 0; i < ACCENTS.length; i++) {
            // Each of the twelve ornaments is on with odds of 0.16, so a spell gets about two on
            // average (12 x 0.16 = 1.92).
            if (random.nextFloat() < 0.16f) {
                accents |= 1 << i;
            }
        }

        // Keep every dial in a band around 1, in steps of 0.05.
        float[] dials = new float[DIALS];
        for (int i = 0; i < dials.length; i++) {
            // The value is a Gaussian around 1 with spread 0.3, clamped to [0.6, 1.6] and snapped
            // to the nearest 0.05. For example, 1.237 becomes round(24.74) / 20 = 1.25. The band
            // sits inside DIAL_MIN..DIAL_MAX, so no further clamp is needed.
            dials[i] = (float) Math.round(Mth.clamp(1f + (float) random.nextGaussian() * 0.3f, 0.6f, 1.6f) * 20f) / 20f;
        }

        // Roll among every trail except "none".
        int trail = random.nextInt(TRAILS.length - 1);

        // Arguments follow the record order. The trail roll of 0..7 is shifted up by one from
        // TRAIL_NONE on, so 5 becomes 6, 7 becomes 8, and "none" is never picked. A moving colour
        // mode is 1..5, never 0. The 30% second burst style may still equal the head's style.
        return new SpellVisual(
                random.nextInt(STYLES.length),
                primary, secondary,
                dials[0], dials[1], dials[2], dials[3], dials[4], dials[5],
                accents,
                random.nextInt(IMPACTS.length),
                trail >= TRAIL_NONE ? trail + 1 : trail,
                // Most stay steady; the rest get one of the moving modes.
                random.nextFloat() < 0.6f ? 0 : 1 + random.nextInt(COLOR_MODES.length - 1),
                // Usually bursts in the head's own shape; sometimes in a second style.
                random.nextFloat() < 0.7f ? MATCH : random.nextInt(STYLES.length),
                base.castSound, base.impactSound, base.pitch);
    }

    // --------------------------------------------------------------------- mutation ---

    public SpellVisual withStyle(int style) {
        // floorMod wraps both ways, so callers can step past either end: -1 gives 19 and 20 gives
        // 0.
        return new SpellVisual(Math.floorMod(style, STYLES.length), primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode,
                impactStyle, castSound, impactSound, pitch);
    }

    public SpellVisual withPrimary(int rgb) {
        // Bits above 0xRRGGBB are dropped, so 0xFF123456 is stored as 0x123456.
        return new SpellVisual(style, rgb & 0xFFFFFF, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode,
                impactStyle, castSound, impactSound, pitch);
    }

    public SpellVisual withSecondary(int rgb) {
        return new SpellVisual(style, primary, rgb & 0xFFFFFF,
                scale, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode,
                impactStyle, castSound, impactSound, pitch);
    }

    public SpellVisual withAccent(int index, boolean on) {
        // Java shifts by index modulo 32, so 32 picks the same bit as 0.
        int bit = 1 << index;
        int next = on ? (accents | bit) : (accents & ~bit);
        // The mask keeps only the twelve ornament bits (0xFFF), so an index from 12 to 31 changes
        // nothing.
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, next & ((1 << ACCENTS.length) - 1),
                impact, trailStyle, colorMode, impactStyle, castSound, impactSound, pitch);
    }

    public boolean hasAccent(int index) {
        // An index with no ornament reads false as long as accents holds only the twelve masked
        // bits.
        return (accents & (1 << index)) != 0;
    }

    public SpellVisual withImpact(int impact) {
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, Math.floorMod(impact, IMPACTS.length),
                trailStyle, colorMode, impactStyle, castSound, impactSound, pitch);
    }

    /**
     * Unlike inspired, this can land on TRAIL_NONE.
     */
    public SpellVisual withTrailStyle(int trailStyle) {
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact,
                Math.floorMod(trailStyle, TRAILS.length), colorMode, impactStyle, castSound, impactSound, pitch);
    }

    public SpellVisual withColorMode(int colorMode) {
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact,
                trailStyle, Math.floorMod(colorMode, COLOR_MODES.length), impactStyle, castSound, impactSound, pitch);
    }

    /**
     * Any negative value becomes MATCH and other values wrap: -5 gives MATCH and 23 gives 3.
     */
    public SpellVisual withImpactStyle(int impactStyle) {
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode,
                clampImpactStyle(impactStyle), castSound, impactSound, pitch);
    }

    public SpellVisual withCastSound(int castSound) {
        // An empty SpellSounds.CAST would make floorMod throw ArithmeticException.
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode,
                impactStyle, Math.floorMod(castSound, SpellSounds.CAST.size()), impactSound, pitch);
    }

    public SpellVisual withImpactSound(int impactSound) {
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode,
                impactStyle, castSound, Math.floorMod(impactSound, SpellSounds.IMPACT.size()), pitch);
    }

    public SpellVisual withPitch(float pitch) {
        // Pitch goes through the same SpellSounds.pitch that load uses, so both paths store the
        // same value.
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode,
                impactStyle, castSound, impactSound, SpellSounds.pitch(pitch));
    }

    /** Copy the sounds of {@code from} onto this look. */
    public SpellVisual withSounds(SpellVisual from) {
        // The sound values are copied as they stand, without being wrapped again.
        return new SpellVisual(style, primary, secondary,
                scale, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode,
                impactStyle, from.castSound, from.impactSound, from.pitch);
    }

    public SpellVisual withDial(int dial, float value) {
        // Clamping comes before the switch, so every dial stays in [0.25, 2.0]. Any dial number
        // other than 0..4, negative ones included, sets spin.
        float v = Mth.clamp(value, DIAL_MIN, DIAL_MAX);
        return switch (dial) {
            case 0 -> new SpellVisual(style, primary, secondary, v, glow, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode, impactStyle, castSound, impactSound, pitch);
            case 1 -> new SpellVisual(style, primary, secondary, scale, v, bloom, sparks, trail, spin, accents, impact, trailStyle, colorMode, impactStyle, castSound, impactSound, pitch);
            case 2 -> new SpellVisual(style, primary, secondary, scale, glow, v, sparks, trail, spin, accents, impact, trailStyle, colorMode, impactStyle, castSound, impactSound, pitch);
            case 3 -> new SpellVisual(style, primary, secondary, scale, glow, bloom, v, trail, spin, accents, impact, trailStyle, colorMode, impactStyle, castSound, impactSound, pitch);
            case 4 -> new SpellVisual(style, primary, secondary, scale, glow, bloom, sparks, v, spin, accents, impact, trailStyle, colorMode, impactStyle, castSound, impactSound, pitch);
            default -> new SpellVisual(style, primary, secondary, scale, glow, bloom, sparks, trail, v, accents, impact, trailStyle, colorMode, impactStyle, castSound, impactSound, pitch);
        };
    }

    /** Same order {@link #withDial(int, float)} uses. */
    public float dial(int dial) {
        // This order must match withDial, DIALS and the dials array in inspired. Any number
        // outside 0..4 reads spin.
        return switch (dial) {
            case 0 -> scale;
            case 1 -> glow;
            case 2 -> bloom;
            case 3 -> sparks;
            case 4 -> trail;
            default -> spin;
        };
    }

    /** The shape to burst in: the head's own, or the chosen one. */
    public int burstStyle() {
        return impactStyle == MATCH ? style : impactStyle;
    }

    /** A copy whose {@link #style} is the burst shape. */
    public SpellVisual forImpact() {
        // With MATCH the same instance comes back. Otherwise only style changes. impactStyle stays
        // as it was, so burstStyle on the copy still gives the chosen shape.
        return impactStyle == MATCH ? this : withStyle(impactStyle);
    }

    public String styleKey() {
        // The canonical constructor does not range-check style, so it is wrapped here before
        // indexing.
        return "trnightmare.spellcraft.style." + STYLES[Math.floorMod(style, STYLES.length)];
    }

    // ------------------------------------------------------------------------- persistence ---

    public CompoundTag save() {
        // Raw values are written and load wraps and clamps them again. The keys must match the
        // ones load reads.
        CompoundTag tag = new CompoundTag();
        tag.putInt("style", style);
        tag.putInt("primary", primary);
        tag.putInt("secondary", secondary);
        tag.putFloat("scale", scale);
        tag.putFloat("glow", glow);
        tag.putFloat("bloom", bloom);
        tag.putFloat("sparks", sparks);
        tag.putFloat("trail", trail);
        tag.putFloat("spin", spin);
        tag.putInt("accents", accents);
        tag.putInt("impact", impact);
        tag.putInt("trailStyle", trailStyle);
        tag.putInt("colorMode", colorMode);
        tag.putInt("impactStyle", impactStyle);
        tag.putInt("castSound", castSound);
        tag.putInt("impactSound", impactSound);
        tag.putFloat("pitch", pitch);
        return tag;
    }

    /** Reads tolerantly: a tag without a style gives the element's defaults. */
    public static SpellVisual load(CompoundTag tag, SpellElement fallback) {
        // Only the style key decides this. A tag with style but lacking other int keys still
        // loads, and those read as 0.
        if (!tag.contains("style")) {
            return defaults(fallback);
        }
        // Every index is wrapped and the colours and accents are masked, so an odd or older tag
        // cannot point past the tables. A missing impactStyle gives MATCH rather than 0, which
        // would be the orb shape.
        return new SpellVisual(
                Math.floorMod(tag.getInt("style"), STYLES.length),
                tag.getInt("primary") & 0xFFFFFF,
                tag.getInt("secondary") & 0xFFFFFF,
                dial(tag, "scale"), dial(tag, "glow"), dial(tag, "bloom"),
                dial(tag, "sparks"), dial(tag, "trail"), dial(tag, "spin"),
                tag.getInt("accents") & ((1 << ACCENTS.length) - 1),
                Math.floorMod(tag.getInt("impact"), IMPACTS.length),
                Math.floorMod(tag.getInt("trailStyle"), TRAILS.length),
                Math.floorMod(tag.getInt("colorMode"), COLOR_MODES.length),
                tag.contains("impactStyle") ? clampImpactStyle(tag.getInt("impactStyle")) : MATCH,
                Math.floorMod(tag.getInt("castSound"), SpellSounds.CAST.size()),
                Math.floorMod(tag.getInt("impactSound"), SpellSounds.IMPACT.size()),
                tag.contains("pitch") ? SpellSounds.pitch(tag.getFloat("pitch")) : 1.0f);
    }

    private static int clampImpactStyle(int value) {
        return value < 0 ? MATCH : Math.floorMod(value, STYLES.length);
    }

    private static float dial(CompoundTag tag, String key) {
        // A missing dial gives 1 rather than the 0 a plain read would give, which would clamp up
        // to DIAL_MIN.
        return tag.contains(key) ? Mth.clamp(tag.getFloat(key), DIAL_MIN, DIAL_MAX) : 1f;
    }
}
