/*
 * Holds the tunable numbers for four hell bosses (Hell-Moth Empress, Grandmaw, Garrow and the
 * Nameless Duke) as public fields with defaults, in a ManasConfig subclass. The subclass names its
 * file through getFileName and is fetched through the static get. Callers read the fields straight
 * off the instance that get returns, so they see whatever values that registered instance carries.
 * Nothing in the class checks ranges, so the 0..1 fractions, multipliers and counts described in
 * the annotations are kept by whoever edits the values.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/** Stats of the hell bosses. */
@SyncToClient
public class HellBossConfig extends ManasConfig {
    /**
     * The name carries a folder part, so this file sits under the same nightmare/mob prefix as the
     * other mob configs.
     */
    @Override public String getFileName() { return "nightmare/mob/hell_bosses"; }

    /**
     * Returns whatever ConfigRegistry holds for this class as it is; unlike
     * LightDarkSpiritConfig.get, it substitutes no defaults.
     */
    public static HellBossConfig get() { return ConfigRegistry.getConfig(HellBossConfig.class); }

    // ----------------------------------------------------------------- Hell-Moth Empress
    @Comment("Hell-Moth Empress max health.")
    public double empressHealth = 14000.0;
    @Comment("Hell-Moth Empress max spiritual health.")
    public double empressSpiritualHealth = 16000.0;
    @Comment("Hell-Moth Empress attack damage; every move scales from it.")
    public double empressAttack = 220.0;
    @Comment("Hell-Moth Empress armour.")
    public double empressArmor = 80.0;
    /**
     * At the defaults, 0.5 of the 14000 max health puts the moult at 7000 health.
     */
    @Comment("Health fraction (0..1) at which the Empress moults into her second form.")
    public double empressMoultHealth = 0.5;
    @Comment("Most Hell Caterpillars from her broods alive at once.")
    public int empressMaxBrood = 8;
    /**
     * With 2 per sac and a cap of 8 alive, four sacs' worth of caterpillars reach the cap.
     */
    @Comment("Hell Caterpillars hatched from each brood sac.")
    public int empressBroodPerSac = 2;
    @Comment("Health of a silk cocoon.")
    public double cocoonHealth = 160.0;
    /**
     * 140 ticks is 7 seconds at the game's 20 ticks per second.
     */
    @Comment("Ticks a silk cocoon holds its victim before it rots open on its own.")
    public int cocoonTicks = 140;
    /**
     * This is a multiplier, not a flat amount: at 3.0, a 40-damage strike from inside counts as
     * 120 against the 160-health cocoon.
     */
    @Comment("Damage multiplier on a cocoon when its own captive strikes it from inside.")
    public double cocoonStruggle = 3.0;
    @Comment("Shed husk max health.")
    public double huskHealth = 2400.0;
    /**
     * 90 ticks is 4.5 seconds between spits.
     */
    @Comment("Ticks between the shed husk's silk spits.")
    public int huskSpitInterval = 90;

    // ----------------------------------------------------------------- Grandmaw
    @Comment("Grandmaw max health.")
    public double grandmawHealth = 17000.0;
    @Comment("Grandmaw max spiritual health.")
    public double grandmawSpiritualHealth = 18000.0;
    @Comment("Grandmaw attack damage; every move scales from it.")
    public double grandmawAttack = 260.0;
    @Comment("Grandmaw armour.")
    public double grandmawArmor = 90.0;
    /**
     * At the defaults, 0.5 of 17000 puts the storm at 8500 health.
     */
    @Comment("Health fraction (0..1) at which the red-sand storm rises.")
    public double grandmawStormHealth = 0.5;
    /**
     * This is a distance from her placement point, so at 28 the ground she covers spans up to 56
     * blocks across.
     */
    @Comment("How far from where she was placed (in blocks) Grandmaw roams.")
    public double grandmawArena = 28.0;
    @Comment("Tensura Megalodons circling her in the first phase.")
    public int grandmawEscorts = 2;
    /**
     * At the defaults, the escort count doubles from 2 to 4 when the storm rises.
     */
    @Comment("Tensura Megalodons circling her once the storm rises.")
    public int grandmawStormEscorts = 4;
    /**
     * A fraction of each hit, so at 0.6 a 100-damage hit on the fin counts as 60.
     */
    @Comment("Damage multiplier on hits to her fin while she is under the sand.")
    public double grandmawFinDamageTaken = 0.6;

