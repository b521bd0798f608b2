/*
 * Declares the mod's world gamerules as public static keys and fills them in with one call to
 * registryGameRules, which registers each name in the MISC category with its default. Some boolean
 * defaults come from the public static boolean fields, the rest are literals written into the
 * registration call, and three rules hold integers instead of booleans. Other code reads a rule's
 * live value through its stored key, so every key must be assigned before that code runs.
 */
package com.github.ixrotro.trnightmare.world;

import net.minecraft.world.level.GameRules;

/**
 * Every member is static, so the class serves only as a holder for the gamerule keys and their
 * default values.
 */
public class TRNightmareGamerules {

    /**
     * All keys stay null until registryGameRules runs, so reading one earlier yields null.
     */
    public static GameRules.Key<GameRules.BooleanValue> ONE_TRUE_KING;
    /**
     * Registered under the name "nightmare_ultimates", with its default taken from
     * ultimateSkillDefault.
     */
    public static GameRules.Key<GameRules.BooleanValue> NIGHTMARE_ULTS;
    /** Alias of {@link #NIGHTMARE_ULTS}; both refer to the same gamerule. */
    public static GameRules.Key<GameRules.BooleanValue> ULTIMATED_SKILLS;
    /** Switch for "god"-tier skills. Off by default. */
    public static GameRules.Key<GameRules.BooleanValue> GOD_SKILLS;
    /**
     * Registered under the name "nanatsu", with its default taken from nanatsuSkillDefault.
     */
    public static GameRules.Key<GameRules.BooleanValue> NANATSU_COPY_SKILLS;
    public static GameRules.Key<GameRules.BooleanValue> PLUNDER;
    public static GameRules.Key<GameRules.BooleanValue> CLASSES;
    public static GameRules.Key<GameRules.BooleanValue> ARROGANZ;
    /**
     * Registered as "giftofworld", defaulting to true.
     */
    public static GameRules.Key<GameRules.BooleanValue> GIFT_OF_WORLD;
    public static GameRules.Key<GameRules.BooleanValue> PATHED_SKILLS;
    public static GameRules.Key<GameRules.BooleanValue> SCRY_ENABLED;
    public static GameRules.Key<GameRules.BooleanValue> ULTIMATE_LEONIDAS;
    public static GameRules.Key<GameRules.BooleanValue> TIME_STOP;
    public static GameRules.Key<GameRules.BooleanValue> LOSE_UNIQUE_ON_UPGRADE;
    public static GameRules.Key<GameRules.BooleanValue> AUTOMATIC_EVOLUTION;
    /**
     * Registered as "nightmare_soul_type"; this rule and "nightmare_soul_traits" both default to
     * true.
     */
    public static GameRules.Key<GameRules.BooleanValue> NIGHTMARE_SOUL_TYPE;
    public static GameRules.Key<GameRules.BooleanValue> NIGHTMARE_SOUL_TRAITS;
    public static GameRules.Key<GameRules.BooleanValue> UNIQUE_SKILL_FOOD_CHAIN;
    public static GameRules.Key<GameRules.BooleanValue> NIGHTMARE_COMBAT_REBALANCE;
    public static GameRules.Key<GameRules.BooleanValue> ENTITY_AWAKENING;
    public static GameRules.Key<GameRules.BooleanValue> UNIQUE_TRUE_DRAGONS;
    public static GameRules.Key<GameRules.BooleanValue> ULTIMATE_SLOTS;
    /**
     * "truly_nameless" and "truly_god_class" both default to false, set by literals rather than by
     * fields.
     */
    public static GameRules.Key<GameRules.BooleanValue> TRULY_NAMELESS;
    public static GameRules.Key<GameRules.BooleanValue> TRULY_GOD_CLASS;
    public static GameRules.Key<GameRules.BooleanValue> NIGHTMARE_EGOS;
    /**
     * The two nation rules default to true, while the two free founding and building rules default
     * to false.
     */
    public static GameRules.Key<GameRules.BooleanValue> NATION_UPKEEP;
    public static GameRules.Key<GameRules.BooleanValue> NATION_RAIDS;
    public static GameRules.Key<GameRules.BooleanValue> FREE_NATION_FOUNDING;
    public static GameRules.Key<GameRules.BooleanValue> FREE_BLUEPRINT_BUILDING;
    /**
     * The last three keys hold IntegerValue rather than BooleanValue, so reading them yields an
     * int.
     */
    public static GameRules.Key<GameRules.IntegerValue> ENTITY_AWAKENING_EP_MIN;
    public static GameRules.Key<GameRules.IntegerValue> ENTITY_AWAKENING_SOUL_POINTS_RAW;
    public static GameRules.Key<GameRules.IntegerValue> MAX_DEAL_MAKER_USERS;

    /**
     * These defaults are read only at registration, because BooleanValue.create captures the
     * value. Changing a field after registryGameRules has run does not affect the registered rule.
     */
    public static boolean ultimateSkillDefault = false;
    /**
     * Feeds the "onetrueking" rule, which is off by default.
     */
    public static boolean kingSkillDefault = false;
    public static boolean nanatsuSkillDefault = false;
    /**
     * plunderDefault and classesDefault are the only default fields that start as true.
     */
    public static boolean plunderDefault = true;
    public static boolean classesDefault = true;
    public static boolean arroganzDefault = false;
    /**
     * Unlike the other fields, ultimateLeonidas and timeStop have no Default suffix, yet they are
     * still only the defaults for "leonidas" and "timestop".
     */
    public static boolean ultimateLeonidas = false;
    public static boolean timeStop = true;
    public static boolean godSkillDefault = false;

