/*
 * Holds the tuning values for the Woe skill line in one config object. The top-level fields serve
 * Woe itself. The nested MelancholySettings and QetebSettings groups serve the two later forms,
 * and EgoSettings also answers the accessor methods of NightmarePersonalityConfig.DefaultEgo.
 * Callers read everything through get(), which returns the ConfigRegistry instance or, when that
 * is null, one shared default built from the field initializers. Fields named Percent use a 0 to
 * 100 scale, while fields named Share, Factor or Reduction are fractions where 1 means the whole.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

// Tuning for Woe and its evolutions, Melancholy and Qeteb, Lord of Melancholy.
@SyncToClient
public class WoeConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // A fixed relative path with forward-slash segments; this override is the one place the
        // class's file location is set, and ZinthosConfig uses the same directory with its own
        // last segment.
        return "nightmare/ability/skill/nightmare_unique/woe";
    }

    /**
     * Never returns null, so callers need no null check.
     */
    public static WoeConfig get() {
        WoeConfig config = ConfigRegistry.getConfig(WoeConfig.class);
        // The fallback is a single shared object, so a write to it is seen by every later caller
        // that also gets the fallback.
        return config == null ? Fallback.INSTANCE : config;
    }

    /**
     * Holder class: Java initializes it, and so builds INSTANCE, only when get() first reaches it,
     * and the JVM runs that construction once even with concurrent callers.
     */
    private static final class Fallback {
        /**
         * Built with the no-argument constructor, so it holds exactly the field initializer values
         * below, including new nested settings objects.
         */
        private static final WoeConfig INSTANCE = new WoeConfig();
    }

    /**
     * The top level, MelancholySettings and QetebSettings each declare their own
     * magiculeAcquirement, and with defaults they rise 50000, 100000 and 400000.
     */
    @Comment("Magicules needed to acquire Woe.")
    public double magiculeAcquirement = 50000;

    @Comment("If true, Woe's fields also affect the user's allies and subordinates.")
    public boolean affectAllies = false;

    @Comment("Width of the Velocity Degradation field in blocks.")
    public double fieldSize = 32;

    /**
     * A separate width, not a multiplier: with defaults mastery widens the field from 32 to 48
     * blocks.
     */
    @Comment("Width of the Velocity Degradation field in blocks once Woe is mastered.")
    public double masteredFieldSize = 48;

    /**
     * Both slowFactor and burstFactor are shares of speed kept, so a smaller value is a harder
     * cut; with defaults anything above burstSpeed keeps 0.25 of its speed instead of 0.5.
     */
    @Comment("Speed kept by anything moving faster than the user inside the field.")
    public double slowFactor = 0.5;

    /**
     * Blocks per second, unlike the tick-based cooldown below; this top-level value is the only
     * burstSpeed in the class, since neither the Melancholy nor the Qeteb group declares one.
     */
    @Comment("Speed in blocks per second above which the stronger cut applies.")
    public double burstSpeed = 12.0;

    @Comment("Speed kept by anything moving faster than burstSpeed inside the field.")
    public double burstFactor = 0.25;

    @Comment("Ticks between velocity cuts on the same fast-moving creature.")
    public int burstCutCooldownTicks = 10;

    /**
     * A Percent value, so 1.0 means 1% of max MP; against restCapShare 0.5 the default store fills
     * from empty in 50 seconds (50 / 1).
     */
    @Comment("Percent of max MP added to Woe's store per second while Disruptive Rest is held.")
    public double restFillPercentPerSecond = 1.0;

    @Comment("Share of max MP Woe can store.")
    public double restCapShare = 0.5;

    /**
     * Shares the 0.5 default with restCapShare, but the two are read independently and can be set
     * apart.
     */
    @Comment("Once the user's MP falls to this share of max MP, the store is drawn out.")
    public double restReleaseShare = 0.5;

    @Comment("Width of the field in blocks where Disruptive Rest nullifies teleportation and spatial abilities.")
    public double restFieldSize = 32;

    @Comment("Width of the Disruptive Rest field in blocks once Woe is mastered.")
    public double masteredRestFieldSize = 48;

    @Comment("Seconds Disruptive Rest must be held to earn a mastery point.")
    public int restMasterySeconds = 10;

    /**
     * At 2.5% per second, a full MP pool lasts 40 seconds of Titanomachia if nothing refills it.
     */
    @Comment("Percent of max MP burned per second while Titanomachia is active.")
    public double titanUpkeepPercentPerSecond = 2.5;

    @Comment("Scale added while Titanomachia is active. Titanification adds 2.")
    public double titanScale = 2.0;

    @Comment("Attack damage added while Titanomachia is active.")
    public double titanAttack = 40;

    @Comment("Armor added while Titanomachia is active.")
    public double titanArmor = 20;

    @Comment("Step height added while Titanomachia is active.")
    public double titanStepHeight = 1.0;

    @Comment("Width in blocks of the shockwave a Titanomachia melee hit releases around its target.")
    public double shockwaveSize = 5.0;

    /**
     * A fraction of the hit: 1.0 gives bystanders the full damage, 0.5 would give them half.
     */
    @Comment("Share of the hit's damage dealt to everything else caught in the shockwave.")
    public double shockwaveShare = 1.0;

    /**
     * 0.3 removes 30% of an MP attack's damage; Melancholy and Qeteb carry their own pairs,
     * 0.4/0.7 and 0.5/0.8.
     */
    @Comment("Damage reduction against attacks that use MP while Titanomachia is active.")
    public double mpAttackReduction = 0.3;

    @Comment("Damage reduction against attacks that use MP while Titanomachia is active and Woe is mastered.")
    public double masteredMpAttackReduction = 0.6;

    /**
     * On the 0 to 100 scale, so a caster with 40 max health takes 1 spiritual damage per second at
     * the default 2.5.
     */
    @Comment("Percent of max health dealt as spiritual damage per second to anyone casting magic near a Titanomachia user.")
    public double magicBacklashPercent = 2.5;

    @Comment("Radius in blocks around a Titanomachia user where casting magic causes backlash.")
    public double magicBacklashRadius = 16.0;

    @Comment("Allow Woe to reveal itself as Melancholy once its requirements are met.")
    public boolean enableEvolution = true;

    /**
     * With the default 50-second fill, ten fills from empty need at least 500 seconds of held
     * Disruptive Rest.
     */
    @Comment("Evolution: times Disruptive Rest must fill Woe's store to the cap.")
    public int evolutionFullStores = 10;

    @Comment("Evolution: share of max health the user must fall below, with a mastered Woe in a skill slot, for Melancholy to reveal itself.")
    public double evolutionHealthShare = 0.1;

    @Comment("If true, Melancholy binds its Ego to the user.")
    public boolean grantEgo = true;

    /**
     * Each group declares its own copies of names such as fieldSize and titanAttack, so changing a
     * top-level value leaves the Melancholy and Qeteb values as they are.
     */
    public MelancholySettings melancholy = new MelancholySettings();
    public QetebSettings qeteb = new QetebSettings();

    /**
     * Holds the values that EgoSettings returns through its overridden DefaultEgo accessors.
     */
    public EgoSettings ego = new EgoSettings();

    // Qeteb, Lord of Melancholy, the evolution of Melancholy.
    public static class QetebSettings extends ManasSubConfig {
        @Comment("Magicules needed to acquire Qeteb, Lord of Melancholy directly.")
        public double magiculeAcquirement = 400000;

        @Comment("Allow Melancholy to evolve into Qeteb, Lord of Melancholy once its requirements are met.")
        public boolean enableEvolution = true;

        @Comment("Evolution: the user must be a True Demon Lord or True Hero.")
        public boolean evolutionNeedsAwakening = true;

        @Comment("Evolution: the user must first slay a foe of at least their own EP while it suffers Heavy Heart.")
        public boolean evolutionNeedsBitterKill = true;

        @Comment("Evolution: once ready, the evolution waits for the next in-game noon. Ignored while the daylight cycle is off.")
        public boolean evolutionAtNoon = true;

        /**
         * Qeteb has no slowFactor or burstFactor; minSpeedFactor below is the only speed setting
         * in this group.
         */
        @Comment("Width of the Noonday Stillness field in blocks.")
        public double fieldSize = 64;

        @Comment("Width of the Noonday Stillness field in blocks once Qeteb is mastered.")
        public double masteredFieldSize = 96;

        @Comment("Nothing in the field moves faster than the user, but creatures keep at least this share of their speed.")
        public double minSpeedFactor = 0.1;

        /**
         * Ticks, while the trigger speed it refers to, burstSpeed, is in blocks per second and
         * comes from the top level.
         */
        @Comment("Ticks a creature moving faster than burstSpeed is stopped dead for.")
        public int stopTicks = 10;

        @Comment("Percent of max MP added to the store per second while Eternal Rest is held.")
        public double restFillPercentPerSecond = 3.0;

        /**
         * A cap of 1.0 is all of max MP; at 3% per second the store fills from empty in about 33.3
         * seconds.
         */
        @Comment("Share of max MP Qeteb can store.")
        public double restCapShare = 1.0;

        @Comment("Width of the Eternal Rest field in blocks.")
        public double restFieldSize = 64;

        @Comment("Width of the Eternal Rest field in blocks once Qeteb is mastered.")
        public double masteredRestFieldSize = 96;

        @Comment("Percent of max health restored per second while Eternal Rest is held.")
        public double restRegenPercentPerSecond = 2.0;

        @Comment("Attack damage added while Titanomachia is active.")
        public double titanAttack = 100;

        @Comment("Armor added while Titanomachia is active.")
        public double titanArmor = 50;

        @Comment("Width in blocks of the Titanomachia shockwave.")
        public double shockwaveSize = 9.0;

        @Comment("Damage reduction against attacks that use MP while Titanomachia is active.")
        public double mpAttackReduction = 0.5;

        @Comment("Damage reduction against attacks that use MP while Titanomachia is active and Qeteb is mastered.")
        public double masteredMpAttackReduction = 0.8;

        @Comment("Percent of max health dealt as spiritual damage per second to anyone casting magic or MP-costing skills nearby.")
        public double backlashPercent = 5.0;

        /**
         * Twice Melancholy's cap of 10; this group declares no griefAttackPerStack of its own.
         */
        @Comment("Most Grief stacks that can be held at once.")
        public int griefMaxStacks = 20;

        @Comment("Bitter Destruction: share of the target's current MP drained into the store by the hit that spends a full Grief.")
        public double bitterDrainShare = 0.10;

        @Comment("Bitter Destruction: spiritual damage dealt by that hit, as a share of the target's max health.")
        public double bitterSpiritualShare = 0.10;

        /**
         * With restCapShare 1.0, the default 0.1 means 10% of max MP must be stored.
         */
        @Comment("The Sun Stands Still: share of max MP that must be stored before it can be used.")
        public double sunMinStoredShare = 0.1;

        @Comment("The Sun Stands Still: freeze length in seconds with a barely filled store.")
        public double sunMinSeconds = 3;

        /**
         * With defaults the freeze runs from 3 seconds at a barely filled store to 5 at a full
         * one, so a full-store freeze on an Ultimate user lasts 2.5 seconds.
         */
        @Comment("The Sun Stands Still: freeze length in seconds with a full store. Ultimate users are frozen for half as long.")
        public double sunMaxSeconds = 5;

        /**
         * Spending 20000 magicules at 0.005 each gives 100 spiritual damage.
         */
        @Comment("The Sun Stands Still: spiritual damage dealt when the freeze ends, per magicule spent.")
        public double sunDamagePerMagicule = 0.005;

        @Comment("The Sun Stands Still: cooldown in seconds.")
        public int sunCooldownSeconds = 300;

        @Comment("Melancholia: seconds between survivals of a lethal hit.")
        public int melancholiaCooldownSeconds = 600;

        @Comment("Melancholia: seconds the empowered state lasts after surviving.")
        public int melancholiaSeconds = 30;

        /**
         * As documented, this doubles the Noonday Stillness width, for example 64 to 128 blocks,
         * or 96 to 192 once mastered.
         */
        @Comment("Melancholia: field size multiplier while empowered.")
        public double melancholiaFieldMultiplier = 2.0;

        /**
         * A 40-damage melee hit adds 20 spiritual damage at 0.5.
         */
        @Comment("Melancholia: share of each melee hit dealt again as spiritual damage while empowered.")
        public double melancholiaSpiritualShare = 0.5;
    }

    // Melancholy, the evolution of Woe.
    public static class MelancholySettings extends ManasSubConfig {
        @Comment("Magicules needed to acquire Melancholy directly.")
        public double magiculeAcquirement = 100000;

        @Comment("Width of the Velocity Degradation field in blocks.")
        public double fieldSize = 48;

        @Comment("Width of the Velocity Degradation field in blocks once Melancholy is mastered.")
        public double masteredFieldSize = 64;

        /**
         * Half of Woe's 0.5, and burstFactor below halves Woe's 0.25 the same way.
         */
        @Comment("Speed kept by anything moving faster than the user inside the field.")
        public double slowFactor = 0.25;

        @Comment("Speed kept by anything moving faster than burstSpeed inside the field.")
        public double burstFactor = 0.125;

        @Comment("Percent of max MP added to the store per second while Disruptive Rest is held.")
        public double restFillPercentPerSecond = 2.0;

        /**
         * At 2% per second, a 0.75 cap fills from empty in 37.5 seconds.
         */
        @Comment("Share of max MP Melancholy can store.")
        public double restCapShare = 0.75;

        @Comment("Width of the Disruptive Rest field in blocks.")
        public double restFieldSize = 48;

        @Comment("Width of the Disruptive Rest field in blocks once Melancholy is mastered.")
        public double masteredRestFieldSize = 64;

        /**
         * At 1% per second, health refills from near zero in about 100 seconds of held Disruptive
         * Rest.
         */
        @Comment("Percent of max health restored per second while Disruptive Rest is held.")
        public double restRegenPercentPerSecond = 1.0;

        @Comment("Attack damage added while Titanomachia is active.")
        public double titanAttack = 60;

        @Comment("Armor added while Titanomachia is active.")
        public double titanArmor = 30;

        @Comment("Width in blocks of the Titanomachia shockwave.")
        public double shockwaveSize = 7.0;

        @Comment("Damage reduction against attacks that use MP while Titanomachia is active.")
        public double mpAttackReduction = 0.4;

        @Comment("Damage reduction against attacks that use MP while Titanomachia is active and Melancholy is mastered.")
        public double masteredMpAttackReduction = 0.7;

        /**
         * At the 10-stack cap this adds 40 attack on top of titanAttack's 60.
         */
        @Comment("Attack damage gained per Grief stack. A stack is gained each time the user is hurt during Titanomachia.")
        public double griefAttackPerStack = 4.0;

        @Comment("Most Grief stacks that can be held at once.")
        public int griefMaxStacks = 10;

        @Comment("Magicules spent to lay Heavy Heart on a target.")
        public double heavyHeartCost = 2000;

        @Comment("Reach of Heavy Heart in blocks.")
        public double heavyHeartRange = 24.0;

        @Comment("Seconds Heavy Heart lasts.")
        public int heavyHeartSeconds = 10;

        @Comment("Seconds Heavy Heart lasts once Melancholy is mastered.")
        public int masteredHeavyHeartSeconds = 15;

        @Comment("Seconds between Heavy Heart switching the target's toggled skills off. Ultimate skills are never affected.")
        public int heavyHeartToggleIntervalSeconds = 3;

        @Comment("Once mastered, seconds at the start of Heavy Heart during which the target cannot activate Unique skills.")
        public int heavyHeartUniqueLockSeconds = 5;

        /**
         * The 30-second cooldown is longer than either duration, 10 or 15 seconds, so Heavy Heart
         * cannot be kept up without a gap.
         */
        @Comment("Cooldown of Heavy Heart in seconds.")
        public int heavyHeartCooldownSeconds = 30;
    }

    /**
     * Keeps each DefaultEgo value in a public field and answers the matching accessor from it, so
     * callers of the accessors read whatever these fields hold.
     */
    public static class EgoSettings extends NightmarePersonalityConfig.DefaultEgo {
        @Comment("Can the Ego of Melancholy be bound")
        public boolean enablePersonality = true;
        @Comment("Can this Ego possess the user")
        public boolean enablePossession = false;
        @Comment("Can this Ego act on its own")
        public boolean enableIndependence = false;

        /**
         * Defaults rise 50, 125, 225, 500 from first to final, declared here in reverse order.
         */
        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500;
        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225;
        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125;
        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50;

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500;
        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500;

        /**
         * Whole-number rates, so only whole multiples can be set, with 1 as the normal rate.
         */
        @Comment("The rate animosity is gained compared to normal")
        public int animosityGain = 1;
        @Comment("The rate admiration is gained compared to normal")
        public int admirationGain = 1;

        @Comment("Unused: the Ego of Melancholy is always bound once it awakens")
        public float egoChance = 1f;

        @Override
        public boolean enablePersonality() { return this.enablePersonality; }

        @Override
        public boolean enablePossession() { return this.enablePossession; }

        /**
         * The accessor name drops the enable prefix, yet it returns enableIndependence.
         */
        @Override
        public boolean Independence() { return this.enableIndependence; }

        @Override
        public int finalThreshold() { return this.finalThreshold; }

        @Override
        public int secondThreshold() { return this.secondThreshold; }

        @Override
        public int thirdThreshold() { return this.thirdThreshold; }

        @Override
        public int firstThreshold() { return this.firstThreshold; }

        @Override
        public int maxAnimosity() { return this.maxAnimosity; }

        @Override
        public int maxAdmiration() { return this.maxAdmiration; }

        @Override
        public int admirationGain() { return this.admirationGain; }

        @Override
        public int animosityGain() { return this.animosityGain; }

        @Override
        public float egoChance() { return this.egoChance; }
    }
}