    // ----------------------------------------------------------------- Garrow
    @Comment("Garrow max health.")
    public double garrowHealth = 15000.0;
    @Comment("Garrow max spiritual health.")
    public double garrowSpiritualHealth = 16000.0;
    @Comment("Garrow attack damage; every move scales from it.")
    public double garrowAttack = 240.0;
    @Comment("Garrow armour.")
    public double garrowArmor = 85.0;
    /**
     * At the defaults, 0.5 of 15000 starts the devouring at 7500 health.
     */
    @Comment("Health fraction (0..1) at which Garrow starts devouring his pack.")
    public double garrowDevourHealth = 0.5;
    @Comment("Tensura Hound Dogs in his pack.")
    public int garrowPackSize = 4;
    /**
     * The default of 3 is below the pack size of 4.
     */
    @Comment("Hound Dogs he makes sure are alive to devour when his second phase starts.")
    public int garrowFeastSize = 3;
    /**
     * The default of 6 is above the pack size of 4.
     */
    @Comment("Most hounds he can devour.")
    public int garrowMaxDevoured = 6;
    /**
     * The speed trait is a fraction of movement speed, while the armour trait below is a flat
     * number of armour points.
     */
    @Comment("Movement speed bonus (fraction) per Speed trait.")
    public double garrowSpeedTrait = 0.15;
    @Comment("Armour bonus per Armour trait.")
    public double garrowArmorTrait = 15.0;
    /**
     * If the bonus is added once per hound, 6 devoured hounds at 0.10 each make him 60% larger.
     */
    @Comment("Size bonus (fraction) per devoured hound.")
    public double garrowGrowth = 0.10;

    // ----------------------------------------------------------------- Nameless Duke
    @Comment("Nameless Duke max health.")
    public double dukeHealth = 24000.0;
    @Comment("Nameless Duke max spiritual health.")
    public double dukeSpiritualHealth = 34000.0;
    @Comment("Nameless Duke attack damage; every move scales from it.")
    public double dukeAttack = 450.0;
    @Comment("Nameless Duke armour.")
    public double dukeArmor = 95.0;
    /**
     * With the shell taking 0.75 of each hit, a 400-damage hit removes 300 from the shell, so
     * 16000 raw damage breaks the 12000-health shell.
     */
    @Comment("Health of the borrowed armour shell that must break before the Duke can be hurt.")
    public double dukeShellHealth = 12000.0;
    @Comment("Fraction of each hit the armour shell takes.")
    public double dukeShellDamageTaken = 0.75;
    /**
     * At the defaults, 0.5 of 24000 puts the true form at 12000 health.
     */
    @Comment("Health fraction (0..1) in the lineage phase at which the Duke reveals its true form.")
    public double dukeTrueFormHealth = 0.5;
    /**
     * 240 ticks is 12 seconds for each colour.
     */
    @Comment("Ticks each daemon lineage colour lasts in the second phase.")
    public int dukeLineageTicks = 240;
    /**
     * If the bonus is added per name, 7 names at 0.15 each come to +105%, taking 450 attack to
     * 922.5.
     */
    @Comment("Attack bonus (fraction) per name the Duke has taken.")
    public double dukeNameAttack = 0.15;
    /**
     * At the defaults, each name restores 0.08 of 24000, which is 1920 health.
     */
    @Comment("Health fraction (0..1) the Duke regains for each name it takes.")
    public double dukeNameHeal = 0.08;
    @Comment("Most names the Duke can hold.")
    public int dukeMaxNames = 7;
    @Comment("Most summoned daemons alive at once.")
    public int dukeMaxDaemons = 4;
}
