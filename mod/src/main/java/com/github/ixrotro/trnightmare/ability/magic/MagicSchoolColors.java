/*
 * Maps each spell skill to a display colour for its school. On the first colorOf call, build
 * creates an IdentityHashMap from each school registry's spells supplier and the Maker creation
 * suppliers, and caches it in a volatile field that serves all later lookups. Build order decides
 * the colour when a spell is listed more than once. Holders not yet bound at build time are
 * skipped.
 */
package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.registry.magic.BloodMagics;
import com.github.ixrotro.trnightmare.registry.magic.BubbleMagics;
import com.github.ixrotro.trnightmare.registry.magic.CrystalMagics;
import com.github.ixrotro.trnightmare.registry.magic.DarkMagics;
import com.github.ixrotro.trnightmare.registry.magic.EarthMagics;
import com.github.ixrotro.trnightmare.registry.magic.EarthstarMagics;
import com.github.ixrotro.trnightmare.registry.magic.FireDragonMagics;
import com.github.ixrotro.trnightmare.registry.magic.FireMagics;
import com.github.ixrotro.trnightmare.registry.magic.FrostMagics;
import com.github.ixrotro.trnightmare.registry.magic.GravityMagics;
import com.github.ixrotro.trnightmare.registry.magic.GreatTombMagics;
import com.github.ixrotro.trnightmare.registry.magic.HeadwindMagics;
import com.github.ixrotro.trnightmare.registry.magic.HolyMagics;
import com.github.ixrotro.trnightmare.registry.magic.LavaMagics;
import com.github.ixrotro.trnightmare.registry.magic.LightningDragonMagics;
import com.github.ixrotro.trnightmare.registry.magic.LuminMagics;
import com.github.ixrotro.trnightmare.registry.magic.MakerMagics;
import com.github.ixrotro.trnightmare.registry.magic.NuclearMagics;
import com.github.ixrotro.trnightmare.registry.magic.PaperMagics;
import com.github.ixrotro.trnightmare.registry.magic.PoisonMagics;
import com.github.ixrotro.trnightmare.registry.magic.RequipMagics;
import com.github.ixrotro.trnightmare.registry.magic.ScorchMagics;
import com.github.ixrotro.trnightmare.registry.magic.ShadowDragonMagics;
import com.github.ixrotro.trnightmare.registry.magic.ShadowMagics;
import com.github.ixrotro.trnightmare.registry.magic.SkyDragonMagics;
import com.github.ixrotro.trnightmare.registry.magic.StarMagics;
import com.github.ixrotro.trnightmare.registry.magic.StellarMagics;
import com.github.ixrotro.trnightmare.registry.magic.StormMagics;
import com.github.ixrotro.trnightmare.registry.magic.TakeOverMagics;
import com.github.ixrotro.trnightmare.registry.magic.TimeMagics;
import com.github.ixrotro.trnightmare.registry.magic.WhiteDragonMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Per-spell colours, one per magic school, keyed by skill identity.
 *
 * <p>The map is built lazily on first lookup, since the spell registries are populated after this
 * class is loaded.
 */
public final class MagicSchoolColors {

    private MagicSchoolColors() {}

    // ---- RGB palette (0xRRGGBB). ----

    public static final int RED     = 0xFF5555;
    /**
     * Several schools share a palette entry in build: RED serves Blood, Fire, Headwind and Scorch,
     * and BLACK serves Dark, Nuclear and Storm.
     */
    public static final int BLACK   = 0x161616;
    public static final int BROWN   = 0x9A6232;
    public static final int PURPLE  = 0xAA55FF;
    public static final int CYAN    = 0x55FFFF;
    public static final int YELLOW  = 0xFFE14D;
    public static final int PINK    = 0xFF77CC;
    public static final int VENOM   = 0xC8141E;
    public static final int STEEL   = 0xB4C8DC;
    public static final int PAPER   = 0xF2E8D0;
    public static final int TAKE_OVER = 0xC77DFF;
    public static final int LEAF = 0x6FCF4A;
    public static final int SAND = 0xE8C77A;
    public static final int PRISMATIC = 0xC9A2FF;

