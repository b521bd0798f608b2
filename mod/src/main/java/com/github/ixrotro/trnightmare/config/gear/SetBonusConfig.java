/*
 * Holds the tuning numbers for full-set gear bonuses as public fields, each with a default and an
 * @Comment text, and names the file they belong to through getFileName. Code elsewhere reads the
 * values through the static get, which hands back whatever instance ConfigRegistry holds for this
 * class. Two boolean switches come first, then the per-set numbers. These fall into a few kinds:
 * damage taken or dealt multipliers, where 1.0 changes nothing; fractional shares such as 0.2 for
 * +20%; flat attribute amounts such as armor or luck; and dodge-style chances whose defaults reach
 * 100.0.
 */
package com.github.ixrotro.trnightmare.config.gear;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

/**
 * Tuning for the full-set gear bonuses. Toggling {@code enabled} off disables them all at once;
 * each individual set can still be tuned here.
 */
public class SetBonusConfig extends ManasConfig {
    /**
     * The returned name places these values under nightmare/gear, apart from the mechanic configs
     * kept under nightmare/mechanic.
     */
    @Override
    public String getFileName() {
        return "nightmare/gear/set_bonuses";
    }

    /**
     * Returns the registry's instance as is. If the registry holds none, callers get null, so
     * read this only once the config is registered.
     */
    public static SetBonusConfig get() {
        return ConfigRegistry.getConfig(SetBonusConfig.class);
    }

    /**
     * Each set's own field below keeps its value while this is false, so switching it back on
     * restores the bonuses exactly as they were tuned.
     */
    @Comment("Master switch. False turns off every full-set bonus from Armory and Regalia gear.")
    public boolean enabled = true;

    /**
     * This is its own field beside enabled, so the potion effects can be switched without touching
     * any of the numeric bonuses below.
     */
    @Comment("Whether full sets grant their potion effects (Crusader, Hellforged, Valkyrie, Archmage, Onmyoji, " +
            "Shogun, Samurai, Montsuki).")
    public boolean potionEffects = true;

    /**
     * Chant speed is an added amount, not a multiplier. Defaults across sets range from 0.2 here
     * to 1.0 for utahimeChantSpeed and ainzRobesChantSpeed.
     */
    @Comment("Archmage: chant speed added.")
    public double archmageChantSpeed = 0.2;
    @Comment("Witch's: illusion boost added. Tensura uses it to lengthen illusion magic (Flame Wall, Mirage, " +
            "Confusion...), not to raise damage.")
    public double witchIllusionBoost = 0.25;
    /**
     * Taken multipliers scale incoming damage: a value below 1.0 reduces it and a value above
     * raises it, so at 0.75 a 20-point magic hit lands as 15.
     */
    @Comment("Witch's: damage taken multiplier against Tensura magic damage.")
    public double witchMagicTaken = 0.75;
    /**
     * With 20 base max health, 0.2 gives 20 × 1.2 = 24.
     */
    @Comment("Thornrose: max health multiplier bonus (0.2 = +20%).")
    public double thornroseMaxHealth = 0.2;
    /**
     * Counted in game ticks at 20 per second, so 100 ticks last 5 seconds.
     */
    @Comment("Thornrose: ticks the random curse lasts on whoever hits you.")
    public int thornroseCurseTicks = 100;

    @Comment("Priest's: damage taken multiplier against holy damage.")
    public double priestHolyTaken = 0.85;
    @Comment("Priest's: damage taken multiplier against spiritual damage.")
    public double priestSpiritualTaken = 0.85;
    @Comment("Kannushi / Miko: damage taken multiplier against spiritual damage.")
    public double kannushiSpiritualTaken = 0.75;
    @Comment("Kannushi / Miko: damage taken multiplier against darkness damage.")
    public double kannushiDarknessTaken = 0.75;
    @Comment("Runeforged: knockback resistance added.")
    public double runeforgedKnockbackResistance = 0.2;
    /**
     * At 0.5, physical and projectile hits are halved, so a 12-point arrow lands as 6.
     */
    @Comment("Runeforged: damage taken multiplier against physical and projectile damage.")
    public double runeforgedPhysicalTaken = 0.5;

    /**
     * The dodge and negation chances here use a larger scale than benimaruEmpoweredChance, whose
     * comment bounds it to 0-1. gintokiDodgeNegation sits at 100.0, so keep each new value on the
     * scale its neighbours use.
     */
    @Comment("Moonsilver: auto melee dodge chance added.")
    public double moonsilverMeleeDodge = 15.0;
    @Comment("Moonsilver: auto projectile dodge chance added.")
    public double moonsilverProjectileDodge = 15.0;
    @Comment("Moonsilver: dodge negation chance added.")
    public double moonsilverDodgeNegation = 25.0;
    /**
     * The two holy-weak fields work in opposite directions: 0.68 shrinks a 25-point hit from such
     * an attacker to 17, while the 1.5 below turns a 10-point hit against such a target into 15.
     */
    @Comment("Moonsilver: damage taken multiplier from attackers weak to holy exposure.")
    public double moonsilverHolyWeakTaken = 0.68;
    @Comment("Moonsilver: damage dealt multiplier against targets weak to holy exposure.")
    public double moonsilverHolyWeakDealt = 1.5;
    @Comment("Seraphic: damage taken multiplier against everything.")
    public double seraphicTaken = 0.9;
    /**
     * An echo is extra damage on top of the hit: at 0.05 a 40-point melee hit adds 2 holy damage,
     * and voidsteelVoidEcho at 0.1 would add 4 void damage.
     */
    @Comment("Seraphic: share of melee damage dealt again as holy damage.")
    public double seraphicHolyEcho = 0.05;
    @Comment("Voidsteel: damage taken multiplier against void damage.")
    public double voidsteelVoidTaken = 0.8;
    @Comment("Voidsteel: share of melee damage dealt again as void damage.")
    public double voidsteelVoidEcho = 0.1;

