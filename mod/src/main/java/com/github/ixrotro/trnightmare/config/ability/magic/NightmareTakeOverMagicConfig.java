/*
 * Defines the settings for Take Over magic as one ManasConfig object whose public fields, grouped
 * into nested sub-config classes, carry the defaults written here. get() asks ConfigRegistry for
 * the registered instance and, when that comes back null, substitutes a single default-filled
 * instance, so callers never receive null. Three fields reuse the Tier class with different
 * constructor arguments, one per soul tier. The other groups cover general rules, stat caps,
 * entity trait data, Satan-tier values and form specials. The class only stores values; nothing
 * here reads or checks them.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

public class NightmareTakeOverMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // Slash-separated name given to the ManasConfig base class for this config's file.
        return "nightmare/ability/magic/take_over";
    }

    /**
     * Callers can chain straight into a field, as in get().General.bossChance, because a null from
     * the registry is replaced by the fallback.
     */
    public static NightmareTakeOverMagicConfig get() {
        NightmareTakeOverMagicConfig config = ConfigRegistry.getConfig(NightmareTakeOverMagicConfig.class);

        // The fallback is a separate object from any registered config, so reads through it see
        // the defaults declared in this file.
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Holder class: the JVM initialises it, and so builds INSTANCE, only when get() first reads
     * Fallback.INSTANCE, and class initialisation runs once even under concurrent calls.
     */
    private static final class Fallback {
        private static final NightmareTakeOverMagicConfig INSTANCE = new NightmareTakeOverMagicConfig();
    }

    /**
     * Each field name matches its nested class name; inside this class an expression such as
     * Stats.speedBonusMin resolves the name to the field, not the type.
     */
    public General General = new General();
    public Stats Stats = new Stats();
    public Traits Traits = new Traits();
    /**
     * Arguments follow Tier's constructor: absorb chance, capacity, stat share, activation cost,
     * drain per second. Animal Soul thus absorbs on 25% of matching kills, holds 6 souls, adds 40%
     * of the soul's base attributes, and costs 500 magicules to take plus 25 per second.
     */
    public Tier AnimalSoul = new Tier(0.25, 6, 0.4, 500, 25);
    public Tier BeastSoul = new Tier(0.15, 6, 0.6, 1500, 60);
    /**
     * Going up a tier lowers the absorb chance and raises share and costs; Satan Soul holds only 4
     * souls but adds 80% of attributes for 4000 to activate and 150 per second.
     */
    public Tier SatanSoul = new Tier(0.1, 4, 0.8, 4000, 150);
    public Satan Satan = new Satan();

    public static class General extends ManasSubConfig {
        @Comment("Chance (0-1) of absorbing the soul of a boss that matches a known Take Over tier. Replaces the tier's normal chance.")
        public double bossChance = 0.03;

        @Comment("When true, kill credit (the last player who hurt the mob) also counts, not only the killing blow.")
        public boolean killCreditCounts = true;

        @Comment("EP a soul needs for its strength multiplier to reach 1 + strengthScale. Costs grow with log10(1 + EP / this).")
        public double strengthReferenceEP = 1000;

        @Comment("How strongly a soul's EP raises its activation and upkeep costs.")
        public double strengthScale = 0.6;

        @Comment("Highest cost multiplier a strong soul can reach.")
        public double maxStrengthMultiplier = 4.0;

        @Comment("Cost multiplier once the tier spell is mastered.")
        public double masteredCostMultiplier = 0.75;

        @Comment("Ticks before a form can be taken again after it ends or swaps.")
        public int formCooldownTicks = 20;

        @Comment("Seconds between uses of a form's special.")
        public int specialCooldownSeconds = 6;

        @Comment("Extra magicules drained every second while flying in a form.")
        public double flightDrainPerSecond = 20;

        @Comment("Ticks of fall damage immunity after a flying form ends.")
        public int fallImmunityTicks = 60;

        @Comment("Every this many seconds spent transformed grants one mastery point to the tier spell. 0 disables it.")
        public int masteryIntervalSeconds = 30;
    }

    /**
     * Upper limits on what a form may add from its soul, so a strong soul's bonus is cut off here
     * whatever the tier's statShare.
     */
    public static class Stats extends ManasSubConfig {
        @Comment("Highest max health a form may add.")
        public double maxHealthBonus = 120.0;

        @Comment("Highest attack damage a form may add.")
        public double attackBonus = 30.0;

        @Comment("Highest armor a form may add.")
        public double armorBonus = 16.0;

        @Comment("Highest armor toughness a form may add.")
        public double toughnessBonus = 8.0;

        /**
         * Together with speedBonusMax this bounds the speed change to between 15% slower and 45%
         * faster than base.
         */
        @Comment("Lowest movement speed change, as a fraction of base speed.")
        public double speedBonusMin = -0.15;

        @Comment("Highest movement speed change, as a fraction of base speed.")
        public double speedBonusMax = 0.45;

        @Comment("Mob movement speed treated as equal to a player's own speed.")
        public double referenceMobSpeed = 0.25;

        @Comment("Highest knockback resistance a form may add.")
        public double knockbackBonus = 0.8;
    }

    /**
     * Entity ids use the namespace:path form; the two soul-forcing lists start empty while
     * exclusions, traits, rules and palettes ship with defaults.
     */
    public static class Traits extends ManasSubConfig {
        @Comment("Entities that always give an Animal Soul: modid:entity")
        public List<String> animalEntities = List.of();

        @Comment("Entities that always give a Beast Soul: modid:entity")
        public List<String> beastEntities = List.of();

        @Comment("Entities that never give a soul: modid:entity")
        public List<String> excludedEntities = List.of(
                "minecraft:iron_golem",
                "minecraft:snow_golem",
                "minecraft:villager",
                "minecraft:wandering_trader");

        @Comment("Whether non-vanilla creatures (Tensura's magic beasts and other mods' monsters) count as beasts unless listed as animals. Vanilla animals stay Animal Souls.")
        public boolean moddedCreaturesAreBeasts = true;

        @Comment("Traits per entity, as entity=trait,trait. Traits: flight, swim, fire_immune, night_vision, jump, wall_climb, venom, explosive, breath, blink. family:<name> sets the look family (feline, canine, fox, rabbit, bovine, ram, equine, porcine, avian, bat, insect, spider, aquatic, reptile, nether, ender, undead, slime, dragon, beast, demon).")
        public List<String> entityTraits = List.of(
                "minecraft:bat=flight,night_vision,family:bat",
                "minecraft:phantom=flight,family:bat",
                "minecraft:parrot=flight,family:avian",
                "minecraft:chicken=family:avian",
                "minecraft:bee=flight,venom,family:insect",
                "minecraft:ghast=flight,fire_immune,breath,family:nether",
                "minecraft:vex=flight,family:demon",
                "minecraft:allay=flight,family:avian",
                "minecraft:ender_dragon=flight,breath,fire_immune,family:dragon",
                "minecraft:blaze=flight,fire_immune,breath,family:nether",
                "minecraft:dolphin=swim,family:aquatic",
                "minecraft:guardian=swim,family:aquatic",
                "minecraft:elder_guardian=swim,family:aquatic",
                "minecraft:axolotl=swim,family:reptile",
                "minecraft:drowned=swim,family:undead",
                "minecraft:turtle=swim,family:reptile",
                "minecraft:strider=fire_immune,family:nether",
                "minecraft:magma_cube=fire_immune,jump,family:nether",
                "minecraft:cat=night_vision,family:feline",
                "minecraft:ocelot=night_vision,family:feline",
                "minecraft:fox=night_vision,family:fox",
                "minecraft:wolf=family:canine",
                "minecraft:enderman=night_vision,blink,family:ender",
                "minecraft:endermite=blink,family:insect",
                "minecraft:shulker=blink,family:ender",
                "minecraft:rabbit=jump,family:rabbit",
                "minecraft:goat=jump,family:bovine",
                "minecraft:frog=jump,swim,family:reptile",
                "minecraft:horse=jump,family:equine",
                "minecraft:donkey=jump,family:equine",
                "minecraft:mule=jump,family:equine",
                "minecraft:camel=family:equine",
                "minecraft:llama=family:equine",
                "minecraft:sheep=family:ram",
                "minecraft:cow=family:bovine",
                "minecraft:mooshroom=family:bovine",
                "minecraft:pig=family:porcine",
                "minecraft:hoglin=family:porcine",
                "minecraft:zoglin=family:porcine",
                "minecraft:piglin=fire_immune,family:porcine",
                "minecraft:spider=wall_climb,venom,night_vision,family:spider",
                "minecraft:cave_spider=wall_climb,venom,night_vision,family:spider",
                "minecraft:silverfish=family:insect",
                "minecraft:creeper=explosive,family:beast",
                "minecraft:slime=jump,family:slime",
                "minecraft:polar_bear=swim,family:canine",
                "minecraft:panda=family:canine",
                "minecraft:wither=flight,fire_immune,breath,family:undead",
                "minecraft:wither_skeleton=fire_immune,family:undead");

        @Comment("Auto-detection rules for entities missing from entityTraits, as selector=trait,trait. Selectors: tag:<entity type tag>, class:<simple class or interface name>, path:<text in the entity id>, fire_immune (the type's own fire immunity).")
        public List<String> autoRules = List.of(
                "fire_immune=fire_immune",
                "tag:minecraft:aquatic=swim,family:aquatic",
                "class:WaterAnimal=swim,family:aquatic",
                "class:AbstractFish=swim,family:aquatic",
                "class:FlyingMob=flight",
                "class:FlyingAnimal=flight,family:avian",
                "class:Spider=wall_climb,venom,family:spider",
                "class:AbstractHorse=jump,family:equine",
                "class:EnderMan=blink,night_vision,family:ender",
                "class:AbstractSkeleton=family:undead",
                "class:Zombie=family:undead",
                "class:Slime=jump,family:slime",
                "tag:tensura:daemons=flight,family:demon",
                "path:dragon=flight,breath,family:dragon",
                "path:wyvern=flight,breath,family:dragon",
                "path:demon=family:demon",
                "path:daemon=family:demon",
                "path:devil=family:demon",
                "path:wolf=family:canine",
                "path:fox=family:fox",
                "path:cat=family:feline",
                "path:tiger=family:feline",
                "path:lion=family:feline",
                "path:spider=wall_climb,venom,family:spider",
                "path:serpent=swim,family:reptile",
                "path:snake=venom,family:reptile",
                "path:lizard=family:reptile",
                "path:salamander=fire_immune,family:reptile",
                "path:bat=flight,family:bat",
                "path:bird=flight,family:avian",
                "path:eagle=flight,family:avian",
                "path:hawk=flight,family:avian",
                "path:bee=flight,venom,family:insect",
                "path:ant=family:insect",
                "path:boar=family:porcine",
                "path:bear=family:canine",
                "path:horse=jump,family:equine",
                "path:fish=swim,family:aquatic",
                "path:shark=swim,family:aquatic");

        @Comment("Soul colors per entity, as entity=#RRGGBB,#RRGGBB,#RRGGBB (main, second, accent). Entities not listed sample their colors from their texture on the client.")
        public List<String> palettes = List.of(
                "minecraft:cat=#C8A070,#5E4632,#F2E2C4",
                "minecraft:ocelot=#E2B860,#6A4A20,#F6E8B0",
                "minecraft:wolf=#D8D2CA,#8A8076,#F4F0EA",
                "minecraft:fox=#E2782A,#2E2622,#F4ECE2",
                "minecraft:rabbit=#A88262,#6E5240,#F0E4D8",
                "minecraft:spider=#3A322C,#1E1814,#C8201E",
                "minecraft:cave_spider=#1E3E46,#0E1E24,#C8201E",
                "minecraft:bat=#4A3A2C,#2A1E16,#8A6A4A",
                "minecraft:blaze=#F2B020,#C86A10,#FFF08A",
                "minecraft:enderman=#161618,#0A0A0C,#E07AF0",
                "minecraft:creeper=#4AA83A,#2A6A22,#101010",
                "minecraft:bee=#F2C030,#2A2018,#F4F0E8",
                "minecraft:sheep=#ECE8E0,#B8A890,#4A3A30",
                "minecraft:cow=#4A3426,#E8E2DA,#B8A090",
                "minecraft:goat=#E4DCCC,#A8987E,#5A4E40",
                "minecraft:ghast=#F0F0F0,#C8C8C8,#A02020",
                "minecraft:phantom=#3A4A7A,#1E2440,#7AF07A",
                "minecraft:ender_dragon=#1A1A1E,#3A2A44,#C060F0");
    }

    /**
     * Values for one soul tier; the config holds three of these, one per tier field.
     */
    public static class Tier extends ManasSubConfig {
        @Comment("Chance (0-1) of absorbing the soul of a matching mob you kill.")
        public double absorbChance;

        @Comment("Souls this tier can hold. A new soul replaces the oldest unlocked one.")
        public int capacity;

        @Comment("Share (0-1) of the soul's base attributes added on top of your own while transformed.")
        public double statShare;

        @Comment("Magicules to take a form, before the soul's strength multiplier.")
        public double activationCost;

        @Comment("Magicules drained every second while transformed, before the soul's strength multiplier.")
        public double drainPerSecond;

        /**
         * Its share and costs sit between the Animal and Beast tier defaults; none of the declared
         * tier fields use this constructor.
         */
        public Tier() {
            this(0.1, 6, 0.5, 1000, 50);
        }

        /**
         * Assigns in parameter order, so swapping the two cost arguments at a call site swaps
         * activation cost and upkeep without any error.
         */
        public Tier(double absorbChance, int capacity, double statShare, double activationCost, double drainPerSecond) {
            this.absorbChance = absorbChance;
            this.capacity = capacity;
            this.statShare = statShare;
            this.activationCost = activationCost;
            this.drainPerSecond = drainPerSecond;
        }
    }

    /**
     * Values tied to Satan Soul forms, kept apart from the generic Specials group.
     */
    public static class Satan extends ManasSubConfig {
        @Comment("Extra magic damage dealt while in a Satan Soul form, as a fraction.")
        public double magicDamageBonus = 0.25;

        @Comment("Damage of Evil Explosion, before the soul's strength multiplier.")
        public float evilExplosionDamage = 60.0f;

        @Comment("Radius of Evil Explosion in blocks.")
        public double evilExplosionRadius = 6.0;

        @Comment("Magicule cost of Evil Explosion.")
        public double evilExplosionCost = 2000;

        @Comment("Knockback of Evil Explosion. Entities tagged no_forced_move are never moved.")
        public double evilExplosionKnockback = 1.2;
    }

    /**
     * Declared after the Satan group, but like the other groups it is a public instance field
     * filled with its defaults when the config is constructed.
     */
    public Specials Specials = new Specials();

    public static class Specials extends ManasSubConfig {
        @Comment("Damage of an explosive form's self-centred blast, before the soul's strength multiplier. No blocks are ever damaged.")
        public float explosionDamage = 24.0f;

        @Comment("Radius of an explosive form's blast in blocks.")
        public double explosionRadius = 4.5;

        @Comment("Magicule cost of a ranged breath special.")
        public double breathCost = 300;

        @Comment("Farthest a blink special teleports, in blocks.")
        public double blinkRange = 16.0;

        @Comment("Magicule cost of a blink special.")
        public double blinkCost = 250;

        @Comment("Ticks of Poison applied by venom touch.")
        public int venomTicks = 100;

        @Comment("Amplifier of venom touch's Poison.")
        public int venomAmplifier = 1;
    }
}
