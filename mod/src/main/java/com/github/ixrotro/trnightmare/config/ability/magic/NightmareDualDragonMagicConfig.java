/*
 * Holds the tuning for Dual Dragon magic as one stored config with nested ManasSubConfig sections.
 * General holds the mastery multiplier and the hostility memory. LightningFlame, IronShadow and
 * FlashFang each tune one mode or attack, and a single HybridTuning section covers all eight
 * hybrid modes. get() returns the registered instance, or a default built on first need, so
 * callers always get an object with at least the defaults written here. Units differ from field to
 * field: most durations are seconds and some are ticks, as each @Comment states. Nothing here
 * checks that shares stay between 0 and 1.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Holds the tuning for Dual Dragon magic: general rules, three dragon modes and the shared hybrid
 * mode settings.
 */
public class NightmareDualDragonMagicConfig extends SplitSkillConfig {
    @Override
    public String getFileName() {
        // The path shares the nightmare/ability/magic prefix with the other magic configs.
        return "nightmare/ability/magic/dual_dragon";
    }

    public static NightmareDualDragonMagicConfig get() {
        NightmareDualDragonMagicConfig config =
                ConfigRegistry.getConfig(NightmareDualDragonMagicConfig.class);
        // This falls back to a default instance, so callers never get null even before the
        // registry holds this config.
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * The holder class is only initialised on first use. The default instance is therefore built
     * only when the registry lookup returns null, and it is built once.
     */
    private static final class Fallback {
        private static final NightmareDualDragonMagicConfig INSTANCE = new NightmareDualDragonMagicConfig();
    }

    /**
     * The fields share their names with their nested types. In type positions such as the
     * declaration and the constructor call, the name still means the class.
     */
    public General General = new General();
    public LightningFlame LightningFlame = new LightningFlame();
    public IronShadow IronShadow = new IronShadow();
    public FlashFang FlashFang = new FlashFang();
    /**
     * One HybridTuning section serves every hybrid mode listed in its magiculeCost comment. They
     * do not get separate costs or durations.
     */
    public HybridTuning Hybrids = new HybridTuning();

    public static class HybridTuning extends ManasSubConfig {
        /**
         * This one cost, and the durations and cooldown below, apply to all eight listed hybrids
         * alike.
         */
        @Comment("Magicule cost to enter any of the newer hybrid modes (Ash, Ironwood, Nature Ruin, Bloom, Abyss, Meteor Iron, Solar Flare, Miasma).")
        public double magiculeCost = 40000.0;
        @Comment("Seconds a hybrid mode lasts when cast.")
        public int durationSeconds = 30;
        /**
         * An eaten hybrid lasts 20 seconds against 30 when cast. Because the cooldown starts only
         * when the mode ends, a cast hybrid ties the caster up for 30 + 120 = 150 seconds.
         */
        @Comment("Seconds a hybrid mode lasts when entered by eating the partner element (crouch while it hits you).")
        public int eatenDurationSeconds = 20;
        @Comment("Cooldown in seconds. It starts when the mode ends.")
        public int cooldown = 120;
        /**
         * At 1.15, a 200-damage spell deals 230 while the mode lasts.
         */
        @Comment("Damage multiplier for spells of either school while the mode is active.")
        public float damageMultiplier = 1.15f;
        @Comment("Seconds of each mode's affliction on every hit.")
        public float effectSeconds = 3.0f;

        @Comment("Combined Roar: total damage to every enemy in the cone.")
        public float roarDamage = 900f;
        @Comment("Combined Roar: the length of the cone in blocks.")
        public double roarLength = 16.0;
        /**
         * This is a half angle, so 26 degrees opens a cone 52 degrees wide.
         */
        @Comment("Combined Roar: the half angle of the cone in degrees.")
        public double roarConeDegrees = 26.0;
        /**
         * Within a cast 30-second mode, a 10-second roar cooldown allows about three roars.
         */
        @Comment("Combined Roar: seconds before it can be used again while the mode lasts.")
        public int roarCooldownSeconds = 10;

        /**
         * At 0.3, a 100-damage hit lands as 70 while in Ironwood.
         */
        @Comment("Ironwood: share of incoming damage removed.")
        public double ironwoodReduction = 0.3;
        @Comment("Ironwood: share of movement speed lost.")
        public double ironwoodSlow = 0.1;

        @Comment("Nature Ruin: share of each hit returned to the caster as health.")
        public double ruinDrainShare = 0.05;
        /**
         * An enemy that stays in the aura for the full 30-second mode takes up to 30 × 20 = 600.
         */
        @Comment("Nature Ruin: damage each second to every enemy in the aura.")
        public float decayDamage = 20f;
        /**
         * The three auras share this one radius, so changing it resizes all of them together.
         */
        @Comment("Radius of the Nature Ruin, Miasma and Bloom auras, in blocks.")
        public double auraRadius = 5.0;

        /**
         * At 0.06, a 500-damage hit heals 30 to the caster and to each nearby ally.
         */
        @Comment("Bloom: share of each hit healed to the caster and nearby allies.")
        public double bloomHitHealShare = 0.06;
        /**
         * At 0.01, a caster with 20 max health heals 0.2 each second.
         */
        @Comment("Bloom: share of max health healed to the caster and nearby allies each second.")
        public double bloomAuraHealShare = 0.01;
        @Comment("Bloom: share of max health the Combined Roar heals each ally it washes over.")
        public double bloomRoarHealShare = 0.15;

        @Comment("Abyss: radius in blocks of the constant drag toward the caster.")
        public double abyssRadius = 8.0;
        /**
         * The drag is applied every tick, which is 20 times a second, so even small values add up
         * quickly.
         */
        @Comment("Abyss: how hard enemies are dragged each tick.")
        public double abyssPull = 0.05;

        /**
         * At 0.25, about one hit in four calls down a 140-damage meteor.
         */
        @Comment("Meteor Iron: chance for a hit to call down an iron meteor on the target.")
        public float meteorChance = 0.25f;
        @Comment("Meteor Iron: damage of each meteor.")
        public float meteorDamage = 140f;
        @Comment("Meteor Iron: radius of each meteor in blocks.")
        public double meteorRadius = 3.0;

        /**
         * At 0.3, a 200-damage hit on a fire-immune target deals 60 more as light.
         */
        @Comment("Solar Flare: share of a hit dealt again as light to targets immune to fire.")
        public double solarImmuneShare = 0.3;
    }

    public static class General extends ManasSubConfig {
        /**
         * At 1.5, a mastered spell's 1,000 base damage becomes 1,500.
         */
        @Comment("Damage multiplier for every Dual Dragon spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5f;

        /**
         * 200 ticks is ten seconds of counting as hostile after a shared hit.
         */
        @Comment("Ticks a player who just shared a hit with another player counts as hostile to them, which blocks eating their spells and Unison Raids.")
        public int hostileMemoryTicks = 200;
    }

    public static class LightningFlame extends ManasSubConfig {
        @Comment("Magicule cost to enter Lightning Flame Dragon Mode.")
        public double magiculeCost = 40000.0;
        @Comment("Seconds the mode lasts when cast.")
        public int durationSeconds = 30;
        @Comment("Seconds the mode lasts when entered by eating lightning.")
        public int eatenDurationSeconds = 20;
        @Comment("Cooldown in seconds. It starts when the mode ends.")
        public int cooldown = 120;
        /**
         * At 1.15, a 400-damage fire or lightning spell deals 460 while the mode is active.
         */
        @Comment("Damage multiplier for Fire and Lightning Dragon Slayer spells while the mode is active.")
        public float damageMultiplier = 1.15f;

        /**
         * At 0.35, a 200-damage Fire Dragon hit sends 70 lightning damage on through the arc.
         */
        @Comment("Share of each Fire Dragon hit that arcs on as lightning damage while the mode is active.")
        public float arcShare = 0.35f;
        @Comment("How far the lightning arc can jump, in blocks.")
        public double arcRange = 6.0;
        /**
         * When this is false and no other enemy is within arcRange, the arc has no target to
         * strike.
         */
        @Comment("When no other enemy is in range, the arc strikes the same target again.")
        public boolean arcFallbackToTarget = true;
        @Comment("Seconds every target struck by a Lightning Dragon spell burns while the mode is active.")
        public float igniteSeconds = 4.0f;

        @Comment("Lightning Flame Dragon's Roar: the reach of the beam in blocks.")
        public double roarRange = 30.0;
        @Comment("Lightning Flame Dragon's Roar: the radius of the beam in blocks.")
        public double roarRadius = 2.0;
        /**
         * The 1,100 is split evenly, so each enemy takes 550 fire damage and then 550 lightning
         * damage.
         */
        @Comment("Lightning Flame Dragon's Roar: total damage per enemy, dealt as a fire hit and then a lightning hit of equal size.")
        public float roarDamage = 1100f;
        /**
         * 4 ticks is a fifth of a second between the two halves of the roar.
         */
        @Comment("Lightning Flame Dragon's Roar: ticks between the fire hit and the lightning hit.")
        public int roarSecondHitDelay = 4;
        @Comment("Lightning Flame Dragon's Roar: seconds every enemy struck burns.")
        public float roarBurnSeconds = 6f;
        @Comment("Lightning Flame Dragon's Roar: the push along the beam. Entities tagged no_forced_move are never moved, bosses are pushed less.")
        public double roarKnockback = 1.2;
    }

    public static class IronShadow extends ManasSubConfig {
        @Comment("Magicule cost to enter Iron Shadow Dragon Mode.")
        public double magiculeCost = 40000.0;
        @Comment("Seconds the mode lasts when cast.")
        public int durationSeconds = 30;
        @Comment("Seconds the mode lasts when entered by eating a shadow.")
        public int eatenDurationSeconds = 20;
        @Comment("Cooldown in seconds. It starts when the mode ends.")
        public int cooldown = 120;
        /**
         * At 0.25, a 100-damage hit lands as 75 while the mode is active.
         */
        @Comment("Share of incoming damage removed while the mode is active.")
        public float damageReduction = 0.25f;
        @Comment("Extra reach in blocks for Iron Dragon's Club, Iron Dragon's Sword and Iron God Sword while the mode is active.")
        public double extraReach = 3.0;

        /**
         * At 0.25, about one melee hit in four raises a 60-damage spike, which breaks out 4 ticks
         * later.
         */
        @Comment("Chance for a melee hit to raise a shadow iron spike under the target.")
        public float spikeChance = 0.25f;
        @Comment("Total damage of a shadow iron spike.")
        public float spikeDamage = 60f;
        @Comment("Ticks between the melee hit and the spike breaking out of the ground.")
        public int spikeDelayTicks = 4;

        @Comment("Distance of the sneak and jump shadow dash in blocks.")
        public double dashDistance = 6.0;
        /**
         * 60 ticks is three seconds between dashes.
         */
        @Comment("Cooldown of the shadow dash in ticks.")
        public int dashCooldownTicks = 60;

        @Comment("Iron Shadow Dragon's Roar: the length of the cone in blocks.")
        public double roarLength = 16.0;
        /**
         * This is a half angle, so 22 degrees opens a cone 44 degrees wide.
         */
        @Comment("Iron Shadow Dragon's Roar: the half angle of the cone in degrees.")
        public double roarConeAngle = 22.0;
        @Comment("Iron Shadow Dragon's Roar: ticks the cone lasts. Each enemy is struck once.")
        public int roarDurationTicks = 20;
        /**
         * The 1,000 is split evenly, so each enemy takes 500 iron damage and 500 shadow damage,
         * once each during the 20-tick cone.
         */
        @Comment("Iron Shadow Dragon's Roar: total damage per enemy, dealt as an iron hit and a shadow hit of equal size.")
        public float roarDamage = 1000f;
        @Comment("Iron Shadow Dragon's Roar: the push along the cone. Entities tagged no_forced_move are never moved, bosses are pushed less.")
        public double roarKnockback = 0.8;
    }

    public static class FlashFang extends ManasSubConfig {
        /**
         * Two seconds is 40 ticks for the second roar to reach the same target.
         */
        @Comment("Seconds within which a White Dragon's Roar and a Shadow Dragon's Roar must strike the same target to start a Unison Raid.")
        public float unisonWindowSeconds = 2.0f;
        @Comment("Cooldown in seconds shared by a pair of players after their Unison Raid.")
        public int unisonCooldown = 90;
        @Comment("Ticks the converging beams take before the target is struck.")
        public int beamTicks = 12;
        /**
         * The 1,500 splits into 750 holy light and 750 darkness.
         */
        @Comment("Total damage of the beams on the target, half holy light and half darkness.")
        public float beamDamage = 1500f;
        @Comment("Radius of the blast at the target in blocks.")
        public double blastRadius = 6.0;
        /**
         * The 400 splits into 200 holy light and 200 darkness, dealt within the 6-block radius.
         */
        @Comment("Total damage of the blast, half holy light and half darkness.")
        public float blastDamage = 400f;
        @Comment("The push of the blast. Entities tagged no_forced_move are never moved, bosses are pushed less.")
        public double blastKnockback = 1.0;

        @Comment("Solo cast: magicule cost.")
        public double magiculeCost = 60000.0;
        @Comment("Solo cast: chant time in ticks.")
        public int castTicks = 40;
        @Comment("Solo cast: cooldown in seconds.")
        public int cooldown = 120;
        /**
         * The solo beam's reach is set here, apart from the two-player beams, which converge on
         * the roared target.
         */
        @Comment("Solo cast: reach of the beam in blocks.")
        public double soloRange = 28.0;
        /**
         * At 0.7, the 1,500 beam damage comes to 1,050 for a solo cast.
         */
        @Comment("Solo cast: share of the two player damage.")
        public float soloDamageShare = 0.7f;
    }
}