    @Comment("Gintoki: dodge negation chance added.")
    public double gintokiDodgeNegation = 100.0;
    @Comment("Shinmon Benimaru: damage dealt multiplier for fire damage.")
    public double benimaruFireFireDealt = 1.5;
    /**
     * At 0.2 only a fifth of fire damage gets through, so 10 fire damage becomes 2; a value of 0.0
     * would let none through.
     */
    @Comment("Shinmon Benimaru: damage taken multiplier against fire damage.")
    public double benimaruFireFireTaken = 0.2;
    @Comment("Benimaru: dodge negation chance added.")
    public double benimaruDodgeNegation = 50.0;
    /**
     * Combined with benimaruEmpoweredDamage, 30% of hits deal 1.5×, so a 10-point hit becomes 15.
     * Over many hits the average is 10 × (0.7 + 0.3 × 1.5) = 11.5.
     */
    @Comment("Benimaru: chance (0-1) for a melee hit to be empowered.")
    public double benimaruEmpoweredChance = 0.3;
    @Comment("Benimaru: damage multiplier of an empowered melee hit.")
    public double benimaruEmpoweredDamage = 1.5;

    @Comment("Tsunade: magicule cost multiplier for Self, Ultraspeed and Infinite Regeneration.")
    public double tsunadeRegenerationCost = 0.75;

    @Comment("Utahime: chant speed added.")
    public double utahimeChantSpeed = 1.0;
    /**
     * This is a share of damage dealt, so at 0.1 a 30-damage hit heals 3.
     */
    @Comment("Nezuko: share of damage dealt healed back.")
    public double nezukoLifesteal = 0.1;
    @Comment("Inuyasha: damage taken multiplier against spiritual damage.")
    public double inuyashaSpiritualTaken = 0.5;
    /**
     * Stored as a double, although the comment speaks of whole levels such as 2.
     */
    @Comment("Inuyasha: minimum resistance bypass level of your attacks (2 bypasses nullifications).")
    public double inuyashaBypassLevel = 2.0;

    @Comment("Sesshomaru: dodge negation chance added.")
    public double sesshomaruDodgeNegation = 50.0;

    @Comment("Pendragon: attack damage added (0.2 = +20%).")
    public double pendragonAttackDamage = 0.2;

    @Comment("Albedo: armor added.")
    public double albedoArmor = 10.0;

    @Comment("Ainz Ooal Gown: attack damage added (0.15 = +15%).")
    public double ainzAttackDamage = 0.15;
    @Comment("Ainz Ooal Gown: armor added.")
    public double ainzArmor = 15.0;
    @Comment("Ainz's Robes: chant speed added.")
    public double ainzRobesChantSpeed = 1.0;

    @Comment("Raven: chant speed added.")
    public double ravenChantSpeed = 0.5;

    @Comment("Alucard: share of max health added.")
    public double alucardMaxHealth = 0.2;

    @Comment("Phainon: share of attack damage added.")
    public double phainonAttackDamage = 0.2;
    @Comment("Ichigo: share of attack damage added.")
    public double ichigoAttackDamage = 0.2;

    @Comment("Mococo: share of movement speed added.")
    public double mococoMovementSpeed = 0.2;

    @Comment("Fuwawa: share of max health added.")
    public double fuwawaMaxHealth = 0.2;

    /**
     * Toughness is a flat amount like armor, not a share; kosekiBijouToughness and hermesToughness
     * both default to 8.0.
     */
    @Comment("Koseki Bijou: armor toughness added.")
    public double kosekiBijouToughness = 8.0;

    @Comment("Lelouch: chant speed added.")
    public double lelouchChantSpeed = 0.5;

    @Comment("Himeko: share of attack damage added.")
    public double himekoAttackDamage = 0.2;
    @Comment("Aventurine: luck added.")
    public double aventurineLuck = 3.0;
    @Comment("Silver Wolf: dodge negation chance added.")
    public double silverWolfDodgeNegation = 50.0;

    @Comment("Zhongli: flat armor added.")
    public double zhongliArmor = 15.0;

    @Comment("Reinhard: share of attack speed added.")
    public double reinhardAttackSpeed = 0.2;

