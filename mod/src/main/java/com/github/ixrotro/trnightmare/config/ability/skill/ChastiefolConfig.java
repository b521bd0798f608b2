/*
 * Holds the tunable numbers for the Chastiefol skill and all of its forms in one config object.
 * The registry owns the object, get() reaches it, and getFileName() names it by a relative path.
 * Every setting is a public field whose initializer is its default, and the @Comment beside it
 * describes the setting to whoever edits the file. After the base class reads the stored values,
 * load() checks balanceRevision. The first time a file below revision 1 is read, it overwrites
 * nine damage, duration and barrier values with the current defaults and saves, so old files take
 * the rebalance once.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class ChastiefolConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The path has no extension and shares the nightmare/ability/skill/nightmare_unique prefix
        // with the Chromas and Concerto configs; changing it points this config at a different
        // file name.
        return "nightmare/ability/skill/nightmare_unique/chastiefol";
    }

    public static ChastiefolConfig get() {
        // Returns the registry's result unchanged; unlike get() in ChromasConfig and
        // ConcertoConfig, no default instance is substituted when it is null.
        return ConfigRegistry.getConfig(ChastiefolConfig.class);
    }

    /**
     * Any value below 1, this default included, makes load() run its upgrade; the upgrade stores
     * 1, so it runs once for each file.
     */
    @Comment("Balance revision this file was last brought up to. Lower values are upgraded to the current balance once on load.")
    public int balanceRevision = 0;

    // ---- Acquirement ----
    @Comment("Magicules spent to obtain Chastiefol once Disaster is mastered.")
    public double epAcquirement = 100_000;

    // ---- Shared wielder rules ----
    @Comment("Only Fairies can acquire Chastiefol and awaken its forms. When false, anyone wields every form.")
    public boolean fairiesOnly = true;
    /**
     * Going by the text below, a Fairy one rank above Lesser Fairy works at 1 + 0.25 = 1.25 times
     * power with this default.
     */
    @Comment("Extra power per Fairy rank above Lesser Fairy (damage and healing scale by 1 + this per rank).")
    public double rankPower = 0.25;
    @Comment("Power multiplier once Chastiefol is mastered.")
    public double masteredPower = 1.25;

    // ---- Pillow ----
    @Comment("Pillow: magicule cost.")
    public double pillowCost = 100;
    /**
     * At 20 ticks per second, the 20-tick default shows as 1 second, while a value such as 30
     * ticks (1.5 seconds) would show as 2; every cooldown in this file is given in ticks and shown
     * the same way.
     */
    @Comment("Pillow: cooldown in ticks (shown in seconds, rounded up).")
    public int pillowCooldown = 20;
    /**
     * Zero is a sentinel for "until recalled", not a zero-tick lifetime; any positive value is a
     * tick count.
     */
    @Comment("Pillow: ticks it stays out. 0 keeps it until recalled.")
    public int pillowDuration = 0;
    /**
     * 0.55 blocks per tick is 11 blocks per second.
     */
    @Comment("Pillow: flying speed while ridden, in blocks per tick.")
    public double pillowSpeed = 0.55;
    /**
     * Both guard values are shares from 0 to 1: with 0.60, a 10-damage hit from the front lets 4
     * through.
     */
    @Comment("Pillow: share of damage from the front it soaks up while shielding you (0..1).")
    public double pillowGuardReduction = 0.60;
    /**
     * With 0.20, a fifth of the normal knockback still reaches the rider.
     */
    @Comment("Pillow: knockback you still take while it shields you (0..1).")
    public double pillowGuardKnockback = 0.20;

    // ---- Form One: Chastiefol ----
    @Comment("Form One, Chastiefol: magicule cost.")
    public double spearCost = 1500;
    @Comment("Form One, Chastiefol: cooldown in ticks (shown in seconds, rounded up).")
    public int spearCooldown = 40;
    @Comment("Form One, Chastiefol: damage per pierce.")
    public double spearDamage = 180;
    /**
     * At 1.8 blocks per tick, the 50 ticks of spearFlight carry it about 1.8 × 50 = 90 blocks in a
     * straight line before it turns home.
     */
    @Comment("Form One, Chastiefol: flight speed in blocks per tick.")
    public double spearSpeed = 1.8;
    @Comment("Form One, Chastiefol: how hard it turns toward its target each tick (0..1).")
    public double spearHoming = 0.22;
    @Comment("Form One, Chastiefol: ticks it may fly before it turns home.")
    public int spearFlight = 50;

    // ---- Bumblebee ----
    @Comment("Bumblebee: magicule cost.")
    public double beeCost = 1200;
    @Comment("Bumblebee: cooldown in ticks (shown in seconds, rounded up).")
    public int beeCooldown = 200;
    /**
     * If every strike lands, one Bumblebee deals 8 × 120 = 960 damage with these defaults.
     */
    @Comment("Bumblebee: times Chastiefol strikes through its target before it returns.")
    public int beeStrikes = 8;
    @Comment("Bumblebee: damage per strike.")
    public double beeDamage = 120;
    @Comment("Bumblebee: flight speed in blocks per tick.")
    public double beeSpeed = 2.6;
    @Comment("Bumblebee: how far past its target it swings out before turning for the next strike.")
    public double beeRadius = 5;

    // ---- Form Two: Guardian ----
    @Comment("Form Two, Guardian: magicule cost.")
    public double guardianCost = 4000;
    @Comment("Form Two, Guardian: cooldown in ticks (shown in seconds, rounded up).")
    public int guardianCooldown = 600;
    @Comment("Form Two, Guardian: ticks it stands guard.")
    public int guardianDuration = 600;
    /**
     * The mastered health below is its own absolute figure rather than a multiplier of this one.
     */
    @Comment("Form Two, Guardian: health. Blows it parries for you and hits it takes itself both wear it down.")
    public double guardianHealth = 100;
    @Comment("Form Two, Guardian: health once Chastiefol is mastered.")
    public double guardianHealthMastered = 500;
    /**
     * A full hold of 100 ticks is 5 seconds, so at 8 squeeze damage per second it deals about 40
     * damage.
     */
    @Comment("Form Two, Guardian: ticks it holds whatever you sneak-punch.")
    public int guardianHoldTicks = 100;
    @Comment("Form Two, Guardian: squeeze damage per second while holding.")
    public double guardianHoldDamage = 8;
    @Comment("Form Two, Guardian: how far from the Guardian a sneak-punched target can be grabbed.")
    public double guardianGrabRange = 12;
    @Comment("Form Two, Guardian: widest target it can grab, in blocks.")
    public double guardianGrabMaxSize = 3;
    @Comment("Form Two, Guardian: damage per punch.")
    public double guardianDamage = 80;
    @Comment("Form Two, Guardian: reach of its punches in blocks.")
    public double guardianReach = 5.0;
    /**
     * A punch every 14 ticks is about 1.43 punches per second, roughly 114 damage per second at 80
     * per punch.
     */
    @Comment("Form Two, Guardian: ticks between punches.")
    public int guardianPunchInterval = 14;
    @Comment("Form Two, Guardian: height in blocks.")
    public double guardianHeight = 4.5;
    @Comment("Form Two, Guardian: blocks in front of its owner it stands.")
    public double guardianDistance = 1.8;
    @Comment("Form Two, Guardian: blocks to its owner's right it stands, so it doesn't block your view. Negative stands it to the left.")
    public double guardianSide = 2.8;
    /**
     * A 10-damage cold hit costs the Guardian 20 health at 2.0, while a 10-damage blunt blow costs
     * it 4 at the 0.4 below.
     */
    @Comment("Form Two, Guardian: cold damage wears it down this many times faster, and it cannot parry cold.")
    public double guardianColdMultiplier = 2.0;
    @Comment("Form Two, Guardian: blunt blows wear it down at this fraction of their damage.")
    public double guardianBluntMultiplier = 0.4;

    // ---- Form Three: Fossilization ----
    @Comment("Form Three, Fossilization: magicule cost.")
    public double fossilCost = 3000;
    @Comment("Form Three, Fossilization: cooldown in ticks (shown in seconds, rounded up).")
    public int fossilCooldown = 300;
    @Comment("Form Three, Fossilization: damage when it pierces.")
    public double fossilDamage = 190;
    /**
     * Petrification is counted in seconds but lodging in ticks: 10 seconds is 200 ticks, and the
     * 30-tick lodge is 1.5 seconds.
     */
    @Comment("Form Three, Fossilization: seconds of petrification.")
    public int fossilSeconds = 10;
    @Comment("Form Three, Fossilization: ticks it stays lodged in its victim.")
    public int fossilLodgeTicks = 30;

    // ---- Form Four: Sunflower ----
    @Comment("Form Four, Sunflower: magicule cost.")
    public double sunflowerCost = 8000;
    @Comment("Form Four, Sunflower: cooldown in ticks (shown in seconds, rounded up).")
    public int sunflowerCooldown = 900;
    /**
     * At one shot every 10 ticks, a 200-tick bloom fires 20 shots, up to 20 × 250 = 5000 damage.
     */
    @Comment("Form Four, Sunflower: ticks it fires once in bloom.")
    public int sunflowerDuration = 200;
    @Comment("Form Four, Sunflower: ticks between shots.")
    public int sunflowerInterval = 10;
    @Comment("Form Four, Sunflower: damage per shot.")
    public double sunflowerDamage = 250;
    @Comment("Form Four, Sunflower: blast radius of each shot.")
    public double sunflowerRadius = 2.5;
    @Comment("Form Four, Sunflower: height of the shoot in blocks.")
    public double sunflowerHeight = 12.0;
    @Comment("Form Four, Sunflower: range it fires at.")
    public double sunflowerRange = 40.0;
    @Comment("Form Four, Sunflower: whether its shots break blocks (also needs mobGriefing).")
    public boolean sunflowerBreaksBlocks = false;

    // ---- Form Five: Increase ----
    @Comment("Form Five, Increase: magicule cost.")
    public double increaseCost = 5000;
    @Comment("Form Five, Increase: cooldown in ticks (shown in seconds, rounded up).")
    public int increaseCooldown = 400;
    @Comment("Form Five, Increase: ticks the blades stay under your command.")
    public int increaseDuration = 300;
    @Comment("Form Five, Increase: blades in the army.")
    public int increaseCount = 36;
    @Comment("Form Five, Increase: damage per pass of the swarm.")
    public double increaseDamage = 100;
    @Comment("Form Five, Increase: radius of the swarm.")
    public double increaseRadius = 2.6;
    @Comment("Form Five, Increase: swarm speed in blocks per tick.")
    public double increaseSpeed = 1.5;
    @Comment("Form Five, Increase: farthest you can send the swarm. Hold the skill key and scroll to set how far out it fights.")
    public double increaseRange = 32.0;
    @Comment("Form Five, Increase: nearest you can scroll the swarm in.")
    public double increaseMinRange = 3.0;
    /**
     * The defaults keep increaseMinRange ≤ increaseDefaultRange ≤ increaseRange (3, 12 and 32), so
     * the starting distance lies inside the scroll bounds.
     */
    @Comment("Form Five, Increase: fighting distance the swarm starts at before you scroll it.")
    public double increaseDefaultRange = 12.0;

    // ---- Fight Fire with Fire ----
    @Comment("Fight Fire with Fire: magicule cost. Requires Chastiefol to be mastered.")
    public double fightFireCost = 12_000;
    @Comment("Fight Fire with Fire: cooldown in ticks (shown in seconds, rounded up).")
    public int fightFireCooldown = 600;
    @Comment("Fight Fire with Fire: damage each spearhead deals to whatever it slams into. Around 60% of the barrage is aimed at the target.")
    public double fightFireSpearDamage = 120;
    @Comment("Fight Fire with Fire: radius the rest of the barrage rains across around the target.")
    public double fightFireRadius = 5;
    @Comment("Fight Fire with Fire: whether the spearheads break the blocks they land on (also needs mobGriefing).")
    public boolean fightFireBreaksBlocks = false;

    // ---- Form Seven: Luminosity ----
    @Comment("Form Seven, Luminosity: magicule cost.")
    public double luminosityCost = 300;
    @Comment("Form Seven, Luminosity: cooldown in ticks (shown in seconds, rounded up).")
    public int luminosityCooldown = 40;
    /**
     * As with pillowDuration, 0 means it shines until recalled rather than for zero ticks.
     */
    @Comment("Form Seven, Luminosity: ticks it shines. 0 keeps it until recalled.")
    public int luminosityDuration = 0;
    @Comment("Form Seven, Luminosity: radius in which it reveals hostile and invisible creatures.")
    public double luminosityRadius = 16.0;

    // ---- Form Eight: Pollen Garden ----
    @Comment("Form Eight, Pollen Garden: magicule cost.")
    public double pollenCost = 10_000;
    @Comment("Form Eight, Pollen Garden: cooldown in ticks (shown in seconds, rounded up).")
    public int pollenCooldown = 1200;
    @Comment("Form Eight, Pollen Garden: ticks the barrier stands.")
    public int pollenDuration = 400;
    @Comment("Form Eight, Pollen Garden: radius of the barrier.")
    public double pollenRadius = 7;
    /**
     * Stopping only projectiles, 5000 durability at 8 per projectile lasts 625 projectiles.
     */
    @Comment("Form Eight, Pollen Garden: damage the barrier absorbs before it breaks.")
    public double pollenDurability = 5000;
    /**
     * With 0.75, a 20-damage hit from outside reaches those within as 5.
     */
    @Comment("Form Eight, Pollen Garden: share of damage from outside it takes for those within (0..1).")
    public double pollenReduction = 0.75;
    @Comment("Form Eight, Pollen Garden: Regeneration level granted inside (1 = Regeneration I).")
    public int pollenRegenLevel = 5;
    @Comment("Form Eight, Pollen Garden: barrier durability spent stopping a projectile.")
    public double pollenProjectileCost = 8.0;

    /**
     * Brings stored values below balance revision 1 up to the current
     * balance once, then saves the file.
     */
    @Override
    public void load() {
        // Must run first, because it reads the stored values, balanceRevision among them. Checked
        // before it, the revision would always be the default 0, and the stored file would then
        // overwrite whatever the upgrade wrote.
        super.load();
        // A file at revision 1 or higher skips this block, so later edits stay as made. For
        // example, a revision-0 file with spearDamage 90 loads as 180, but once saved at revision
        // 1, setting it back to 90 holds.
        if (this.balanceRevision < 1) {
            // These literals equal the field initializers above; changing a default there but not
            // here would upgrade old files to a different number than new files start with. Only
            // these nine fields are reset; costs, cooldowns and all other stored values stay as
            // the file has them.
            this.spearDamage = 180.0;
            this.beeDamage = 120.0;
            this.fossilDamage = 190.0;
            this.fossilSeconds = 10;
            this.sunflowerDamage = 250.0;
            this.increaseDamage = 100.0;
            this.fightFireSpearDamage = 120.0;
            this.pollenDurability = 5000.0;
            this.pollenRegenLevel = 5;

            // Set before save() so the written file records revision 1; left at its old value, the
            // upgrade would repeat on every load.
            this.balanceRevision = 1;
            this.save();
        }
    }
}
