/*
 * Holds the tuning values and switches for the Nemesis skill as public fields with defaults, each
 * described by its @Comment annotation. Callers read them through get(), which asks ConfigRegistry
 * for the registered instance and hands back a shared default instance when the lookup returns
 * null, so readers never need a null check. Fields are grouped by ability. Time values mix ticks
 * and seconds, so check each field's unit before converting.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class NemesisConfig extends ManasConfig {

    /**
     * Java initialises this holder class, and so builds INSTANCE, only the first time get()
     * reaches Fallback.INSTANCE. That happens only when the registry returns null. INSTANCE is
     * built with new, so it carries the defaults written below, and every such caller shares it.
     */
    private static final class Fallback {
        private static final NemesisConfig INSTANCE = new NemesisConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/nemesis";
    }

    /**
     * Always returns a usable config. When none is registered, a fallback
     * instance with the default values is returned.
     */
    public static NemesisConfig get() {
        NemesisConfig config = ConfigRegistry.getConfig(NemesisConfig.class);
        // The registry lookup runs again on every call and nothing is cached here, so callers
        // should not keep the result if they expect to see a later registered instance.
        return config == null ? Fallback.INSTANCE : config;
    }

    @Comment("Magicules needed to acquire Nemesis.")
    public double magiculeAcquirement = 100000.0D;

    @Comment("Mastery points needed to master Nemesis.")
    public int maxMastery = 1000;

    @Comment("Demonification: grant creative-style flight while you have Nemesis. Labyrinth and War Gnome rules still ground you.")
    public boolean flight = true;

    @Comment("Eternal Bond: most members your Covenant can hold.")
    public int covenantCap = 10;

    @Comment("Eternal Bond: Inspiration amplifier given to members (1 = Inspiration II).")
    public int inspirationAmplifier = 1;

    /**
     * At 20 ticks per second the default 40 means one scan every 2 seconds.
     */
    @Comment("Eternal Bond: ticks between member scans (buff refresh and position tracking).")
    public int memberScanTicks = 40;

    @Comment("Eternal Bond: seconds a player has to answer a Covenant invitation.")
    public int inviteSeconds = 60;

    @Comment("Demon Covenant: reach in blocks to pick the target you look at.")
    public double covenantRange = 10.0D;

    /**
     * The default 40 ticks is 2 seconds of holding at 20 ticks per second.
     */
    @Comment("Demon Covenant: ticks the key must be held before the pact completes.")
    public int covenantHoldTicks = 40;

    @Comment("Demon Covenant: seconds a blessed target keeps its naming discount.")
    public int blessingSeconds = 120;

    /**
     * A multiplier of 0.0 makes a blessed Evolve free. By the same rule, a cost of 1000 under
     * endowCostMultiplier's 0.5 becomes 500.
     */
    @Comment("Demon Covenant: multiplier on the Evolve naming cost for a blessed target (0.0 = free).")
    public double evolveCostMultiplier = 0.0D;

    @Comment("Demon Covenant: multiplier on the Endow naming cost for a blessed target (0.5 = half).")
    public double endowCostMultiplier = 0.5D;

    /**
     * Example with the default 0.5: holding 200000 EP puts the cutoff at 100000, so a target with
     * 80000 EP qualifies and one with 120000 does not.
     */
    @Comment("Demon Covenant: forced subordination only works on targets whose EP is below this share of yours (0.5 = 50%).")
    public double forceEpShare = 0.5D;

    /**
     * With 100000 max Magicules, 0.5 means 50000 are lost for forcePenaltySeconds, which defaults
     * to 600 seconds, or 10 minutes.
     */
    @Comment("Demon Covenant: share of your max Magicules lost while the forced-subordination toll lasts (0.5 = 50%).")
    public double forceMaxMagiculePenalty = 0.5D;

    @Comment("Demon Covenant: seconds the forced-subordination toll lasts.")
    public int forcePenaltySeconds = 600;

    @Comment("Bestow: most skills you can copy onto a single member.")
    public int bestowMaxPerMember = 3;

    @Comment("Bestow: Magicule cost as a multiple of the skill's acquisition cost.")
    public double bestowCostShare = 1.0D;

    /**
     * Worked cost: a skill with an acquisition cost of 500 at bestowCostShare 1.0 gives 500, which
     * this floor lifts to 1000.
     */
    @Comment("Bestow: lowest Magicule cost of a single bestowal.")
    public double bestowMinCost = 1000.0D;

    /**
     * At 0.05 with 200000 max Magicules, one summon costs 10000. Summon All has its own share,
     * with the same default.
     */
    @Comment("Summon: share of your max Magicules spent to summon one member (0.05 = 5%).")
    public double summonMagiculeShare = 0.05D;

    @Comment("Summon: cooldown in seconds after summoning one member.")
    public int summonCooldownSeconds = 10;

    @Comment("Summon All: share of your max Magicules spent to summon every member at once.")
    public double summonAllMagiculeShare = 0.05D;

    @Comment("Summon All: cooldown in seconds.")
    public int summonAllCooldownSeconds = 30;

    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    @Comment("Summon: ticks to wait for a member in an unloaded chunk to load before giving up.")
    public int summonLoadTimeoutTicks = 200;

    @Comment("Possession: seconds you can possess a member.")
    public int possessionSeconds = 180;

    @Comment("Possession: reach in blocks to pick a member to possess.")
    public double possessionRange = 32.0D;

    @Comment("Possession: the link breaks if the member gets this many blocks away from your body.")
    public double possessionMaxDistance = 64.0D;

    @Comment("Possession: movement speed multiplier of the possessed body.")
    public double possessionSpeed = 1.2D;

    /**
     * 12 ticks is 0.6 seconds between attacks.
     */
    @Comment("Possession: ticks between attacks of the possessed body.")
    public int possessionAttackTicks = 12;

    /**
     * With 40 max health, the default 0.25 means a single hit of 10 or more breaks the link.
     */
    @Comment("Possession: a single hit on your body dealing this share of your max health breaks the link.")
    public double possessionSnapBackShare = 0.25D;

    @Comment("Possession: cooldown in seconds after the link ends.")
    public int possessionCooldownSeconds = 30;
}