    /**
     * Must run once, before any world loads. GameRules.register rejects a name that is already
     * registered, so a second call fails.
     */
    public static void registryGameRules(){
        // These strings are the names used with /gamerule and stored in world data. Renaming one
        // means existing worlds no longer read their saved value.
        ONE_TRUE_KING= GameRules.register("onetrueking", GameRules.Category.MISC, GameRules.BooleanValue.create(kingSkillDefault));
        // Each line assigns a key field from the value that GameRules.register returns, so each
        // field stays null until its own line has run.
        NANATSU_COPY_SKILLS= GameRules.register("nanatsu", GameRules.Category.MISC, GameRules.BooleanValue.create(nanatsuSkillDefault));
        // This line must run before the alias assignment below; if the order were swapped,
        // ULTIMATED_SKILLS would copy a null key.
        NIGHTMARE_ULTS = GameRules.register("nightmare_ultimates", GameRules.Category.MISC, GameRules.BooleanValue.create(ultimateSkillDefault));
        // Both fields share one key, so toggling "nightmare_ultimates" changes both and no
        // separate rule exists for the alias.
        ULTIMATED_SKILLS = NIGHTMARE_ULTS; //one shared gamerule under both names
        // Default taken from godSkillDefault, which is false.
        GOD_SKILLS = GameRules.register("god_skills", GameRules.Category.MISC, GameRules.BooleanValue.create(godSkillDefault));
        PLUNDER = GameRules.register("plunder", GameRules.Category.MISC, GameRules.BooleanValue.create(plunderDefault));
        CLASSES = GameRules.register("classes", GameRules.Category.MISC, GameRules.BooleanValue.create(classesDefault));
        // Default taken from arroganzDefault, which is false, while plunder and classes above
        // default to true.
        ARROGANZ = GameRules.register("arroganz", GameRules.Category.MISC, GameRules.BooleanValue.create(arroganzDefault));
        // This rule and the next two, plus lose_unique_on_upgrade, default to true directly and
        // have no default field.
        GIFT_OF_WORLD = GameRules.register("giftofworld", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        PATHED_SKILLS = GameRules.register("pathed_skills",GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        SCRY_ENABLED = GameRules.register("scry_enabled", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        // Default taken from ultimateLeonidas (false); the next rule, "timestop", takes timeStop
        // (true).
        ULTIMATE_LEONIDAS = GameRules.register("leonidas", GameRules.Category.MISC, GameRules.BooleanValue.create(ultimateLeonidas));
        TIME_STOP = GameRules.register("timestop", GameRules.Category.MISC, GameRules.BooleanValue.create(timeStop));
        LOSE_UNIQUE_ON_UPGRADE = GameRules.register("lose_unique_on_upgrade", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        // This rule and every rule through "ultimate_slots" default to true through literals.
        AUTOMATIC_EVOLUTION = GameRules.register("automatic_evolution", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        NIGHTMARE_SOUL_TYPE = GameRules.register("nightmare_soul_type", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        NIGHTMARE_SOUL_TRAITS = GameRules.register("nightmare_soul_traits", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        UNIQUE_SKILL_FOOD_CHAIN = GameRules.register("unique_skill_food_chain", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        NIGHTMARE_COMBAT_REBALANCE = GameRules.register("nightmare_combat_rebalance", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        ENTITY_AWAKENING = GameRules.register("entity_awakening", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        UNIQUE_TRUE_DRAGONS = GameRules.register("unique_true_dragons", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        ULTIMATE_SLOTS = GameRules.register("ultimate_slots", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        TRULY_NAMELESS = GameRules.register("truly_nameless", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
        TRULY_GOD_CLASS = GameRules.register("truly_god_class", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
        NIGHTMARE_EGOS = GameRules.register("nightmare_egos", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        NATION_UPKEEP = GameRules.register("nation_upkeep", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        NATION_RAIDS = GameRules.register("nation_raids", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
        // Both free rules default to false, so founding and blueprint building stay unfree unless
        // a world enables them.
        FREE_NATION_FOUNDING = GameRules.register("free_nation_founding", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
        FREE_BLUEPRINT_BUILDING = GameRules.register("free_blueprint_building", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
        // The awakening thresholds match NightmareAwakeningEvents' defaults.
        ENTITY_AWAKENING_EP_MIN = GameRules.register("entity_awakening_ep_min", GameRules.Category.MISC, GameRules.IntegerValue.create(200_000));
        // 10_000_000 is ten million, which fits within the int range that IntegerValue stores.
        ENTITY_AWAKENING_SOUL_POINTS_RAW = GameRules.register("entity_awakening_soul_points_raw", GameRules.Category.MISC, GameRules.IntegerValue.create(10_000_000));
        // Unlike the other names, this one is camelCase, so it must be typed exactly as
        // "maxDealMakerUsers" with /gamerule; its default is 5.
        MAX_DEAL_MAKER_USERS = GameRules.register("maxDealMakerUsers", GameRules.Category.MISC, GameRules.IntegerValue.create(5));
    }
}
