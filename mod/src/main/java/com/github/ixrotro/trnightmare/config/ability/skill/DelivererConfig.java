/*
 * Holds the tunable numbers and switches for the Deliverer skill and its forms as public fields on
 * a ManasConfig subclass, with each field's initializer as its default and each @Comment text
 * describing it. Other code gets the instance through the static get method and reads the fields
 * straight off it. get asks ConfigRegistry for a registered instance on every call. When that
 * lookup yields null, it returns one shared default instance held in a nested holder class. Plain
 * section comments group the fields by ability, and many damage settings come as an unmastered
 * minimum and a fully mastered maximum.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class DelivererConfig extends ManasConfig {

    /**
     * The name is a slash-separated path with no extension, and it differs from the name the Devil
     * Fruit config returns.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/deliverer";
    }

    // Defaults handed out when no config has been registered.
    private static final class Fallback {
        /**
         * The JVM initializes Fallback only when INSTANCE is first read, so the default object is
         * built lazily, exactly once and thread-safely, and only after get has found nothing
         * registered. Every caller that falls back shares this one object, so a write to its
         * fields is seen by all of them.
         */
        private static final DelivererConfig INSTANCE = new DelivererConfig();
    }

    /**
     * The registry lookup runs on each call instead of being cached, so once a config is
     * registered, later calls return it rather than the fallback. A caller holding an earlier
     * result keeps whichever object it got.
     */
    public static DelivererConfig get() {
        DelivererConfig registered = ConfigRegistry.getConfig(DelivererConfig.class);
        return registered == null ? Fallback.INSTANCE : registered;
    }

    @Comment("Magicules needed to acquire Deliverer.")
    public double magiculeAcquirement = 50000.0;

    @Comment("Only Deliverer owners can take in Coreflame items.")
    public boolean coreflameItemsNeedDeliverer = true;

    @Comment("Lowest EP of an enemy that can win a Coreflame item when killed inside Ruinous Irontomb. Bosses always qualify.")
    public double flameChaseEP = 200_000.0;

    @Comment("Minutes before another Coreflame item can be won by a kill.")
    public int flameChaseCooldownMinutes = 30;

    // Phaethon and Prometheus.
    @Comment("Damage multiplier for Phaethon and Prometheus.")
    public double evolvedDamageMultiplier = 1.25;

    /**
     * The default 30 is half of the base beginningCooldownSeconds of 60 further down.
     */
    @Comment("Beginning of the End cooldown in seconds for Phaethon and Prometheus.")
    public int evolvedBeginningCooldownSeconds = 30;

    // Burning Road.
    @Comment("How many seconds each piece of Burning Road lasts.")
    public int roadSeconds = 10;

    @Comment("Ticks spent on your own road for each Coreflame.")
    public int roadCoreflameTicks = 100;

    // Ruinous Irontomb.
    @Comment("How fast Ruinous Irontomb follows Phaethon and Prometheus, in blocks per tick.")
    public double domeFollowSpeed = 0.2;

    // Sun Chariot.
    @Comment("Magicules for Sun Chariot.")
    public double chariotCost = 3000.0;

    @Comment("Sun Chariot charges.")
    public int chariotCharges = 3;

    @Comment("Seconds to regain one Sun Chariot charge.")
    public int chariotRechargeSeconds = 12;

    /**
     * With the defaults, a charge covers 8 ticks × 1.8 blocks per tick = 14.4 blocks of travel.
     */
    @Comment("How many ticks a Sun Chariot charge lasts.")
    public int chariotTicks = 8;

    @Comment("Sun Chariot speed in blocks per tick.")
    public double chariotSpeed = 1.8;

    /**
     * Every unmastered/fully mastered pair in this class defaults to a maximum 2.2 times its
     * minimum: 1.0 to 2.2 here, 0.4 to 0.88 for form attack, 0.15 to 0.33 for ally crit.
     */
    @Comment("Sun Chariot damage, share of attack, unmastered.")
    public double chariotMin = 1.0;

    @Comment("Sun Chariot damage, share of attack, fully mastered.")
    public double chariotMax = 2.2;

    // Prometheus.
    @Comment("Most minutes Prometheus's Everlasting Khaslana can last.")
    public int everlastingMinutes = 5;

    /**
     * With the defaults, half of max health returns over 5 seconds, which averages 0.1 of max
     * health per second if spread evenly.
     */
    @Comment("Share of max health regrown after Prometheus's second killing blow.")
    public double regrowHeal = 0.5;

    @Comment("Seconds that regrowth takes.")
    public int regrowSeconds = 5;

    // Gift of Fire.
    @Comment("Magicules for Gift of Fire.")
    public double giftCost = 5000.0;

    /**
     * The default 2 equals lightCoreflame, so one Let There Be Light gains what one Gift of Fire
     * spends.
     */
    @Comment("Coreflame spent by Gift of Fire.")
    public int giftCoreflame = 2;

    @Comment("Gift of Fire cooldown in seconds.")
    public int giftCooldownSeconds = 30;

    @Comment("Seconds Gift of Fire's buffs last on allies.")
    public int giftSeconds = 20;

    // Authorities.
    @Comment("Authorities that can be loaded into one form.")
    public int authoritySlots = 3;

    @Comment("Magicules for an Authority.")
    public double authorityCost = 5000.0;

    @Comment("Authority cooldown in seconds.")
    public int authorityCooldownSeconds = 20;

    @Comment("Authority strike damage, share of attack, unmastered.")
    public double authorityHitMin = 1.0;

    @Comment("Authority strike damage, share of attack, fully mastered.")
    public double authorityHitMax = 2.2;

    @Comment("Seconds of Earth's Bedrock.")
    public int authorityBedrockSeconds = 6;

    /**
     * This is the share taken rather than blocked, so lowering it strengthens Bedrock: at 0.5, a
     * 10-damage hit lands as 5.
     */
    @Comment("Share of damage taken during Bedrock.")
    public double authorityBedrockTaken = 0.5;

    @Comment("Seconds Sea floods the dome.")
    public int authorityFloodSeconds = 8;

    @Comment("Seconds Romance turns mobs on each other.")
    public int authorityCharmSeconds = 5;

    @Comment("Seconds of Trickery's Presence Concealment.")
    public int authorityVanishSeconds = 5;

    @Comment("Blocks Passage can blink.")
    public double authorityBlink = 16.0;

    @Comment("Seconds of Strife's attack bonus.")
    public int authorityWarSeconds = 8;

    /**
     * As a share of base attack, a base of 20 gains 20 × 0.5 = 10 while Strife lasts.
     */
    @Comment("Strife's attack bonus, share of base attack.")
    public double authorityWarAttack = 0.5;

    // Coreflame.
    @Comment("Coreflame needed to transform.")
    public int coreflameNeeded = 12;

    /**
     * With the defaults, at most 12 + 3 = 15 Coreflame can be held, and the 3 above the 12 needed
     * carry past the transformation.
     */
    @Comment("Coreflame that can be held beyond the amount needed; it carries past the transformation.")
    public int coreflameOverflow = 3;

    @Comment("Minimum ticks between Coreflame gains from being hit.")
    public int coreflameHitGapTicks = 30;

    @Comment("Seconds the crit damage bonus lasts after another player buffs you.")
    public int allyCritSeconds = 15;

    @Comment("Crit damage added by an ally's buff, unmastered.")
    public double allyCritMin = 0.15;

    @Comment("Crit damage added by an ally's buff, fully mastered.")
    public double allyCritMax = 0.33;

    /**
     * At the 15-Coreflame default cap, this gives 15 × 0.015 = 0.225 of base attack; at exactly
     * 12, it gives 0.18.
     */
    @Comment("Attack bonus per Coreflame while holding Dawn Maker, as a share of base attack.")
    public double dawnMakerPerCoreflame = 0.015;

    // Let There Be Light.
    @Comment("Magicules for Let There Be Light.")
    public double lightCost = 2000.0;

    @Comment("Let There Be Light cooldown in seconds.")
    public int lightCooldownSeconds = 8;

    @Comment("Let There Be Light main target damage, share of attack, unmastered.")
    public double lightMainMin = 1.5;

    @Comment("Let There Be Light main target damage, share of attack, fully mastered.")
    public double lightMainMax = 3.3;

    /**
     * The nearby defaults are 0.4 of the main-target ones: 0.6 against 1.5, and 1.32 against 3.3.
     */
    @Comment("Let There Be Light nearby damage, share of attack, unmastered.")
    public double lightNearMin = 0.6;

    @Comment("Let There Be Light nearby damage, share of attack, fully mastered.")
    public double lightNearMax = 1.32;

    @Comment("Coreflame gained from Let There Be Light.")
    public int lightCoreflame = 2;

    @Comment("Reach of the cleaves in blocks.")
    public double cleaveRange = 6.0;

    @Comment("Radius around the main target hit by the cleaves.")
    public double cleaveSplash = 3.5;

    // Beginning of the End.
    @Comment("Magicules for Beginning of the End.")
    public double beginningCost = 4000.0;

    @Comment("Beginning of the End cooldown in seconds.")
    public int beginningCooldownSeconds = 60;

    /**
     * A miss costs 5 seconds instead of the full 60.
     */
    @Comment("Cooldown in seconds if Beginning of the End hits nothing.")
    public int beginningMissCooldownSeconds = 5;

    @Comment("Beginning of the End damage, share of attack.")
    public double beginningDamage = 2.0;

    @Comment("Beginning of the End strike radius.")
    public double beginningRadius = 5.0;

    @Comment("Dash speed of Beginning of the End.")
    public double beginningDash = 1.8;

    /**
     * The default 20,000 is a tenth of flameChaseEP's 200,000, so any non-boss mob low enough to
     * be executed is also below the Coreflame-prize EP bar.
     */
    @Comment("Non-boss mobs at or below this EP die instantly to Beginning of the End. Players are never affected.")
    public double beginningExecuteEP = 20_000.0;

    @Comment("Scourge added to the next transformation after Beginning of the End lands.")
    public int beginningScourge = 2;

    // The Khaslana form.
    @Comment("Beats the Khaslana form lasts.")
    public int formBeats = 8;

    /**
     * With the defaults, the form lasts 8 beats × 5 seconds = 40 seconds.
     */
    @Comment("Seconds per beat.")
    public int beatSeconds = 5;

    @Comment("Scourge gained on transforming.")
    public int formScourge = 4;

    /**
     * Transforming grants 4, and a landed Beginning of the End adds 2 to the next transformation,
     * 6 in all, which stays under this cap of 8.
     */
    @Comment("Most Scourge that can be held.")
    public int scourgeMax = 8;

    @Comment("Attack bonus in form, share of base attack, unmastered.")
    public double formAttackMin = 0.4;

    @Comment("Attack bonus in form, share of base attack, fully mastered.")
    public double formAttackMax = 0.88;

    @Comment("Max health bonus in form, share of base health, unmastered.")
    public double formHealthMin = 1.35;

    @Comment("Max health bonus in form, share of base health, fully mastered.")
    public double formHealthMax = 2.97;

    /**
     * The once-per-beat limit with 8 beats allows up to 8 × 0.2 = 1.6 of max health healed over
     * one form.
     */
    @Comment("Share of max health healed by using a form mode, at most once per beat.")
    public double formHeal = 0.2;

    @Comment("Share of max health restored by surviving a killing blow.")
    public double surviveHeal = 0.25;

    /**
     * Because 0 stands for level I, the default 1 gives level II.
     */
    @Comment("Wind's Protection level given to allies when the form ends; 0 is level I.")
    public int endSpeedLevel = 1;

    @Comment("Seconds of that Wind's Protection.")
    public int endSpeedSeconds = 5;

    // Ruinous Irontomb.
    @Comment("Radius of Ruinous Irontomb.")
    public double domeRadius = 24.0;

    @Comment("Keep mobs inside the dome.")
    public boolean domeHoldsMobs = true;

    @Comment("Push allies out of the dome and keep them out.")
    public boolean domeEjectsAllies = true;

    // Creation: Bloodthorn Ferry.
    @Comment("Magicules for Creation: Bloodthorn Ferry.")
    public double ferryCost = 1000.0;

    @Comment("Bloodthorn Ferry cooldown in seconds.")
    public int ferryCooldownSeconds = 2;

    @Comment("Bloodthorn Ferry main target damage, share of attack, unmastered.")
    public double ferryMainMin = 1.25;

    @Comment("Bloodthorn Ferry main target damage, share of attack, fully mastered.")
    public double ferryMainMax = 2.75;

    /**
     * The nearby defaults are 0.3 of the main-target ones: 0.375 against 1.25, and 0.825 against
     * 2.75.
     */
    @Comment("Bloodthorn Ferry nearby damage, share of attack, unmastered.")
    public double ferryNearMin = 0.375;

    @Comment("Bloodthorn Ferry nearby damage, share of attack, fully mastered.")
    public double ferryNearMax = 0.825;

    @Comment("Scourge gained from Bloodthorn Ferry.")
    public int ferryScourge = 2;

    // Calamity: Soulscorch Edict.
    @Comment("Magicules for Calamity: Soulscorch Edict.")
    public double edictCost = 2000.0;

    @Comment("Soulscorch Edict cooldown in seconds.")
    public int edictCooldownSeconds = 12;

    @Comment("Seconds until the Soulscorch counter fires.")
    public int edictSeconds = 5;

    /**
     * As with Bedrock, this is the share that gets through, so at 0.25 a 10-damage hit lands as
     * 2.5.
     */
    @Comment("Share of damage taken while in Soulscorch.")
    public double edictDamageTaken = 0.25;

    @Comment("Most Scourge gained from one Soulscorch Edict.")
    public int edictMaxScourge = 4;

    @Comment("Most Soulscorch stacks.")
    public int edictMaxStacks = 20;

    /**
     * At the 20-stack cap, this adds 20 × 0.2 = 4.0 shares of the counter's base damage.
     */
    @Comment("Counter bonus per Soulscorch stack, share of its base damage.")
    public double edictStackBonus = 0.2;

    @Comment("Counter blast damage, share of attack, unmastered.")
    public double edictBlastMin = 0.2;

    @Comment("Counter blast damage, share of attack, fully mastered.")
    public double edictBlastMax = 0.44;

    @Comment("Counter follow-up hit damage, share of attack, unmastered.")
    public double edictHitMin = 0.15;

    @Comment("Counter follow-up hit damage, share of attack, fully mastered.")
    public double edictHitMax = 0.33;

    @Comment("Number of counter follow-up hits.")
    public int edictHits = 4;

    // Foundation: Stardeath Verdict.
    @Comment("Magicules for Foundation: Stardeath Verdict.")
    public double verdictCost = 3000.0;

    @Comment("Stardeath Verdict cooldown in seconds.")
    public int verdictCooldownSeconds = 6;

    @Comment("Most Scourge spent by one Stardeath Verdict.")
    public int verdictMaxScourge = 4;

    /**
     * With the defaults, one Verdict spends at most 4 Scourge and so fires up to 4 × 4 = 16 hits.
     */
    @Comment("Hits fired per Scourge spent.")
    public int verdictHitsPerScourge = 4;

    @Comment("Stardeath Verdict hit damage, share of attack, unmastered.")
    public double verdictHitMin = 0.225;

    @Comment("Stardeath Verdict hit damage, share of attack, fully mastered.")
    public double verdictHitMax = 0.495;

    /**
     * Because this is a total split across enemies, 2.25 of attack shared evenly by 3 enemies is
     * 0.75 each.
     */
    @Comment("Total damage of the blast at full Scourge, split across enemies, share of attack, unmastered.")
    public double verdictBlastMin = 2.25;

    @Comment("Total damage of the blast at full Scourge, split across enemies, share of attack, fully mastered.")
    public double verdictBlastMax = 4.95;

    @Comment("Total damage of the final hit, split across enemies, share of attack, unmastered.")
    public double finalMin = 4.8;

    @Comment("Total damage of the final hit, split across enemies, share of attack, fully mastered.")
    public double finalMax = 10.56;

    /**
     * With 2 beats left, the final hit loses 2 × 0.125 = 0.25 of its damage. With all 8 default
     * beats left, it loses 8 × 0.125 = 1.0, which is all of it.
     */
    @Comment("Final hit damage lost per beat remaining after a killing blow, as a share.")
    public double finalPerBeatLost = 0.125;
}
