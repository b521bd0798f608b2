package com.github.ixrotro.trnightmare.feature.dragon.form;

import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmetics;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * State and look of the Dragonification form of the axolotl / salamander spirit dragons.
 * The form is "active" while the entity carries {@link #ACTIVE_TAG} in its persistent data
 * (set and cleared by DragonificationSkill); the cosmetic {@link #DEF_ID} is only offered to
 * entities holding the skill, and only sent while the form is active.
 */
public final class Dragonification {
    private Dragonification() {}

    /** Id of the race cosmetic definition that drives the dragon body. */
    public static final ResourceLocation DEF_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragonification");
    /** Persistent-data flag of the active form. */
    public static final String ACTIVE_TAG = "trnightmare.dragonification";

    /** Default colors of one species/element combination, 0xRRGGBB. */
    public record Palette(int skin, int belly, int dark, int gill, int gillTip, int fin, int eye, int pattern) {}

    // species: 1 axolotl, 2 salamander; element: 0 water, 1 steel, 2 fire, 3 poison
    private static final Palette[][] PALETTES = {
            { // axolotl
                    new Palette(0xF2A7C3, 0xFBD9E5, 0x8C4A63, 0xE0457B, 0xFF9FBF, 0xF7B8CF, 0x1A1A1A, 0xC96A8E),
                    new Palette(0x9AA4AE, 0xD5DBE0, 0x4A535C, 0x6C7A86, 0xC0CCD6, 0xB0BAC4, 0x2B6CB0, 0x5E6872),
                    new Palette(0xE8794A, 0xF6C48F, 0x7A2E12, 0xD13B1F, 0xFFB347, 0xF08A4B, 0xFFD23F, 0xA8401C),
                    new Palette(0x9BCB5A, 0xD8EFA6, 0x3F5E1E, 0x6E3C8E, 0xB57EDC, 0xA6D36B, 0xC7F03D, 0x5B2D73),
            },
            { // salamander
                    new Palette(0x3A6EA5, 0x9CC3E6, 0x1B3552, 0x2F8FD8, 0x8FD0FF, 0x4F8CC9, 0xFFE066, 0x23476B),
                    new Palette(0x5F666D, 0xA9B0B6, 0x2C3035, 0x8A939B, 0xD0D6DB, 0x7C848B, 0xE24A3B, 0x3E444A),
                    new Palette(0x1F1F1F, 0xF28C28, 0x0D0D0D, 0xE2531A, 0xFFC04D, 0xD9461C, 0xFFB000, 0xF2A33A),
                    new Palette(0x2E3B1F, 0xB5D334, 0x141A0D, 0x7B2E9E, 0xC77DFF, 0x5D7A24, 0xE0F542, 0xB5D334),
            }
    };

    public static Palette palette(int species, int element) {
        Palette[] row = PALETTES[species == 2 ? 1 : 0];
        return row[Math.max(0, Math.min(row.length - 1, element))];
    }

    /** Dragon look index used by the dragon model for the element (0 water … 3 poison). */
    public static int look(int element) {
        return switch (element) {
            case 1 -> 4;  // steel: armored
            case 2 -> 2;  // fire
            case 3 -> 7;  // poison
            default -> 5; // water
        };
    }

    public static boolean active(LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(ACTIVE_TAG);
    }

    public static void setActive(LivingEntity entity, boolean active) {
        if (active) entity.getPersistentData().putBoolean(ACTIVE_TAG, true);
        else entity.getPersistentData().remove(ACTIVE_TAG);
        // The form's cosmetic is only sent while active, so the change is synced at once.
        if (entity instanceof ServerPlayer player) RaceCosmetics.sync(player);
    }

    /** Holds the Dragonification skill (with non-negative mastery). */
    public static boolean eligible(LivingEntity entity) {
        if (entity == null) return false;
        return SkillAPI.getSkillsFrom(entity).getSkill(IntrinsicSkills.DRAGONIFICATION.get())
                .map(i -> i.getMastery() >= 0).orElse(false);
    }

    /**
     * Final option values of a cosmetic for the entity. Only the Dragonification def is touched:
     * its values are returned as chosen (a copy), other defs pass through unchanged.
     */
    public static int[] resolve(LivingEntity entity, CosmeticDef def, int[] values) {
        if (values == null || def == null || !DEF_ID.equals(def.id())) return values;
        return values.clone();
    }
}
