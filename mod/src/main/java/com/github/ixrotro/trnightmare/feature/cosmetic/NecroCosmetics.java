package com.github.ixrotro.trnightmare.feature.cosmetic;

import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Player-chosen palette for the necromancer looks:
 * the {@linkplain Part#KNIGHT_ARMOR Death Knight's armor} and {@linkplain Part#KNIGHT_BLOOD bloodlines}, the
 * {@linkplain Part#LICH_SHROUD Lich's shroud} and {@linkplain Part#LICH_SOUL soul fire}, and the
 * {@linkplain Part#REAPER_SUIT Grim Reaper's suit}, {@linkplain Part#REAPER_TRIM trim} and
 * {@linkplain Part#REAPER_HAIR hair}.
 *
 * <p>Each part stores a {@link CosmeticColor} swatch-or-custom code under its own key in the persistent data;
 * {@link #rgb} returns -1 for the default (no tint).
 */
public final class NecroCosmetics {

    private NecroCosmetics() {}

    /** What a colour choice restyles. */
    public enum Part {
        KNIGHT_ARMOR("knight_armor", "Knight Armor"),
        KNIGHT_BLOOD("knight_blood", "Knight Bloodlines"),
        LICH_SHROUD("lich_shroud", "Lich Shroud"),
        LICH_SOUL("lich_soul", "Lich Soul Fire"),
        REAPER_SUIT("reaper_suit", "Reaper Suit"),
        REAPER_TRIM("reaper_trim", "Reaper Trim"),
        REAPER_HAIR("reaper_hair", "Reaper Hair");

        private final String id;
        private final String label;

        Part(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String label() {
            return label;
        }

        private String key() {
            // Each part is stored at the top level of the persistent data under this key. Changing
            // an id orphans existing choices.
            return "trnightmare_necro_color_" + id;
        }
    }

    /** Choice 0 per part: "Default" = the part's own colour (-1, no tint). */
    public static final String[] COLORS = {
            "Default", "Bone White", "Ash Grey", "Jet Black", "Crimson", "Blood Red",
            "Ember Orange", "Gold", "Soul Green", "Emerald", "Teal",
            "Sky Blue", "Royal Blue", "Violet", "Rose"
    };
    /**
     * Index-aligned with COLORS. Entry 0 is -1, so Default means no tint. read and write bound
     * choices by COLORS.length, so both arrays must keep the same length.
     */
    public static final int[] SWATCHES = {
            -1, 0xE8E0CC, 0x8A8A92, 0x1E1E24, 0xB0102E, 0xFF2A36,
            0xFF7A1E, 0xF0C040, 0x7CFF4A, 0x18C85A, 0x3ECAA6,
            0x7FD8FF, 0x2F5BFF, 0xA04AFF, 0xFF7AB8
    };

    /** True when {@code player} owns the Necronomicon skill. */
    public static boolean available(ServerPlayer player) {
        // Only a holder of the Necronomicon skill gets the palette.
        return SkillUtils.hasSkill(player, UltimateSkills.NECRONOMICON.get());
    }

    /** {@code entity}'s stored choice for {@code part}, or 0 (Default). */
    public static int get(LivingEntity entity, Part part) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        // An absent key reads as 0, Default.
        return CosmeticColor.read(data, part.key(), 0, COLORS.length);
    }

    /** Stores one colour code under its per-part key. */
    public static void set(ServerPlayer player, Part part, int color) {
        CompoundTag data = player.getData(NightmareAttachments.PERSISTENT_DATA);
        CosmeticColor.write(data, part.key(), color, COLORS.length);
        // The attachment is set again after writing into its tag.
        player.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    /**
     * The colour's RGB, or -1 for Default or an out-of-range swatch (no tint).
     */
    public static int rgb(int stored) {
        // Custom codes are tested first. A swatch code outside 1..14 gives -1 rather than
        // wrapping.
        if (CosmeticColor.custom(stored)) return CosmeticColor.rgb(stored);
        return stored <= 0 || stored >= SWATCHES.length ? -1 : SWATCHES[stored];
    }
}
