/*
 * Holds one sentient boss type's fixed stats, skill lists, weapon and optional AI settings as an
 * immutable record. The two shorter constructors fill the trailing optional fields with null. A
 * few derived checks read the EP range to decide whether EP is applied and whether the boss can be
 * charmed, and aiLevel() supplies a default when no override is set.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Static combat/config template for one sentient boss entity type.
 */
public record SentientBossDefinition(
        String displayName,
        String behavior,
        double maxHealth,
        double spiritualHealth,
        double armor,
        double minEp,
        double maxEp,
        List<String> skillIds,
        List<String> skillNameTokens,
        boolean sentientDisintegrate,
        @Nullable String weaponItemId,
        double attackDamage,
        double movementSpeed,
        double followRange,
        @Nullable Integer aiLevelOverride,
        @Nullable String combatRole) {

    /** Constructor without AI level override or combat role. */
    public SentientBossDefinition(
            String displayName, String behavior, double maxHealth, double spiritualHealth,
            double armor, double minEp, double maxEp,
            List<String> skillIds, List<String> skillNameTokens, boolean sentientDisintegrate,
            @Nullable String weaponItemId, double attackDamage, double movementSpeed, double followRange) {
        // Both optional fields are null, so aiLevel() falls back to 1 and combatRole() returns
        // null.
        this(displayName, behavior, maxHealth, spiritualHealth, armor, minEp, maxEp,
                skillIds, skillNameTokens, sentientDisintegrate, weaponItemId,
                attackDamage, movementSpeed, followRange, null, null);
    }

    public SentientBossDefinition(
            String displayName, String behavior, double maxHealth, double spiritualHealth,
            double armor, double minEp, double maxEp,
            List<String> skillIds, List<String> skillNameTokens, boolean sentientDisintegrate,
            @Nullable String weaponItemId, double attackDamage, double movementSpeed, double followRange,
            @Nullable Integer aiLevelOverride) {
        this(displayName, behavior, maxHealth, spiritualHealth, armor, minEp, maxEp,
                skillIds, skillNameTokens, sentientDisintegrate, weaponItemId,
                attackDamage, movementSpeed, followRange, aiLevelOverride, null);
    }

    public boolean charmableByEpRule() {
        // A boss with no EP range at all counts as charmable.
        if (maxEp <= 0.0 && minEp <= 0.0) return true;
        // Otherwise maxEp must be positive and below one million. Example: minEp 500 with maxEp 0
        // gives false; maxEp 2,000,000 gives false; maxEp 50,000 gives true.
        return maxEp > 0.0 && maxEp < 1_000_000.0;
    }

    public boolean shouldApplyEp() {
        // EP is applied when either bound is positive, so a range with only minEp set still
        // applies.
        return maxEp > 0.0 || minEp > 0.0;
    }

    public int aiLevel() {
        // Level 1 unless an override is given.
        return aiLevelOverride != null ? aiLevelOverride : 1;
    }

    /**
     * Written out explicitly so the nullable annotation appears on the accessor's return type.
     */
    public @Nullable String weaponItemId() {
        return weaponItemId;
    }

    public @Nullable Integer aiLevelOverride() {
        return aiLevelOverride;
    }

    public @Nullable String combatRole() {
        return combatRole;
    }
}
