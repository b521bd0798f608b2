/*
 * An immutable set of Vanity skill values, read from VanityConfig when of() is called. Vainglory
 * chooses the Vainglory section over the plain one, and mastered chooses the Mastered variant of
 * each field that has one. Templates, learnsFromMagic, miningRequiresMastery, pushbackEpRatio,
 * powerScale and misfireScale do not change with mastery.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;

public record VanityTier(boolean vainglory, boolean mastered, double learnerBonus,
                         int appraisalLevel, int appraisalRange, double appraisalEpRatio,
                         int equipSlots, int templates, int powerCap, double hitData,
                         boolean learnsFromMagic,
                         double miningRate, double miningRange, boolean miningRequiresMastery,
                         double pushbackEpRatio, double powerScale, double misfireScale,
                         boolean luzbel) {

    /**
     * The two-argument form always builds a tier with luzbel set to false.
     */
    public static VanityTier of(boolean vainglory, boolean mastered) {
        return of(vainglory, false, mastered);
    }

    /**
     * luzbel is kept only on the Vainglory branch; the plain Vanity branch always stores false.
     */
    public static VanityTier of(boolean vainglory, boolean luzbel, boolean mastered) {
        VanityConfig cfg = VanityConfig.get();
        if (vainglory) {
            VanityConfig.VaingloryTier t = cfg.vainglory;
            return new VanityTier(true, mastered,
                    mastered ? t.learnerBonusMastered : t.learnerBonus,
                    mastered ? t.appraisalLevelMastered : t.appraisalLevel,
                    mastered ? t.appraisalRangeMastered : t.appraisalRange,
                    mastered ? t.appraisalEpRatioMastered : t.appraisalEpRatio,
                    mastered ? t.equipSlotsMastered : t.equipSlots,
                    t.templates,
                    mastered ? t.powerCapMastered : t.powerCap,
                    mastered ? t.hitDataMastered : t.hitData,
                    t.learnsFromMagic,
                    mastered ? t.miningRateMastered : t.miningRate,
                    mastered ? t.miningRangeMastered : t.miningRange,
                    t.miningRequiresMastery,
                    t.pushbackEpRatio, t.powerScale, t.misfireScale, luzbel);
        }
        VanityConfig.Tier t = cfg.vanity;
        return new VanityTier(false, mastered,
                mastered ? t.learnerBonusMastered : t.learnerBonus,
                mastered ? t.appraisalLevelMastered : t.appraisalLevel,
                mastered ? t.appraisalRangeMastered : t.appraisalRange,
                mastered ? t.appraisalEpRatioMastered : t.appraisalEpRatio,
                mastered ? t.equipSlotsMastered : t.equipSlots,
                t.templates,
                mastered ? t.powerCapMastered : t.powerCap,
                mastered ? t.hitDataMastered : t.hitData,
                t.learnsFromMagic,
                mastered ? t.miningRateMastered : t.miningRate,
                mastered ? t.miningRangeMastered : t.miningRange,
                t.miningRequiresMastery,
                t.pushbackEpRatio, t.powerScale, t.misfireScale, false);
    }

    /**
     * Unlike the record fields, this is read from the live config on each call. It is 0 for plain
     * Vanity, and a negative config value is clamped to 0.
     */
    public int customSpells() {
        return vainglory ? Math.max(0, VanityConfig.get().vainglory.customSpells) : 0;
    }

    /**
     * Works like customSpells, using the Vainglory customSkillMaxModes setting.
     */
    public int customSkillModes() {
        return vainglory ? Math.max(0, VanityConfig.get().vainglory.customSkillMaxModes) : 0;
    }
}
