package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.GomuGomuSkill;

/**
 * The Gear Fifth look a player wears, read from the equipped cosmetic — its option values pick the
 * lightning colours and which effects are shown.
 *
 * <p>Without an active look the style is {@link #DEFAULT}.
 */
public record GearFifthStyle(int edgeA, int edgeB,
    /** Whether the lightning bolts are shown. */
    boolean bolts,
    /** Whether the aura glow is shown. */
    boolean glow,
    /** Whether the heartbeat is shown. */
    boolean beat,
    /** Whether the sparkles are shown. */
    boolean sparkles,
    /** The glow on the skin, 0..255. */
    int skinAlpha) {
    /** Lightning edge colours, indexed by the cosmetic's lightning option. */
    private static final int[][] LIGHTNING = {
        {0x7FEFFF, 0xE47BFF},
        {0x7FEFFF, 0x5AC8FF},
        {0xE47BFF, 0xFF7AD8},
        {0xFFD84A, 0xFFB43A},
        {0xFFFFFF, 0xD8E6FF},
    };
    /** Skin glow alpha per skin_glow option. */
    private static final int[] SKIN = {60, 0, 150};

    /** The default look: the first lightning colours, every effect on. */
    public static final GearFifthStyle DEFAULT =
        new GearFifthStyle(LIGHTNING[0][0], LIGHTNING[0][1], true, true, true, true, SKIN[0]);

    /**
     * The style the entity {@code entityId} wears, read from its active Gear Fifth cosmetic.
     */
    public static GearFifthStyle of(int entityId) {
        // The first matching Gear Fifth cosmetic wins; any later ones are ignored.
        for (RaceCosmeticsClient.Active cosmetic : RaceCosmeticsClient.active(entityId)) {
            CosmeticDef def = cosmetic.def();
            if (!GomuGomuSkill.GEAR_FIFTH_LOOK.equals(def.id())) {
                continue;
            }
            int lightning = value(def, cosmetic.values(), "lightning", 0);
            // An out-of-range lightning option falls back to the first colours and also hides the
            // bolts. For example, option 5 gives the first pair with bolts off.
            boolean served = lightning >= 0 && lightning < LIGHTNING.length;
            int[] pair = served ? LIGHTNING[lightning] : LIGHTNING[0];
            int skin = value(def, cosmetic.values(), "skin_glow", 0);
            // For aura, heartbeat and sparkles, option 0 shows the effect and any other value
            // hides it.
            return new GearFifthStyle(pair[0], pair[1], served,
                value(def, cosmetic.values(), "aura_glow", 0) == 0,
                value(def, cosmetic.values(), "heartbeat", 0) == 0,
                value(def, cosmetic.values(), "sparkles", 0) == 0,
                SKIN[Math.max(0, Math.min(SKIN.length - 1, skin))]);
        }
        return DEFAULT;
    }

    private static int value(CosmeticDef def, int[] values, String id, int fallback) {
        // Options and values are matched by position. A value missing past the array's end yields
        // the fallback.
        for (int i = 0; i < def.options().size() && i < values.length; i++) {
            if (def.options().get(i).id().equals(id)) {
                return values[i];
            }
        }
        return fallback;
    }
}
