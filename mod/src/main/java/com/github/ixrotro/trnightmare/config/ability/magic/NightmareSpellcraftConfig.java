/*
 * Holds the Spellcraft tunables as public fields with defaults, each described by a Comment
 * annotation, and gives a file name for each key through fileFor. The class extends
 * SplitSkillConfig, from which fileFor's byPrefix call is inherited, and the static get looks the
 * live instance up in ConfigRegistry. The section headings below only group fields for reading:
 * the strings in fileFor are leading words of field names, not those headings.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Every field below is public and non-final, so any code holding the instance from get reads, and
 * can change, the same shared values.
 */
@SyncToClient
public class NightmareSpellcraftConfig extends SplitSkillConfig {

    @Override
    protected String fileFor(String key) {
        // Passes the key and a fixed string list to the inherited byPrefix. After the leading
        // spell_limits, the list alternates a word and one of overcast, worthiness or progression.
        // Each word begins at least one field below (allow → allowOvercast, grand →
        // grandMagicules, casts → castsToMaster, spells → spellsToUnlock), so a renamed or added
        // field may match a different entry. spellCooldownAdded does not begin with spells, since
        // its sixth letter is C.
        return byPrefix(key,
                "spell_limits", "overcast", "overcast",
                "allow", "overcast",
                "grand", "worthiness", "calamity", "worthiness",
                "starting", "progression", "mastery", "progression",
                "mastered", "progression", "discovery", "progression",
                "affinity", "progression", "awaken", "progression",
                "path", "progression", "unbind", "progression",
                "casts", "progression", "spells", "progression"
        );
    }

    @Override
    public String getFileName() {
        // Sits beside the Steel Magic config's steel under the same nightmare/ability/magic path.
        return "nightmare/ability/magic/spellcraft";
    }

    /**
     * This returns null when the registry holds no instance. Unlike the Steel Magic config, there
     * is no default fallback here.
     */
    public static NightmareSpellcraftConfig get() {
        // Hands the class object straight to ConfigRegistry.getConfig and returns its result
        // unchanged, so a chained read such as get().spellsToUnlock needs a guard first.
        return ConfigRegistry.getConfig(NightmareSpellcraftConfig.class);
    }


    /**
     * A whole-number count, and its leading word spells is one of the prefixes listed in fileFor.
     */
    @Comment("Magic spells a player must master to awaken the Spellcraft skill.")
    public int spellsToUnlock = 25;

    // ── Currencies ──────────────────────────────────────────────────────────────

    @Comment("Magicules of a Star spell's price paid with one Stardust. Star spells cost Stardust instead of magicules, except Star Devil Slayer spells.")
    public double magiculesPerStardust = 1000.0;

    // ── School effects ──────────────────────────────────────────────────────────

    @Comment("Seconds a Time spell slows what it hits.")
    public double timeSlowSeconds = 2;
    /**
     * With the defaults, three hits that each land no more than 60 ticks (3 seconds at 20 ticks
     * per second) after the previous one lock the target.
     */
    @Comment("Time spell hits on one target, each within the window below, that lock it in Time Stop.")
    public int timeFreezeHits = 3;
    @Comment("Ticks between Time spell hits that still count toward the freeze.")
    public int timeStackWindowTicks = 60;
    /**
     * 20 ticks is one second, while timeSlowSeconds above is measured in seconds and stored as a
     * double.
     */
    @Comment("Ticks a target stays in Time Stop once frozen. Bosses are slowed but never frozen.")
    public int timeFreezeTicks = 20;
    /**
     * Worked example: a barrier that blocks 80 damage at 0.25 rewinds 20 as healing.
     */
    @Comment("Share of the damage a Time barrier blocks that rewinds onto its caster as healing. 0.25 is 25%.")
    public double timeRewindShare = 0.25;
    /**
     * At 0.25, a spell with 100 power hits its prey at 125.
     */
    @Comment("Extra power when a slayer school spell hits its prey: dragons, divine beings or demons. 0.25 is +25%.")
    public double slayerPreyBonus = 0.25;
    @Comment("Extra power for slayer school spells of your element while Dragon Force, Divine Aura or Devil Slayer Mode is on. 0.2 is +20%.")
    public double slayerModeBonus = 0.20;

    // ── Lost pages ─────────────────────────────────────────────────────────────

    @Comment("Chance a wizard tower chest rolls a Lost Page, 0 to 1.")
    public double pageTowerChance = 0.20;
    /**
     * Both page chances are plain probabilities, and this class does not clamp values outside 0 to
     * 1.
     */
    @Comment("Chance a boss drops a Lost Page when a player kills it, 0 to 1.")
    public double pageBossChance = 0.25;
    @Comment("Spell Points a Lost Page gives once every page has been read.")
    public int spentPagePoints = 2;

