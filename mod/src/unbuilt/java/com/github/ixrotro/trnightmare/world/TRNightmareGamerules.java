/*
 * Declares boolean game-rule keys and registers them together, each in the MISC category. The key
 * fields stay null until registryGameRules assigns them, so any code reading a rule must run after
 * that call. Most defaults come from the mutable static fields and are read at registration time.
 * Three rules get a fixed true instead.
 */
package com.github.ixrotro.trnightmare.world;

import net.minecraft.world.level.GameRules;

public class TRNightmareGamerules {

    /**
     * Null until registryGameRules runs; the same holds for every key field below.
     */
    public static GameRules.Key<GameRules.BooleanValue> ONE_TRUE_KING;

    public static GameRules.Key<GameRules.BooleanValue> ULTIMATED_SKILLS;

    public static GameRules.Key<GameRules.BooleanValue> GOD_SKILLS;

    public static GameRules.Key<GameRules.BooleanValue> NANATSU_COPY_SKILLS;

    public static GameRules.Key<GameRules.BooleanValue> PLUNDER;

    public static GameRules.Key<GameRules.BooleanValue> CLASSES;

    public static GameRules.Key<GameRules.BooleanValue> ARROGANZ;

    public static GameRules.Key<GameRules.BooleanValue> GIFT_OF_WORLD;

    public static GameRules.Key<GameRules.BooleanValue> PATHED_SKILLS;

    public static GameRules.Key<GameRules.BooleanValue> SCRY_ENABLED;

    public static GameRules.Key<GameRules.BooleanValue> ULTIMATE_LEONIDAS;

    public static GameRules.Key<GameRules.BooleanValue> TIME_STOP;

    /**
     * These values are only read inside registryGameRules, so a change must happen before that
     * call to alter the registered default.
     */
    public static boolean ultimateSkillDefault = false;
    public static boolean kingSkillDefault = false;
    public static boolean nanatsuSkillDefault = false;
    /**
     * Plunder, classes and timeStop default to true; the other fields start false.
     */
    public static boolean plunderDefault = true;
    public static boolean classesDefault = true;
    public static boolean arroganzDefault = false;
    public static boolean ultimateLeonidas = false;
    public static boolean timeStop = true;
    public static boolean godSkillDefault = false;

    public static void registryGameRules(){
        // The string, not the field name, identifies the rule; for example ULTIMATED_SKILLS is
        // registered under power and ONE_TRUE_KING under onetrueking.
        ONE_TRUE_KING = GameRules.m_46189_("onetrueking", GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(kingSkillDefault));

        NANATSU_COPY_SKILLS = GameRules.m_46189_("nanatsu", GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(nanatsuSkillDefault));

        ULTIMATED_SKILLS = GameRules.m_46189_("power", GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(ultimateSkillDefault));

        GOD_SKILLS = GameRules.m_46189_("god_skills", GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(godSkillDefault));

        PLUNDER = GameRules.m_46189_("plunder", GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(plunderDefault));

        CLASSES = GameRules.m_46189_("classes", GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(classesDefault));

        ARROGANZ= GameRules.m_46189_("arroganz", GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(arroganzDefault));

        // This rule, pathed_skills and scry_enabled take a literal true rather than a static
        // field, so their defaults cannot be changed before registration.
        GIFT_OF_WORLD=GameRules.m_46189_("giftofworld",GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(true));

        PATHED_SKILLS=GameRules.m_46189_("pathed_skills",GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(true));

        SCRY_ENABLED=GameRules.m_46189_("scry_enabled",GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(true));

        // The ultimateLeonidas and timeStop fields lack the Default suffix but feed the default
        // the same way as the fields above.
        ULTIMATE_LEONIDAS=GameRules.m_46189_("leonidas",GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(ultimateLeonidas));
        TIME_STOP=GameRules.m_46189_("timestop",GameRules.Category.MISC,
                GameRules.BooleanValue.m_46250_(timeStop));
    }
}
