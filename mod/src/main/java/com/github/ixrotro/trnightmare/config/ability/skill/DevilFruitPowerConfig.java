/*
 * Holds per-move numbers for the Devil Fruit skills as a ManasConfig subclass whose fields are
 * nested sub-config objects rather than bare values. Most moves are Move objects built with
 * Move.of, which takes cost, cooldown, damage and radius. Moves that stay switched on are Toggle
 * objects built with Toggle.of, and shared tuning sits in one General object. The static get
 * method returns the instance registered with ConfigRegistry, or a shared default built on first
 * use when none is registered.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class DevilFruitPowerConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/devil_fruit_powers";
    }

    // Defaults handed out when no config has been registered.
    private static final class Fallback {
        /**
         * The holder class builds this default lazily, on the first read of INSTANCE and only
         * once. Every caller that finds no registered config shares it.
         */
        private static final DevilFruitPowerConfig INSTANCE = new DevilFruitPowerConfig();
    }

    /**
     * The registry is queried on each call, so a config registered later is returned from then on
     * instead of the fallback.
     */
    public static DevilFruitPowerConfig get() {
        DevilFruitPowerConfig registered = ConfigRegistry.getConfig(DevilFruitPowerConfig.class);
        return registered != null ? registered : Fallback.INSTANCE;
    }

    /**
     * The field has the same name as its nested type, and where a simple name could mean either,
     * Java reads it as the field. Inside this class, General.masteredMultiplier therefore reads
     * this instance's value.
     */
    public General General = new General();
    /**
     * MeraHiken costs 12,000 magicules, has a 6-second cooldown, deals 220 and reaches 4 blocks.
     */
    public Move MeraHiken = Move.of(12_000, 6, 220, 4);
    public Move MeraHotarubi = Move.of(14_000, 10, 45, 12);
    public Move MeraEnjomo = Move.of(16_000, 18, 25, 6);
    public Move MeraEntei = Move.of(60_000, 60, 700, 10);

    public Move GomuPistol = Move.of(2_000, 2, 140, 16);
    public Move GomuGatling = Move.of(8_000, 8, 18, 7);
    // Activation cost, magicules a second, max seconds, cooldown, bonus.
    public Toggle GomuGearSecond = Toggle.of(10_000, 300, 120, 30, 0.30);
    public Move GomuGearThird = Move.of(20_000, 14, 420, 4.5);
    /**
     * A full 60-second Gear Fourth costs 40,000 to start plus 900 × 60 = 54,000 in drain, 94,000
     * in all.
     */
    public Toggle GomuGearFourth = Toggle.of(40_000, 900, 60, 120, 0.80);
    /**
     * At full length, Gear Fifth costs 80,000 + 2,500 × 60 = 230,000 magicules.
     */
    public Toggle NikaGearFifth = Toggle.of(80_000, 2_500, 60, 300, 1.20);
    public Move NikaBajrangGun = Move.of(60_000, 25, 1_600, 7);
    public Move NikaToonGrab = Move.of(15_000, 6, 320, 20);
    public Move GomuBazooka = Move.of(6_000, 5, 260, 6);
    public Move GomuRedHawk = Move.of(14_000, 8, 380, 14);
    public Move GomuElephantGun = Move.of(32_000, 20, 700, 6);

    /**
     * Damage and radius are 0 here. ROOM's length and drain come from General.opeRoomSeconds and
     * opeRoomPerSecond, which by default add 40 × 200 = 8,000 magicules over a full ROOM.
     */
    public Move OpeRoom = Move.of(15_000, 10, 0, 14);
    public Move OpeShambles = Move.of(3_000, 3, 0, 14);
    public Move OpeTakt = Move.of(12_000, 12, 80, 14);
    /**
     * The F suffix is required because 0.15 alone is a double literal, and Java will not narrow it
     * to the float damage parameter in a method call. Here 0.15 means 15% of the target's max
     * health, not 0.15 damage.
     */
    public Move OpeMes = Move.of(16_000, 16, 0.15F, 10);
    public Move OpeGammaKnife = Move.of(30_000, 24, 350, 12);
    public Move OpeCounterShock = Move.of(12_000, 10, 260, 3.5);

    public Move BaraHo = Move.of(3_000, 3, 120, 24);
    public Move BaraFestival = Move.of(20_000, 25, 30, 8);
    /**
     * Damage and radius are 0, and the flight time comes from General.baraEscapeSeconds.
     */
    public Move BaraEscape = Move.of(6_000, 20, 0, 0);
    public Move BaraSenbei = Move.of(9_000, 8, 90, 12);
    public Move BaraGrab = Move.of(7_000, 14, 30, 16);

    /**
     * A maxSeconds of 0 means no time limit, while the 600-a-second drain runs for as long as the
     * form is on.
     */
    public Toggle SeiryuForm = Toggle.of(30_000, 600, 0, 30, 0.4);
    public Move SeiryuBoloBreath = Move.of(30_000, 20, 320, 40);
    public Move SeiryuKaifu = Move.of(10_000, 6, 120, 30);
    public Move SeiryuRagnaraku = Move.of(30_000, 22, 380, 7);

    public Move KageBrickBat = Move.of(8_000, 6, 50, 16);
    public Move KageKiri = Move.of(12_000, 10, 150, 10);
    public Move KageDoppelman = Move.of(20_000, 30, 80, 10);
    public Move KageTsunoTokage = Move.of(24_000, 16, 300, 24);
    /**
     * With no per-second drain, Asgard costs only its 20,000 activation, and its length is capped
     * at 30 seconds.
     */
    public Toggle KageAsgard = Toggle.of(20_000, 0, 30, 90, 0.10);

    public Move GuraKaishin = Move.of(20_000, 10, 260, 10);
    public Move GuraShimaYurashi = Move.of(60_000, 45, 420, 16);
    public Move GuraGekishin = Move.of(25_000, 14, 520, 4);
    /**
     * Here bonus 60 is flat damage rather than a share, and maxSeconds 0 leaves the bubble with no
     * time limit.
     */
    public Toggle GuraQuakeBubble = Toggle.of(15_000, 300, 0, 10, 60);

    /** Settings that are not a move's own. */
    public static class General extends ManasSubConfig {

        /**
         * Scaling Mera Hiken's 220 by the default 1.4 gives 308.
         */
        @Comment("Damage multiplier for every Devil Fruit move once the fruit's skill is mastered.")
        public double masteredMultiplier = 1.4;

        @Comment("Chance (0..1) a weapon or projectile simply passes through a Mera Mera user's body of flame.")
        public double meraIntangibleChance = 0.3;

        @Comment("Share of physical damage a Gomu Gomu user's rubber body still takes.")
        public double gomuPhysicalTaken = 0.7;

        /**
         * The six Gomu unlock thresholds default to a rising order, from 0.10 for Gatling up to
         * 0.70 for Elephant Gun.
         */
        @Comment("Gomu Gomu: share of fruit mastery (0..1) needed to unlock Gatling.")
        public double gomuGatlingMastery = 0.10;

        @Comment("Gomu Gomu: share of fruit mastery needed to unlock Bazooka.")
        public double gomuBazookaMastery = 0.20;

        @Comment("Gomu Gomu: share of fruit mastery needed to unlock Gear Second.")
        public double gomuGearSecondMastery = 0.30;

        @Comment("Gomu Gomu: share of fruit mastery needed to unlock Red Hawk.")
        public double gomuRedHawkMastery = 0.45;

        @Comment("Gomu Gomu: share of fruit mastery needed to unlock Gear Third.")
        public double gomuGearThirdMastery = 0.55;

        @Comment("Gomu Gomu: share of fruit mastery needed to unlock Elephant Gun.")
        public double gomuElephantGunMastery = 0.70;

        @Comment("Gomu Gomu: whether Gear Fourth also needs a Haki skill (trnightmare:gomu_haki) on top of a mastered fruit.")
        public boolean gomuGearFourthNeedsHaki = true;

        @Comment("Whether Gomu Gomu must be mastered before it can awaken into Hito Hito no Mi, Model: Nika.")
        public boolean nikaNeedsMastery = true;

        @Comment("Whether Gear Fourth must be active when the killing blow lands for the fruit to awaken.")
        public boolean nikaNeedsGearFourth = true;

        /**
         * At 0.5, a user with 40 max health comes back at 20.
         */
        @Comment("Share of max health (0..1) the user comes back with when the fruit awakens instead of letting them die.")
        public double nikaRevivedHealth = 0.5;

        @Comment("Seconds of Tensura Burden after Gear Fifth ends, as the body pays for it.")
        public int nikaExhaustSeconds = 20;

        @Comment("Seconds a ROOM lasts.")
        public int opeRoomSeconds = 40;

        @Comment("Magicules a ROOM drains every second.")
        public double opeRoomPerSecond = 200;

        @Comment("Seconds Bara Bara Emergency Escape lets the user fly.")
        public int baraEscapeSeconds = 6;

        @Comment("Seconds a Bara Bara Grab hand keeps hold of its target.")
        public int baraGrabSeconds = 5;

        @Comment("The most shadows a Kage Kage user can hold.")
        public int kageMaxShadows = 10;

        @Comment("Seconds a Doppelman fights before melting back into its owner.")
        public int kageDoppelSeconds = 15;
    }

    /** Cost, cooldown and the damage/reach one move deals. */
    public static class Move extends ManasSubConfig {
        @Comment("Magicule cost.")
        public double magiculeCost = 10_000;

        @Comment("Cooldown in seconds.")
        public int cooldown = 10;

        /**
         * This field is a float, unlike the double cost and radius, so a fractional argument to of
         * needs a float literal such as 0.15F.
         */
        @Comment("Damage (Mes: share of the target's max health).")
        public float damage = 100;

        @Comment("Radius, reach or range in blocks, whichever the move uses.")
        public double radius = 5;

        /**
         * Each call makes a new Move, so no two fields share one object. All four field
         * initializers are overwritten here and keep their values only on a Move built with plain
         * new.
         */
        public static Move of(double cost, int cooldown, float damage, double radius) {
            Move move = new Move();
            move.magiculeCost = cost;
            move.cooldown = cooldown;
            move.damage = damage;
            move.radius = radius;
            return move;
        }
    }

    /** A move that is switched on and stays on, draining magicules while it runs. */
    public static class Toggle extends ManasSubConfig {
        @Comment("Magicule cost to switch it on.")
        public double activationCost = 10_000;

        @Comment("Magicules drained every second while on.")
        public double magiculePerSecond = 300;

        @Comment("The longest it stays on in seconds; 0 for no limit.")
        public int maxSeconds = 60;

        @Comment("Cooldown in seconds after it ends.")
        public int cooldown = 30;

        @Comment("Strength of its bonus (damage share, or flat damage for the Quake Bubble).")
        public double bonus = 0.3;

        /**
         * The argument order differs from Move.of: cooldown comes fourth here, after cost,
         * per-second drain and max seconds, and bonus comes last.
         */
        public static Toggle of(double cost, double perSecond, int maxSeconds, int cooldown, double bonus) {
            Toggle toggle = new Toggle();
            toggle.activationCost = cost;
            toggle.magiculePerSecond = perSecond;
            toggle.maxSeconds = maxSeconds;
            toggle.cooldown = cooldown;
            toggle.bonus = bonus;
            return toggle;
        }
    }
}