    // ── Signature Spell ─────────────────────────────────────────────────────────

    @Comment("Extra power on a player's Signature Spell. 0.1 is +10%.")
    public double signaturePower = 0.10;
    /**
     * With both Signature values at 0.1, a spell costing 1000 magicules costs 900 and hits 10%
     * harder.
     */
    @Comment("Cost reduction on a player's Signature Spell. 0.1 is -10%.")
    public double signatureCost = 0.10;
    @Comment("Whether casting a Signature Spell shows its name on screen for nearby players.")
    public boolean signatureTitle = true;


    // ── Sustained casts ─────────────────────────────────────────────────────────

    @Comment("Share of a sustained spell's cost drained each second. 0.04 is 4%.")
    public double sustainUpkeep = 0.04;

    // ── Spell limits ────────────────────────────────────────────────────────────

    @Comment("Seconds added to the cooldown of every Spellcraft spell.")
    public double spellCooldownAdded = 5;
    /**
     * With both defaults at 5, a spell whose own cooldown is 12 seconds ends at 17, and one with
     * no cooldown ends at 5 either way.
     */
    @Comment("Shortest cooldown a Spellcraft spell can have, in seconds.")
    public double spellCooldownMinimum = 5;
    /**
     * The defaults rise with level: 150, 300, 400, 750, 1000. Per the worthiness fields below,
     * level 4 is Grand and level 5 is Calamity.
     */
    @Comment("Most damage one hit of a level 1 spell can deal. 0 or less removes the cap.")
    public double damageCapLevel1 = 150;
    @Comment("Most damage one hit of a level 2 spell can deal. 0 or less removes the cap.")
    public double damageCapLevel2 = 300;
    @Comment("Most damage one hit of a level 3 spell can deal. 0 or less removes the cap.")
    public double damageCapLevel3 = 400;
    @Comment("Most damage one hit of a level 4 spell can deal. 0 or less removes the cap.")
    public double damageCapLevel4 = 750;
    @Comment("Most damage one hit of a level 5 spell can deal. 0 or less removes the cap.")
    public double damageCapLevel5 = 1000;
    /**
     * 1.0 leaves absorption as it is, and 2.0 doubles it.
     */
    @Comment("Multiplier on how much damage a Barrier spell absorbs.")
    public double barrierPool = 1.0;

    // ── World spell effects ─────────────────────────────────────────────────────

    @Comment("Whether World spells (weather, day and night, terraforming and realms) can be cast at all.")
    public boolean worldSpells = true;
    /**
     * 6000 ticks is five minutes at 20 ticks per second.
     */
    @Comment("How long a Weather spell's weather lasts, in ticks.")
    public int worldWeatherTicks = 6000;
    @Comment("Largest radius a Terraform spell can change, in blocks.")
    public int worldTerraformRadius = 16;
    /**
     * 1200 ticks is one minute. worldTerraformRadius bounds the area changed, and this bounds how
     * long the change lasts.
     */
    @Comment("How long terraformed ground lasts before it reverts, in ticks.")
    public int worldTerraformTicks = 1200;
    @Comment("Radius of a Pocket Realm's floor, in blocks.")
    public int worldRealmRadius = 20;
    /**
     * 600 ticks is thirty seconds.
     */
    @Comment("How long a Pocket Realm lasts, in ticks.")
    public int worldRealmTicks = 600;
    @Comment("Whether Pocket Realms can pull in bosses.")
    public boolean worldRealmBosses = false;
    @Comment("Extra power for your spells inside your own Pocket Realm. 0.25 is +25%.")
    public double worldRealmPower = 0.25;

    // ── Subordinate ─────────────────────────────────────────────────────────────

    @Comment("How many spells a subordinate can learn from scrolls.")
    public int subordinateSpells = 3;

    // ── Rune engraving ──────────────────────────────────────────────────────────

    @Comment("Share of a spell's magicule cost paid each time an inscribed item fires it.")
    public double inscriptionCostShare = 0.25;
    /**
     * For a spell costing 1000 magicules, each inscribed fire costs 250 at the default cost share
     * and runs at half power.
     */
    @Comment("Share of a spell's power when an inscribed item fires it.")
    public double inscriptionPowerShare = 0.5;
    @Comment("How many engraved runes a player can keep in each dimension.")
    public int runeLimit = 6;
    /**
     * With runeLimit 6 and runeCharges 12, one player's runes in a single dimension can fire at
     * most 72 times in all before every one has faded.
     */
    @Comment("How many times an engraved rune fires before it fades.")
    public int runeCharges = 12;

    // ── Spell proficiency ───────────────────────────────────────────────────────

    @Comment("Casts of one design needed for its first proficiency tier. Tier N needs this times 1+2+...+N casts (60, 180, 360, 600, 900).")
    public int proficiencyCastsPerTier = 60;

