/*
 * Holds the combat-rebalance settings: a top-level switch for vanilla damage types plus three
 * sub-configs created eagerly in same-named fields. HealFatigue embeds two Tier instances. Each is
 * built through Tier.of, so the two tiers carry their own values instead of the Tier field
 * defaults.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/** Balance knobs for the combat rebalance: resistances, heal fatigue, attack speed. */
public class NightmareBalanceConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/mechanic/nightmare_balance";
    }

    @Comment("When on, the rebalance leaves damage of vanilla Minecraft types (fall, fire, lava, drowning, melee, arrows and the like) alone, so Tensura handles it the normal way.")
    public boolean ignoreVanillaDamage = true;

    /**
     * These fields share their types' simple names, so inside this class a bare Resistances,
     * HealFatigue or AttackSpeed in an expression means the field. Tier.of resolves to the type
     * only because no field is named Tier.
     */
    public Resistances Resistances = new Resistances();
    public HealFatigue HealFatigue = new HealFatigue();
    public AttackSpeed AttackSpeed = new AttackSpeed();

    public static class AttackSpeed extends ManasSubConfig {

        @Comment("Highest attack speed a player can reach while the nightmareCombatRebalance gamerule is on. 0 or less disables the cap.")
        public double cap = 2.8D;
    }

    public static class Resistances extends ManasSubConfig {

        @Comment("Damage reduction from a Resistance skill (0.5 = 50%).")
        public double resistanceReduction = 0.5D;

        @Comment("Damage reduction from a Nullification skill (0.9 = 90%).")
        public double nullificationReduction = 0.9D;

        @Comment("When the nullification gamerule is off, Nullification skills act as Resistances instead of doing nothing.")
        public boolean disabledNullificationActsAsResistance = true;

        @Comment("Maximum total damage reduction from resistance attributes (magic, elemental and Nightmare resistances).")
        public double attributeReductionCap = 0.9D;

        @Comment("Maximum damage increase from negative resistance attributes (1.0 = double damage).")
        public double attributeAmplificationCap = 1.0D;
    }

    public static class HealFatigue extends ManasSubConfig {

        @Comment("Ticks over which regeneration healing is summed when checking for a fatigue proc. Also the minimum gap between procs.")
        public int procWindowTicks = 40;

        @Comment("Ticks after the last fatigue stack before all fatigue wears off at once.")
        public int durationTicks = 12000;

        @Comment("Maximum Heal Fatigue stacks.")
        public int maxStacks = 5;

        @Comment("How much of the healing Heal Fatigue would block it actually blocks (0.2 = only 20%, so fatigue is 80% weaker; 1 = full strength).")
        public double strength = 0.2D;

        @Comment("Same as strength, but for spiritual health (0.1 = fatigue only blocks 10% of the spiritual healing it would, so it is 90% weaker).")
        public double spiritualStrength = 0.1D;

        @Comment("At maximum fatigue, regeneration can no longer prevent death.")
        public boolean maxFatigueDisablesDeathSave = true;

        @Comment("Ultraspeed tier: Ultraspeed Regeneration, Glorious regeneration, and Costless regeneration riding on Ultraspeed.")
        public Tier Ultraspeed = Tier.of(0.10D, 0.10D, 0.02D);

        @Comment("Infinite tier: Infinite Regeneration, Godspeed Regeneration, Haniel / Hamiel regeneration, and Costless regeneration riding on Infinite Regeneration.")
        public Tier Infinite = Tier.of(0.25D, 0.25D, 0.05D);
    }

    public static class Tier extends ManasSubConfig {

        @Comment("Fraction of max HP healed within the proc window that adds a fatigue stack.")
        public double procThreshold = 0.25D;

        @Comment("Per-pulse heal cap at one fatigue stack, as a fraction of max HP.")
        public double firstStackCap = 0.25D;

        @Comment("How much the per-pulse heal cap drops for each stack after the first.")
        public double capStepPerStack = 0.05D;

        /**
         * Starts from a new Tier and then overwrites every field default, so the result depends
         * only on the three arguments.
         */
        public static Tier of(double procThreshold, double firstStackCap, double capStepPerStack) {
            Tier tier = new Tier();
            tier.procThreshold = procThreshold;
            tier.firstStackCap = firstStackCap;
            tier.capStepPerStack = capStepPerStack;
            return tier;
        }
    }
}