    // --- Addon school palette ---
    public static final int LUMIN_GOLD       = 0xFFF0A8;
    /**
     * Each addon colour is given to exactly one school in build.
     */
    public static final int GRAVITY_VIOLET   = 0x7B4BD6;
    public static final int LAVA_ORANGE      = 0xFF6A1A;
    public static final int BUBBLE_AQUA      = 0x7FE6FF;
    public static final int TIME_BRONZE      = 0xD9A441;
    public static final int SHADOW_VIOLET    = 0x6B2FB8;
    public static final int SHADOW_DRAGON_VIOLET = 0x4A2A78;
    public static final int WHITE_DRAGON_GOLD = 0xFFF4C8;
    public static final int FIRE_DRAGON_FLAME = 0xFF7A1E;
    public static final int LIGHTNING_DRAGON_GOLD = 0xFFE04A;
    public static final int SKY_DRAGON_CYAN   = 0x9CEBFF;
    public static final int GREAT_TOMB_VIOLET = 0x8E5BD6;

    /**
     * Null until the first colorOf call. Because the field is volatile, a map assigned by one
     * thread is seen fully built by others. Concurrent first calls may each build a map, and the
     * one assigned last is kept.
     */
    private static volatile Map<ManasSkill, Integer> colors;

    /** The school colour for {@code skill}, or {@code null} if it isn't a mapped spell. */
    public static Integer colorOf(ManasSkill skill) {
        Map<ManasSkill, Integer> map = colors;
        // The built map is kept from then on, so a spell whose holder was still unbound at this
        // first call stays unmapped afterwards.
        if (map == null) colors = map = build();
        // Lookup is by reference, so only the exact registered skill instance matches. Any other
        // skill returns null.
        return map.get(skill);
    }

    /**
     * Identity map of every mapped spell to its school colour. A spell listed by more than one
     * school takes the colour of the last one registered here.
     */
    private static Map<ManasSkill, Integer> build() {
        // Keys are compared by identity (==), not by equals.
        Map<ManasSkill, Integer> map = new java.util.IdentityHashMap<>();
        // Later puts overwrite earlier ones, so order matters: a spell listed by both FireMagics
        // and StormMagics would end up BLACK.
        put(map, BloodMagics::spells, RED);
        put(map, DarkMagics::spells, BLACK);
        put(map, EarthMagics::spells, BROWN);
        put(map, EarthstarMagics::spells, PURPLE);
        put(map, FireMagics::spells, RED);
        put(map, FrostMagics::spells, CYAN);
        put(map, HeadwindMagics::spells, RED);
        put(map, HolyMagics::spells, YELLOW);
        put(map, NuclearMagics::spells, BLACK);
        put(map, ScorchMagics::spells, RED);
        put(map, StarMagics::spells, PINK);
        put(map, StellarMagics::spells, YELLOW);
        put(map, GreatTombMagics::spells, GREAT_TOMB_VIOLET);
        put(map, PoisonMagics::spells, VENOM);
        put(map, RequipMagics::spells, STEEL);
        put(map, PaperMagics::spells, PAPER);
        put(map, TakeOverMagics::spells, TAKE_OVER);
        put(map, CrystalMagics::spells, PRISMATIC);
        put(map, LuminMagics::spells, LUMIN_GOLD);
        put(map, GravityMagics::spells, GRAVITY_VIOLET);
        put(map, LavaMagics::spells, LAVA_ORANGE);
        put(map, BubbleMagics::spells, BUBBLE_AQUA);
        put(map, TimeMagics::spells, TIME_BRONZE);
        put(map, ShadowMagics::spells, SHADOW_VIOLET);
        put(map, ShadowDragonMagics::spells, SHADOW_DRAGON_VIOLET);
        put(map, WhiteDragonMagics::spells, WHITE_DRAGON_GOLD);
        put(map, FireDragonMagics::spells, FIRE_DRAGON_FLAME);
        put(map, LightningDragonMagics::spells, LIGHTNING_DRAGON_GOLD);
        put(map, SkyDragonMagics::spells, SKY_DRAGON_CYAN);
        put(map, StormMagics::spells, BLACK);
        // Maker creations
        put(map, MakerMagics::ice, CYAN);
        put(map, MakerMagics::wood, LEAF);
        put(map, MakerMagics::sand, SAND);
        put(map, MakerMagics::steel, STEEL);
        put(map, MakerMagics::crystal, 0xC89BFF);
        put(map, MakerMagics::blood, 0xD0202E);
        return map;
    }

    /** Colours every bound spell of {@code spells} with {@code color}. */
    private static void put(Map<ManasSkill, Integer> map,
                            Supplier<Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>>> spells,
                            int color) {
        // Each supplier is called once, during the single build.
        for (DeferredHolder<ManasSkill, ? extends ManasSkill> holder : spells.get()) {
            // Unbound holders are skipped, so holder.get() is reached only for bound ones.
            if (!holder.isBound()) continue;
            ManasSkill skill = holder.get();
            // Replaces any colour that an earlier school gave this skill.
            map.put(skill, color);
        }
    }
}