    @Comment("Highest proficiency tier a design can reach.")
    public int proficiencyMaxTier = 5;

    /**
     * At the default top tier of 5, each of the two 0.03 rates adds up to 0.15.
     */
    @Comment("Extra power per proficiency tier (0.03 = +3% per tier).")
    public double proficiencyPowerPerTier = 0.03;

    @Comment("Magicule cost cut per proficiency tier (0.03 = 3% cheaper per tier).")
    public double proficiencyCostPerTier = 0.03;

    /**
     * At rate 2, the Signature Spell reaches tier 1's 60 casts of proficiency after 30 real casts.
     */
    @Comment("How many casts of proficiency the Signature Spell earns per cast.")
    public int signatureProficiencyRate = 2;

    // ── Engraved runes ──────────────────────────────────────────────────────────

    @Comment("Whether offensive runes fire on any player outside the owner's team or nation. When off they only fire on players at war with the owner's nation or who attacked the owner or their allies.")
    public boolean runesHitUnalliedPlayers = false;

    @Comment("Whether runes keep firing while their owner is offline or in another dimension.")
    public boolean runesWorkWhileAway = true;

    // ── Unison casting ──────────────────────────────────────────────────────────

    @Comment("How close, in blocks, casters must be to chant a spell in unison.")
    public double unisonRadius = 12.0;
    /**
     * With the defaults, three player partners at 0.25 each add 0.75 power.
     */
    @Comment("How many other players can join one unison cast.")
    public int unisonPartners = 3;
    @Comment("Extra power for each player who joins a unison cast. 0.25 is +25%.")
    public double unisonBonus = 0.25;
    /**
     * At 0.1, each subordinate adds less than half of what a joining player adds.
     */
    @Comment("Extra power for each subordinate who joins a unison cast. 0.1 is +10%.")
    public double unisonSubordinateBonus = 0.10;

    // ── Progression ─────────────────────────────────────────────────────────────

    @Comment("Spell Points a player starts with.")
    public int startingPoints = 3;
    /**
     * 500 mastery on one spell covers two full 200 steps.
     */
    @Comment("Mastery any spell must gain to earn one Spell Point.")
    public double masteryPerPoint = 200.0;
    @Comment("Spell Points earned when a custom spell is mastered.")
    public int masteredSpellPoints = 3;
    /**
     * This count is separate from proficiencyCastsPerTier (60): the two settings track different
     * things.
     */
    @Comment("Casts a custom spell needs to be mastered.")
    public int castsToMaster = 40;
    @Comment("Spell slots before the Spell Tree adds more.")
    public int baseSpellSlots = 3;
    @Comment("Modifier slots per spell before the Spell Tree adds more.")
    public int baseModifierSlots = 2;
    /**
     * The three base limits are starting values that the Spell Tree raises. basePowerLevel 2 sits
     * below the Grand (4) and Calamity (5) levels named in the worthiness fields.
     */
    @Comment("Highest power level before the Spell Tree raises it.")
    public int basePowerLevel = 2;
    @Comment("Spell Points earned for each new discovery.")
    public int discoveryPoints = 1;
    @Comment("Affinity gained per landed cast, before the spell's level and Path scale it.")
    public double affinityPerCast = 1.0;
    @Comment("Kills a mastered spell needs to awaken. Felling a boss awakens it at once.")
    public int awakenKills = 25;
    @Comment("Spell Tree nodes a player must learn before choosing a Path.")
    public int pathNodes = 12;
    /**
     * Unbinding after spending 8 points returns 6 at 0.75.
     */
    @Comment("Share of spent Spell Points returned by Unbinding.")
    public double unbindRefund = 0.75;

    @Comment("Max magicules that make a caster worthy of Grand (level 4) spells without being a Demon Lord Seed or Hero Egg.")
    public double grandMagicules = 250000.0;
    /**
     * With the defaults, Calamity's 1,200,000 is 4.8 times Grand's 250,000.
     */
    @Comment("Max magicules that make a caster worthy of Calamity (level 5) spells without being a True Demon Lord or True Hero.")
    public double calamityMagicules = 1_200_000.0;

    // ── Overcasting ─────────────────────────────────────────────────────────────

    @Comment("Whether spells may be written one power level above the Spell Tree's limit.")
    public boolean allowOvercast = true;
    /**
     * A spell costing 1000 magicules costs 3000 when overcast at 3.0.
     */
    @Comment("Magicule cost multiplier for overcast spells.")
    public double overcastCost = 3.0;
    /**
     * 0.20 is a one-in-five chance before mastery lowers it.
     */
    @Comment("Chance an overcast spell backfires, before mastery lowers it.")
    public double overcastBackfire = 0.20;
}
