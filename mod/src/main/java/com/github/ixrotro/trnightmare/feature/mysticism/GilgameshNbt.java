/*
 * Holds the string keys and small integer ids that the Gilgamesh skill code uses for per-skill NBT
 * state. The core class reads GATE_HELD_ACTIVE as a boolean from the skill instance's tag to
 * decide whether a gate channel still has to be started. Only constants are declared, so nothing
 * here holds state.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

/** NBT keys used by the Gilgamesh skills. */
public final class GilgameshNbt {
    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private GilgameshNbt() {}

    /** Gate channel state. */
    public static final String GATE_HELD_ACTIVE = "trnightmare_gate_held";
    /**
     * Keys are plain strings, so changing a value means tags already saved under the old string
     * are no longer found.
     */
    public static final String GATE_FIRE_TICK = "trnightmare_gate_fire_tick";
    public static final String GATE_SUBMODE = "trnightmare_gate_submode";
    public static final String GATE_COUNT = "trnightmare_gate_count";
    /** Gate portal and salvo state. */
    public static final String GATE_PORTALS = "trnightmare_gate_portals";
    public static final String GATE_SALVO_TICK = "trnightmare_gate_salvo_tick";
    public static final String GATE_AMMO_SLOT = "trnightmare_gate_ammo_slot";
    public static final String GATE_SHOTS = "trnightmare_gate_shots";
    public static final String GATE_OPENED_AT = "trnightmare_gate_opened_at";
    public static final String GATE_SURROUND_TARGET = "trnightmare_gate_surround_target";
    /** Storehouse mastery flag. */
    public static final String STOREHOUSE_MASTERED = "trnightmare_storehouse_mastered";

    /** Spatial storage keys per storehouse kind. */
    public static final String SPATIAL = "SpatialStorage";
    /**
     * Most keys share the trnightmare_ prefix. The four spatial storage keys do not, and they
     * differ from each other only by their suffix.
     */
    public static final String SPATIAL_WEAPONS = "SpatialStorageWeapons";
    public static final String SPATIAL_SHIELDS = "SpatialStorageShields";
    public static final String SPATIAL_STAFFS = "SpatialStorageStaffs";

    /** Currently selected storehouse kind. */
    public static final String STOREHOUSE_KIND = "trnightmare_storehouse_kind";

    /** Enuma Elish hold state. */
    public static final String ENUMA_HELD = "trnightmare_enuma_held";
    /** Melammu Dingir state. */
    public static final String MELAMMU_EP = "trnightmare_melammu_ep";
    public static final String MELAMMU_CHANT = "trnightmare_melammu_chant";
    public static final String MELAMMU_CHANT_TTL = "trnightmare_melammu_chant_ttl";
    public static final String MELAMMU_READY = "trnightmare_melammu_ready";
    public static final String MELAMMU_MODE = "trnightmare_melammu_mode";
    public static final String MELAMMU_SPATIAL = "trnightmare_melammu_spatial";
    public static final String MELAMMU_OPEN = "trnightmare_melammu_open";

    /** Territory state and position. */
    public static final String TERRITORY_ACTIVE = "trnightmare_territory_active";
    /**
     * The territory position is split across three keys, one per axis.
     */
    public static final String TERRITORY_X = "trnightmare_territory_x";
    public static final String TERRITORY_Y = "trnightmare_territory_y";
    public static final String TERRITORY_Z = "trnightmare_territory_z";

    public static final String PHANTASM_INDEX = "trnightmare_phantasm_index";
    public static final String PHANTASM_COOLDOWNS = "trnightmare_phantasm_cooldowns";

    /**
     * Gate sub-mode ids run from 0 to 3 in this order. Changing a value changes the meaning of any
     * int already stored with it.
     */
    public static final int SUBMODE_DIRECT = 0;
    public static final int SUBMODE_SURROUND = 1;
    public static final int SUBMODE_SHIELD = 2;
    public static final int SUBMODE_SKY = 3;

    /**
     * Melammu mode ids are separate from the gate sub-mode ids, so the value 0 means store here
     * and direct there.
     */
    public static final int MELAMMU_MODE_STORE = 0;
    public static final int MELAMMU_MODE_FIRE = 1;
}
