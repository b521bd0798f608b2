/*
 * Immutable bundle of stats, skills and AI settings for one sentient boss, with helpers that use
 * the EP range to decide whether EP is applied and whether the boss can be charmed. The two
 * shorter constructors fill the trailing optional components with null, so aiLevel falls back to 1
 * and combatRole stays absent.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import java.util.List;

import org.jetbrains.annotations.Nullable;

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
    @Nullable String combatRole
) {
    public SentientBossDefinition(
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
        double followRange
    ) {
        this(displayName, behavior, maxHealth, spiritualHealth, armor, minEp, maxEp, skillIds, skillNameTokens,
            sentientDisintegrate, weaponItemId, attackDamage, movementSpeed, followRange, null, null);
    }

    public SentientBossDefinition(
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
        @Nullable Integer aiLevelOverride
    ) {
        this(displayName, behavior, maxHealth, spiritualHealth, armor, minEp, maxEp, skillIds, skillNameTokens,
            sentientDisintegrate, weaponItemId, attackDamage, movementSpeed, followRange, aiLevelOverride, null);
    }

    public boolean charmableByEpRule() {
        // A boss with no EP set at all (both bounds zero or negative) counts as charmable.
        if (this.maxEp <= 0.0D && this.minEp <= 0.0D) {
            return true;
        }
        // Otherwise it is charmable only when maxEp is positive and below one million: minEp 0
        // with maxEp 500000 gives true, maxEp 2000000 gives false, and minEp 100 with maxEp 0
        // gives false.
        return this.maxEp > 0.0D && this.maxEp < 1_000_000.0D;
    }

    public boolean shouldApplyEp() {
        // True when either bound is positive, so it is false exactly when charmableByEpRule takes
        // its first branch.
        return this.maxEp > 0.0D || this.minEp > 0.0D;
    }

    public int aiLevel() {
        return this.aiLevelOverride != null ? this.aiLevelOverride : 1;
    }

    @Nullable
    public String weaponItemId() {
        return this.weaponItemId;
    }

    @Nullable
    public Integer aiLevelOverride() {
        return this.aiLevelOverride;
    }

    @Nullable
    public String combatRole() {
        return this.combatRole;
    }
}
