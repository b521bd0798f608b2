/*
 * Works out the dragon "type" and "body" choices for a dragon-family cosmetic from the wearer's
 * race id path. Picks are indices into each option's choice labels, and resolve rewrites them in
 * place. A "Race" type pick becomes the first LINES type whose token occurs in the path, or
 * "Storm". A body pick is kept only if allowed passes: Scaled and Smooth pass for any race, undead
 * paths (zombie, death, gehenna) also allow Fleshy, Rotting and Skeletal, and metal paths (scrap,
 * netherite) allow Metallic; otherwise bodyOf's own body replaces it. lockReason applies the same
 * test to give a message for a refused body choice.
 */
package com.github.ixrotro.trnightmare.feature.cosmetic.race;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class DragonFormTypes {
    public static final String TYPE = "type";
    public static final String BODY = "body";
    public static final String RACE = "Race";
    private static final String DEFAULT = "Storm";
    private static final String SCALED = "Scaled";
    private static final String METALLIC = "Metallic";
    private static final String FLESHY = "Fleshy";
    private static final String ROTTING = "Rotting";
    private static final String SKELETAL = "Skeletal";
    private static final String SMOOTH = "Smooth";
    private static final Set<String> UNDEAD_BODIES = Set.of(SCALED, FLESHY, ROTTING, SKELETAL);
    private static final Set<String> METAL_BODIES = Set.of(SCALED, METALLIC);
    // race path tokens -> dragon type. The first entry is the type, the rest
    // are matched against the race path; the first matching line wins.
    private static final String[][] LINES = {
            {"Daemonic", "daemonic", "devil"},
            {"Holy", "holy", "saint", "heavenly"},
            {"Nether", "nether", "scrap"},
            {"Void", "void"},
            {"Ender", "ender"},
            {"Death", "zombie", "death", "gehenna"},
            {"Vampiric", "vampiric", "thrall"},
            {"Sea", "sea", "ocean", "leviathan"},
            {"Water", "water", "axolotl", "river"}
    };

    private DragonFormTypes() {
    }

    /**
     * Replaces "Race" picks with the type and body that fit the entity's race,
     * and snaps a body the race may not wear back to the race's own body.
     */
    public static int[] resolve(LivingEntity dragon, CosmeticDef shape, int[] picks) {
        // Shapes outside the "dragon" family pass through untouched; in both branches the caller's
        // array comes back, so changes are visible in place.
        if (!shape.families().contains("dragon")) {
            return picks;
        }
        ManasRaceInstance race = RaceFamilies.race(dragon);
        // An entity with no race or race id gets the path "", which makes typeOf answer "Storm"
        // and bodyOf answer "Scaled".
        String path = path(race);

        int type = shape.optionIndex(TYPE);
        // label is null when the shape has no type option or the stored pick is out of range, and
        // then the pick is left alone.
        if (RACE.equals(label(shape, picks, type))) {
            set(shape, picks, type, typeOf(path));
        }
        int body = shape.optionIndex(BODY);
        String wanted = label(shape, picks, body);
        // Example: path "gehenna_dragon" with the "Race" pick gives Fleshy, which the undead set
        // allows; a Metallic pick on that path fails allowed and snaps to Fleshy.
        if (wanted != null) {
            if (RACE.equals(wanted)) {
                wanted = bodyOf(path);
            }
            set(shape, picks, body, allowed(race, path, wanted) ? wanted : bodyOf(path));
        }
        return picks;
    }

    /**
     * Why a body choice is locked for the entity's race, or null when it is
     * not locked.
     */
    @Nullable
    public static String lockReason(LivingEntity dragon, CosmeticDef shape, int option, int index) {
        // Only the body option of a dragon shape can be locked; every other option and shape
        // returns null.
        if (!shape.families().contains("dragon") || option != shape.optionIndex(BODY)) {
            return null;
        }
        List<String> labels = shape.options().get(option).choices();
        if (index < 0 || index >= labels.size()) {
            return null;
        }
        String wanted = labels.get(index);
        ManasRaceInstance race = RaceFamilies.race(dragon);
        // A "Race" choice is never locked, because resolve replaces it with a body the race may
        // wear.
        if (RACE.equals(wanted) || allowed(race, path(race), wanted)) {
            return null;
        }
        // The wording depends only on the label: Metallic gets the metal-line message and any
        // other refused label gets the undead-line one.
        return METALLIC.equals(wanted)
                ? "Metallic bodies belong to the Scrap and Netherite dragon line"
                : wanted + " bodies belong to the Zombie, Death and Gehenna dragon line";
    }

    @Nullable
    private static String label(CosmeticDef shape, int[] picks, int option) {
        if (option < 0 || option >= picks.length) {
            return null;
        }
        List<String> labels = shape.options().get(option).choices();
        int pick = picks[option];
        // A negative or too-large pick reads as null rather than throwing.
        return pick < 0 || pick >= labels.size() ? null : labels.get(pick);
    }

    private static void set(CosmeticDef shape, int[] picks, int option, String label) {
        // If the shape has no choice with this label, indexOf gives -1 and the existing pick
        // stays.
        int mapped = shape.options().get(option).choices().indexOf(label);
        if (mapped >= 0) {
            picks[option] = mapped;
        }
    }

    private static String path(@Nullable ManasRaceInstance race) {
        ResourceLocation id = race == null ? null : race.getRaceId();
        return id == null ? "" : id.getPath();
    }

    private static boolean undead(String path) {
        return path.contains("zombie") || path.contains("death") || path.contains("gehenna");
    }

    private static boolean metal(String path) {
        return path.contains("scrap") || path.contains("netherite");
    }

    private static boolean allowed(@Nullable ManasRaceInstance race, String path, String label) {
        // Scaled and Smooth pass before any path test, so every race may wear them.
        if (SCALED.equals(label) || SMOOTH.equals(label) || RaceFamilies.allCosmetics(race)) {
            return true;
        }
        // Undead is tested before metal, so a path matching both uses the undead set.
        if (undead(path)) {
            return UNDEAD_BODIES.contains(label);
        }
        if (metal(path)) {
            return METAL_BODIES.contains(label);
        }
        return false;
    }

    /** The race's own body, used to snap back a choice it may not wear. */
    private static String bodyOf(String path) {
        // Test order decides overlaps: a path holding both "zombie" and "scrap" gets Rotting.
        if (path.contains("zombie")) {
            return ROTTING;
        }
        if (path.contains("death")) {
            return SKELETAL;
        }
        if (path.contains("gehenna")) {
            return FLESHY;
        }
        if (metal(path)) {
            return METALLIC;
        }
        return SCALED;
    }

    private static String typeOf(String path) {
        if (path.isEmpty()) {
            return DEFAULT;
        }
        // LINES order breaks ties: for "sea_void_dragon" the Void line comes before Sea, so the
        // type is "Void".
        for (String[] line : LINES) {
            for (int i = 1; i < line.length; i++) {
                if (path.contains(line[i])) {
                    return line[0];
                }
            }
        }
        return DEFAULT;
    }

    public static String typeOf(LivingEntity dragon) {
        return typeOf(path(RaceFamilies.race(dragon)));
    }
}