    @Comment("Hatsune Miku: share of movement speed added.")
    public double mikuMovementSpeed = 0.15;

    @Comment("Luffy: share of attack damage added.")
    public double luffyAttackDamage = 0.1;

    /**
     * One value covers both melee and projectile dodge, where the Moonsilver set splits them into
     * two fields.
     */
    @Comment("Gojo: auto melee and projectile dodge chance added.")
    public double gojoDodge = 20.0;
    @Comment("Sans: auto melee and projectile dodge chance added.")
    public double sansDodge = 30.0;

    @Comment("Natsu: share of attack damage added.")
    public double natsuAttackDamage = 0.15;

    @Comment("Tohru: share of max health added.")
    public double tohruMaxHealth = 0.2;

    @Comment("Sailor Senshi: chant speed added.")
    public double sailorSenshiChantSpeed = 0.5;


    @Comment("Butler and Maid: share of attack speed added.")
    public double butlerAttackSpeed = 0.2;

    @Comment("Mal Crowett: chant speed added.")
    public double malCrowettChantSpeed = 0.5;
    @Comment("Velverosa: share of attack damage added.")
    public double velverosaAttackDamage = 0.2;
    @Comment("C.C.: share of max health added.")
    public double ccMaxHealth = 0.2;

    @Comment("Asuna: share of attack speed added.")
    public double asunaAttackSpeed = 0.2;

    @Comment("Ultima: chant speed added.")
    public double ultimaChantSpeed = 0.5;

    @Comment("Carrera: share of attack damage added.")
    public double carreraAttackDamage = 0.2;

    @Comment("Testarossa: share of movement speed added.")
    public double testarossaMovementSpeed = 0.2;

    @Comment("Guy Crimson: chant speed added.")
    public double guyChantSpeed = 0.5;

    @Comment("Velzard: share of max health added.")
    public double velzardMaxHealth = 0.2;

    @Comment("Veldora: share of movement speed added.")
    public double veldoraMovementSpeed = 0.2;

    @Comment("Rain and Misery: share of attack speed added.")
    public double rainAttackSpeed = 0.2;
    @Comment("Milim: share of attack damage added.")
    public double milimAttackDamage = 0.2;

    @Comment("Diablo: chant speed added.")
    public double diabloChantSpeed = 0.5;

    @Comment("Shion: share of attack damage added.")
    public double shionAttackDamage = 0.2;

    @Comment("Souei: share of movement speed added.")
    public double soueiMovementSpeed = 0.2;

    @Comment("Hakurou: share of attack speed added.")
    public double hakurouAttackSpeed = 0.2;

    @Comment("Yuuki: share of max health added.")
    public double yuukiMaxHealth = 0.2;
    @Comment("Hinata: share of attack speed added.")
    public double hinataAttackSpeed = 0.2;

    @Comment("Shizu: chant speed added.")
    public double shizuChantSpeed = 0.5;

    @Comment("Chloe: share of movement speed added.")
    public double chloeMovementSpeed = 0.2;

    @Comment("Ramiris: chant speed added.")
    public double ramirisChantSpeed = 0.5;

    @Comment("Leon: share of max health added.")
    public double leonMaxHealth = 0.2;

    @Comment("Luminous: chant speed added.")
    public double luminousChantSpeed = 0.5;
    @Comment("Hakos Baelz: luck added.")
    public double hakosBaelzLuck = 3.0;

    /**
     * Added as a flat amount of 4.0, unlike the fractional shares most stat bonuses here use.
     */
    @Comment("Rimuru: ability learning gain added.")
    public double rimuruLearningGain = 4.0;

    @Comment("Shinsha: share of magicule regeneration added.")
    public double shinshaMagiculeRegen = 0.2;

    @Comment("Izis: illusion boost added.")
    public double izisIllusionBoost = 0.25;
    @Comment("Yasuo: share of attack speed added.")
    public double yasuoAttackSpeed = 0.2;

    @Comment("Frieren: chant speed added.")
    public double frierenChantSpeed = 0.5;

    @Comment("Fern: chant speed added.")
    public double fernChantSpeed = 0.5;

    /**
     * Smaller than the 0.2 that most max-health shares use: 20 max health becomes 22.
     */
    @Comment("Maomao: max health multiplier added.")
    public double maomaoMaxHealth = 0.1;

    @Comment("Firefly: movement speed multiplier added.")
    public double fireflySpeed = 0.1;
    @Comment("Sparxie: luck added.")
    public double sparxieLuck = 2.0;
    @Comment("Sparkle: attack speed multiplier added.")
    public double sparkleAttackSpeed = 0.1;

    @Comment("Robin: attack damage multiplier added.")
    public double robinAttack = 0.1;

    @Comment("Megumin: chant speed added.")
    public double meguminChantSpeed = 0.5;

    /**
     * At 20.0 this is the largest armor default in the file, and it pairs with 8.0 toughness
     * below.
     */
    @Comment("Hermes Trismegistus: armor added.")
    public double hermesArmor = 20.0;
    @Comment("Hermes Trismegistus: armor toughness added.")
    public double hermesToughness = 8.0;
}
