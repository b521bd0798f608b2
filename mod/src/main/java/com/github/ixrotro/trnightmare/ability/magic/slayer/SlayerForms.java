/*
 * Runs the server side of the slayer arts: it maps each spell to its configured art, starts a live
 * effect of the matching shape when a spell is cast, and advances every live effect once per
 * server tick. cast picks the shape from the art's config type. Most shapes add a record to a
 * static list, or to a map keyed by caster UUID, then send an ArcaneSlayerFxPacket and play
 * sounds; tickAll later walks each collection, deals damage through Striker.pulse and adds
 * per-element follow-ups through touch. Radiation stacks, gild counters, shields, arms and orbits
 * are also read by public hooks such as absorb, deflect, onMelee and irradiate, and clear empties
 * every collection at once.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneDragon;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerFuel;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder. Every collection below is shared by all servers and levels in the process,
 * so each tick method first skips entries whose level belongs to a different MinecraftServer than
 * the one being ticked.
 */
public final class SlayerForms {
    private SlayerForms() {
    }

    /**
     * Height above a zone's center used as the sun point in Fusion Star visuals; tickZones also
     * stretches its entity search box upward by this much, so targets standing up to nine blocks
     * above the zone are still found.
     */
    public static final double STAR_HEIGHT = 9.0;


    /**
     * A live cone. start is the game time at cast, and tickCones uses the age measured from it to
     * decide which ticks pulse and when the cone ends.
     */
    private record Cone(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.ConeArt art, long start,
                        Set<Integer> marked) {
    }

    /**
     * A live beam. struck holds the entity ids already damaged, so a beam that is re-traced every
     * tick still hurts each entity only once over its lifetime.
     */
    private record Beam(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.BeamArt art, long start,
                        Set<Integer> struck) {
    }

    /**
     * A mutable projectile: pos and traveled advance each tick in tickShots. generation and power
     * only change for Atom Splitter children made by split; an original shot has generation 0 and
     * power 1.
     */
    private static final class Shot {
        final ServerLevel level;
        final SlayerArts.Striker striker;
        final NightmareSlayerArtsMagicConfig.ShotArt art;
        final Vec3 dir;
        final long seed;
        /**
         * Entity ids this shot has already struck. Set.add returns false for a repeat, which is
         * how a piercing shot skips anyone it passed through on an earlier tick.
         */
        final Set<Integer> pierced = new HashSet<>();
        Vec3 pos;
        double traveled;
        int generation;
        /**
         * Damage multiplier for both the direct hit and the blast. Each split child gets its
         * parent's power times the configured falloff, so a falloff of 0.5 gives 1, 0.5 and then
         * 0.25 across three generations.
         */
        float power = 1f;

        Shot(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.ShotArt art, Vec3 pos, Vec3 dir, long seed) {
            this.level = level;
            this.striker = striker;
            this.art = art;
            this.pos = pos;
            this.dir = dir;
            this.seed = seed;
        }
    }

    /**
     * A delayed strike on one target that fires once the level's game time reaches strikeAt.
     */
    private record Mark(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.StrikeArt art,
                        LivingEntity target, long strikeAt) {
    }

    /**
     * A delayed blast at a fixed point. Until game time reaches at, tickBursts only pulls enemies
     * toward it; afterwards it detonates once and is removed.
     */
    private record Burst(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.BurstArt art, Vec3 center,
                         long at) {
    }

    /**
     * A ground area with timed pulses. exposure counts pulses per entity id and is only used by
     * Arcane Dragon Ravines and Ice Devil Frozen Floor.
     */
    private record Zone(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.ZoneArt art, Vec3 center,
                        long start, Map<Integer, Integer> exposure) {
    }

    /**
     * A single-target hold. anchor is the target's position at cast time; Tempest Cage uses its y
     * as the base of the height it holds the target at.
     */
    private record Hold(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.HoldArt art,
                        LivingEntity target, long start, Vec3 anchor) {
    }

    /**
     * A ground line that grows from start toward end. travel is the number of ticks the head takes
     * to reach end, born is the cast time, and struck keeps each entity to one hit.
     */
    private record Line(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.LineArt art, Vec3 start,
                        Vec3 end, long born, int travel, Set<Integer> struck) {
    }

    /**
     * A personal shield keyed by the owner's UUID. until is the last game tick on which it still
     * counts, since the checks compare with >=.
     */
    private record Shield(net.minecraft.world.entity.LivingEntity owner, SlayerArts.Striker striker,
                          NightmareSlayerArtsMagicConfig.ShieldArt art, long until) {
    }

    /**
     * A melee buff keyed by the owner's UUID; it counts as active up to and including game time
     * until.
     */
    private record Arms(net.minecraft.world.entity.LivingEntity owner, SlayerArts.Striker striker,
                        NightmareSlayerArtsMagicConfig.ArmsArt art, long until) {
    }

    /**
     * Stones circling the caster. stones goes down both when a stone is fired and when one
     * deflects a hit, and next is the earliest game time at which the next stone may fire.
     */
    private static final class Orbit {
        final ServerLevel level;
        final SlayerArts.Striker striker;
        final NightmareSlayerArtsMagicConfig.OrbitArt art;
        final NightmareSlayerArtsMagicConfig.ShotArt shot;
        final long until;
        int stones;
        long next;

        Orbit(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.OrbitArt art, long until, long next) {
            this.level = level;
            this.striker = striker;
            this.art = art;
            // Stones fire as ordinary shots, so a ShotArt is built once here from the orbit's
            // range plus four, its damage and its effect seconds, and tickOrbits hands it to every
            // Shot it spawns.
            this.shot = NightmareSlayerArtsMagicConfig.ShotArt.of(0, 0, 0, 1, 0, 2.2, art.range + 4, art.damage, false, 0, 0, 0, 0, art.effectSeconds);
            this.until = until;
            // At least one stone even when the config gives zero or less, so a freshly cast orbit
            // never starts empty.
            this.stones = Math.max(1, art.stones);
            this.next = next;
        }
    }

    /**
     * An Invert field. lifted gathers every entity raised during the lift phase, so each of them
     * is slammed at the end even if it drifted out of the radius meanwhile.
     */
    private record Invert(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.InvertArt art,
                          Vec3 center, long start, Set<LivingEntity> lifted) {
    }

    /**
     * Active instances of each shape. The cast methods append to these lists and the tick methods
     * remove finished entries through their iterators.
     */
    private static final List<Cone> CONES = new ArrayList<>();
    private static final List<Beam> BEAMS = new ArrayList<>();
    private static final List<Shot> SHOTS = new ArrayList<>();
    private static final List<Mark> MARKS = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static final List<Zone> ZONES = new ArrayList<>();
    private static final List<Hold> HOLDS = new ArrayList<>();
    private static final List<Line> LINES = new ArrayList<>();
    /**
     * One shield per caster; casting again replaces the old entry through put.
     */
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();
    /**
     * Gold hits counted per target toward encasement, wiped completely every 600 server ticks by
     * tickAll.
     */
    private static final Map<UUID, Integer> GILD = new HashMap<>();
    private static final Map<UUID, Arms> ARMS = new HashMap<>();
    /**
     * One orbit per caster; casting again replaces it, which also resets the stone count.
     */
    private static final Map<UUID, Orbit> ORBITS = new HashMap<>();
    private static final List<Invert> INVERTS = new ArrayList<>();
    /**
     * Per target UUID, a two-slot array: index 0 holds the radiation stacks and index 1 the game
     * time of the last change.
     */
    private static final Map<UUID, long[]> RADIATION = new HashMap<>();

    private static NightmareSlayerArtsMagicConfig cfg() {
        return SlayerArts.cfg();
    }


    /**
     * Returns the config entry for a spell. Any spell not listed falls to default and gets null,
     * which castTicks, magiculeCost and cooldown turn into 0, 0 and 1, and which makes cast return
     * false.
     */
    public static @Nullable NightmareSlayerArtsMagicConfig.Art art(ArcaneSpell spell) {
        NightmareSlayerArtsMagicConfig c = cfg();
        return switch (spell) {
            case BLOOD_DEVIL_RAGE -> c.BloodRage;
            case BLOOD_DEVIL_REAP -> c.BloodReap;
            case BLOOD_DEVIL_HEMORRHAGE -> c.BloodHemorrhage;
            case BLOOD_DEVIL_LANCE -> c.BloodLance;
            case BLOOD_DEVIL_RED_MOON -> c.BloodRedMoon;
            case SAND_DEVIL_RAGE -> c.SandRage;
            case SAND_DEVIL_SPEARS -> c.SandSpears;
            case SAND_DEVIL_QUICKSAND -> c.SandQuicksand;
            case SAND_DEVIL_CANNON -> c.SandCannon;
            case SAND_DEVIL_GREAT_STORM -> c.SandGreatStorm;
            case GOLD_DEVIL_RAGE -> c.GoldRage;
            case GOLD_DEVIL_COINS -> c.GoldCoins;
            case GOLD_DEVIL_AEGIS -> c.GoldAegis;
            case GOLD_DEVIL_VERDICT -> c.GoldVerdict;
            case GOLD_DEVIL_MIDAS -> c.GoldMidas;
            case GRAVITY_GOD_BELLOW -> c.GravityGodBellow;
            case GRAVITY_GOD_PRESS -> c.GravityGodPress;
            case GRAVITY_GOD_PIN -> c.GravityGodPin;
            case GRAVITY_GOD_SINGULARITY -> c.GravityGodSingularity;
            case GRAVITY_GOD_EVENT_HORIZON -> c.GravityGodEventHorizon;
            case NUCLEAR_GOD_BELLOW -> c.NuclearGodBellow;
            case NUCLEAR_GOD_FISSION -> c.NuclearGodFission;
            case NUCLEAR_GOD_LANCE -> c.NuclearGodLance;
            case NUCLEAR_GOD_CHAIN_REACTION -> c.NuclearGodChainReaction;
            case NUCLEAR_GOD_REACTOR_COLLAPSE -> c.NuclearGodReactorCollapse;
            case GRAVITY_DRAGON_ROAR -> c.GravityDragonRoar;
            case GRAVITY_DRAGON_FIST -> c.GravityDragonFist;
            case GRAVITY_DRAGON_WING -> c.GravityDragonWing;
            case GRAVITY_DRAGON_METEOR -> c.GravityDragonMeteor;
            case GRAVITY_DRAGON_ANCHOR -> c.GravityDragonAnchor;
            case GRAVITY_DRAGON_COLLAPSE -> c.GravityDragonCollapse;
            case WOOD_DRAGON_ROAR -> c.WoodDragonRoar;
            case WOOD_DRAGON_ROOT_SPEAR -> c.WoodDragonRootSpear;
            case WOOD_DRAGON_BIND -> c.WoodDragonBind;
            case WOOD_DRAGON_THORN_VOLLEY -> c.WoodDragonThornVolley;
            case WOOD_DRAGON_BARK -> c.WoodDragonBark;
            case WOOD_DRAGON_WORLD_TREE -> c.WoodDragonWorldTree;
            case SPACE_DEVIL_RAGE -> c.SpaceRage;
            case SPACE_DEVIL_RIFT -> c.SpaceRift;
            case SPACE_DEVIL_CUT -> c.SpaceCut;
            case SPACE_DEVIL_LATTICE -> c.SpaceLattice;
            case SPACE_DEVIL_ANNIHILATION -> c.SpaceAnnihilation;
            case LIGHT_GOD_RADIANT_FIST -> c.LightRadiantFist;
            case LIGHT_GOD_MIDDAY_HALO -> c.LightMiddayHalo;
            case DARK_GOD_NIGHTFALL_CLAWS -> c.DarkNightfallClaws;
            case DARK_GOD_ECLIPSE -> c.DarkEclipse;
            case HOLY_DEVIL_CHARGE -> c.HolyCharge;
            case HOLY_DEVIL_FISTS -> c.HolyFists;
            case HOLY_DEVIL_GAZE -> c.HolyGaze;
            case CRYSTAL_DEVIL_SHARDSTEP -> c.CrystalShardstep;
            case CRYSTAL_DEVIL_GAUNTLETS -> c.CrystalGauntlets;
            case CRYSTAL_DEVIL_FAULT -> c.CrystalFault;
            case BLOOD_DEVIL_LUNGE -> c.BloodLunge;
            case BLOOD_DEVIL_CLAW -> c.BloodClaw;
            case BLOOD_DEVIL_VEIN_RAY -> c.BloodVeinRay;
            case SAND_DEVIL_GLIDE -> c.SandGlide;
            case SAND_DEVIL_FANG -> c.SandFang;
            case SAND_DEVIL_COFFIN -> c.SandCoffin;
            case GOLD_DEVIL_RUSH -> c.GoldRush;
            case GOLD_DEVIL_KNUCKLES -> c.GoldKnuckles;
            case GOLD_DEVIL_HOARD -> c.GoldHoard;
            case GRAVITY_GOD_FREEFALL -> c.GravityGodFreefall;
            case GRAVITY_GOD_HEAVY_HAND -> c.GravityGodHeavyHand;
            case GRAVITY_GOD_FAULT_LINE -> c.GravityGodFaultLine;
            case NUCLEAR_GOD_CRITICAL_CHARGE -> c.NuclearGodCriticalCharge;
            case NUCLEAR_GOD_HALF_LIFE -> c.NuclearGodHalfLife;
            case NUCLEAR_GOD_FALLOUT -> c.NuclearGodFallout;
            case GRAVITY_DRAGON_DIVE -> c.GravityDragonDive;
            case GRAVITY_DRAGON_CLAW -> c.GravityDragonClaw;
            case GRAVITY_DRAGON_GRIP -> c.GravityDragonGrip;
            case WOOD_DRAGON_VINE_LASH -> c.WoodDragonVineLash;
            case WOOD_DRAGON_FIST -> c.WoodDragonFist;
            case WOOD_DRAGON_GROVE -> c.WoodDragonGrove;
            case SPACE_DEVIL_BLINK -> c.SpaceBlink;
            case SPACE_DEVIL_VOID_EDGE -> c.SpaceVoidEdge;
            case SPACE_DEVIL_POCKET -> c.SpacePocket;
            case GRAVITY_GOD_WELL -> c.GravityGodWell;
            case GRAVITY_GOD_ORBIT -> c.GravityGodOrbit;
            case GRAVITY_GOD_INVERT -> c.GravityGodInvert;
            case NUCLEAR_GOD_MUSHROOM_CLOUD -> c.NuclearGodMushroomCloud;
            case GRAVITY_GOD_MOONFALL -> c.GravityGodMoonfall;
            case GRAVITY_GOD_ACCRETION -> c.GravityGodAccretion;
            case NUCLEAR_GOD_FUSION_STAR -> c.NuclearGodFusionStar;
            case NUCLEAR_GOD_ATOM_SPLITTER -> c.NuclearGodAtomSplitter;
            case WOOD_DRAGON_VERDANT_SERPENT -> c.WoodDragonVerdantSerpent;
            case FIRE_GOD_BRAND -> c.FireGodBrand;
            case FIRE_GOD_PYRE_WARD -> c.FireGodPyreWard;
            case LIGHTNING_GOD_RODS -> c.LightningGodRods;
            case LIGHTNING_GOD_CONDUCTOR -> c.LightningGodConductor;
            case SKY_GOD_TEMPEST_CAGE -> c.SkyGodTempestCage;
            case SKY_GOD_GALE_WALL -> c.SkyGodGaleWall;
            case ICE_DEVIL_ZEROTH_PRISON -> c.IceDevilZerothPrison;
            case ICE_DEVIL_FROZEN_FLOOR -> c.IceDevilFrozenFloor;
            case FIRE_GOD_RUSH -> c.FireGodRush;
            case LIGHTNING_GOD_FISTS -> c.LightningGodFists;
            case LIGHTNING_GOD_RUSH -> c.LightningGodRush;
            case SKY_GOD_FISTS -> c.SkyGodFists;
            case SKY_GOD_RUSH -> c.SkyGodRush;
            case ICE_DEVIL_RUSH -> c.IceDevilRush;
            case SKY_GOD_CYCLONE -> c.SkyGodCyclone;
            case STAR_DEVIL_RAGE -> c.StarRage;
            case STAR_DEVIL_LANCE -> c.StarLance;
            case STAR_DEVIL_CONSTELLATION -> c.StarConstellation;
            case STAR_DEVIL_MANTLE -> c.StarMantle;
            case STAR_DEVIL_STARFALL -> c.StarStarfall;
            case STAR_DEVIL_RUSH -> c.StarRush;
            case STAR_DEVIL_FISTS -> c.StarFists;
            case STAR_DEVIL_SUPERNOVA -> c.StarSupernova;
            case ARCANE_DRAGON_ROAR -> c.ArcaneDragonRoar;
            case ARCANE_DRAGON_FIST -> c.ArcaneDragonFist;
            case ARCANE_DRAGON_WING -> c.ArcaneDragonWing;
            case ARCANE_DRAGON_DIVE -> c.ArcaneDragonDive;
            case ARCANE_DRAGON_CLAW -> c.ArcaneDragonClaw;
            case ARCANE_DRAGON_REQUIEM -> c.ArcaneDragonRequiem;
            case ARCANE_DRAGON_RAVINES -> c.ArcaneDragonRavines;
            case ARCANE_DRAGON_REWIND -> c.ArcaneDragonRewind;
            default -> null;
        };
    }

    /**
     * Returns the appetite settings for the ten elements listed; every other element gets null.
     */
    public static @Nullable NightmareSlayerArtsMagicConfig.SchoolAppetite appetite(ArcaneSlayerElement element) {
        NightmareSlayerArtsMagicConfig c = cfg();
        return switch (element) {
            case BLOOD_DEVIL -> c.BloodAppetite;
            case SAND_DEVIL -> c.SandAppetite;
            case GOLD_DEVIL -> c.GoldAppetite;
            case GRAVITY_GOD -> c.GravityGodAppetite;
            case NUCLEAR_GOD -> c.NuclearGodAppetite;
            case GRAVITY_DRAGON -> c.GravityDragonAppetite;
            case WOOD_DRAGON -> c.WoodDragonAppetite;
            case SPACE_DEVIL -> c.SpaceAppetite;
            case STAR_DEVIL -> c.StarAppetite;
            case ARCANE_DRAGON -> c.ArcaneDragonAppetite;
            default -> null;
        };
    }


    /**
     * Returns 0 for an item the element cannot eat and a higher tier for richer items. The same
     * item can count for several elements: ANCIENT_DEBRIS is tier 3 for both Gravity God and
     * Nuclear God, while Gravity Dragon has no tier 1 item and only accepts OBSIDIAN (2) or
     * CRYING_OBSIDIAN (3). Gold Devil defers to SlayerFuel's gold kind.
     */
    public static int foodTier(ArcaneSlayerElement element, ItemStack stack) {
        return switch (element) {
            case BLOOD_DEVIL -> stack.is(Items.CHICKEN) || stack.is(Items.RABBIT) ? 1
                    : (stack.is(Items.BEEF) || stack.is(Items.PORKCHOP) || stack.is(Items.MUTTON) ? 2 : 0);
            case SAND_DEVIL -> stack.is(Items.SAND) || stack.is(Items.RED_SAND) ? 1
                    : (stack.is(Items.SANDSTONE) || stack.is(Items.RED_SANDSTONE) ? 2 : 0);
            case GOLD_DEVIL -> SlayerFuel.Kind.GOLD.tier(stack);
            case GRAVITY_GOD -> stack.is(Items.END_STONE) || stack.is(Items.END_STONE_BRICKS) ? 1
                    : (stack.is(Items.OBSIDIAN) ? 2
                    : (stack.is(Items.CRYING_OBSIDIAN) || stack.is(Items.ANCIENT_DEBRIS) ? 3 : 0));
            case NUCLEAR_GOD -> stack.is(Items.MAGMA_CREAM) ? 1
                    : (stack.is(Items.NETHERITE_SCRAP) ? 2 : (stack.is(Items.ANCIENT_DEBRIS) ? 3 : 0));
            case GRAVITY_DRAGON -> stack.is(Items.OBSIDIAN) ? 2
                    : (stack.is(Items.CRYING_OBSIDIAN) ? 3 : 0);
            case WOOD_DRAGON -> stack.is(ItemTags.LEAVES) || stack.is(ItemTags.SAPLINGS) || stack.is(Items.STICK) ? 1
                    : (stack.is(ItemTags.LOGS) ? 2 : 0);
            case SPACE_DEVIL -> stack.is(Items.CHORUS_FRUIT) || stack.is(Items.POPPED_CHORUS_FRUIT) ? 1
                    : (stack.is(Items.ENDER_PEARL) || stack.is(Items.ENDER_EYE) ? 2
                    : (stack.is(Items.SHULKER_SHELL) ? 3 : 0));
            case STAR_DEVIL -> stack.is(Items.GLOWSTONE_DUST) ? 1
                    : (stack.is(Items.GLOWSTONE) || stack.is(Items.AMETHYST_SHARD) ? 2
                    : (stack.is(Items.NETHER_STAR) ? 3 : 0));
            default -> 0;
        };
    }

    /**
     * Only Blood Devil requires sneaking to eat.
     */
    public static boolean foodNeedsSneak(ArcaneSlayerElement element) {
        return element == ArcaneSlayerElement.BLOOD_DEVIL;
    }

    public static int castTicks(ArcaneSpell spell) {
        NightmareSlayerArtsMagicConfig.Art art = art(spell);
        return art == null ? 0 : art.castTicks();
    }

    public static double magiculeCost(ArcaneSpell spell) {
        NightmareSlayerArtsMagicConfig.Art art = art(spell);
        return art == null ? 0 : art.magiculeCost();
    }

    public static int cooldown(ArcaneSpell spell) {
        NightmareSlayerArtsMagicConfig.Art art = art(spell);
        // Falls back to 1 rather than 0 when a spell has no art.
        return art == null ? 1 : art.cooldown();
    }

    // Only arts with a long enough cast get a charge-up visual bit.
    public static long chargeBit(ArcaneSpell spell) {
        NightmareSlayerArtsMagicConfig.Art art = art(spell);
        // Arts cast in fewer than 16 ticks get 0, so an art with castTicks 15 shows no charge-up
        // while one with 16 does.
        if (art == null || art.castTicks() < 16) {
            return 0L;
        }
        // Light, Dark, Holy and Crystal each return their own fixed constant; Fire, Lightning, Sky
        // and Ice return 0; every other element gets the bit the packet class derives from its
        // school index.
        return switch (spell.element()) {
            case LIGHT_GOD -> 262144L;
            case DARK_GOD -> 524288L;
            case HOLY_DEVIL -> 1048576L;
            case CRYSTAL_DEVIL -> 2097152L;
            case FIRE_GOD, LIGHTNING_GOD, SKY_GOD, ICE_DEVIL -> 0L;
            default -> ArcaneSlayerFxPacket.chargeBit(school(spell.element()));
        };
    }


    /**
     * Only strike and hold arts need a target to start. For any other art, or when the configured
     * range is zero or less, the spell may always start; otherwise an entity must be under the
     * caster's look within that range.
     */
    public static boolean canStart(LivingEntity entity, ArcaneSpell spell) {
        NightmareSlayerArtsMagicConfig.Art art = art(spell);
        double range = art instanceof NightmareSlayerArtsMagicConfig.StrikeArt strike ? strike.range
                : art instanceof NightmareSlayerArtsMagicConfig.HoldArt hold ? hold.range : 0;
        return range <= 0 || DragonSlayerKit.lookTarget(entity, range) != null;
    }


    /**
     * Dispatches on the art's config type and returns whether the spell took effect: false when
     * the spell has no art, when mark or hold finds no target, or when rewind reports failure;
     * every other listed shape returns true.
     */
    public static boolean cast(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.Art art = art(striker.spell());
        if (art instanceof NightmareSlayerArtsMagicConfig.ConeArt cone) return cone(level, striker, cone);
        if (art instanceof NightmareSlayerArtsMagicConfig.BeamArt beam) return beam(level, striker, beam);
        if (art instanceof NightmareSlayerArtsMagicConfig.ShotArt shot) return shoot(level, striker, shot);
        if (art instanceof NightmareSlayerArtsMagicConfig.StrikeArt strike) return mark(level, striker, strike);
        if (art instanceof NightmareSlayerArtsMagicConfig.BurstArt burst) return burst(level, striker, burst);
        if (art instanceof NightmareSlayerArtsMagicConfig.ZoneArt zone) return zone(level, striker, zone);
        if (art instanceof NightmareSlayerArtsMagicConfig.HoldArt hold) return hold(level, striker, hold);
        if (art instanceof NightmareSlayerArtsMagicConfig.LineArt line) return line(level, striker, line);
        if (art instanceof NightmareSlayerArtsMagicConfig.ShieldArt shield) return shield(level, striker, shield);
        if (art instanceof NightmareSlayerArtsMagicConfig.SlamArt slam) return slam(level, striker, slam);
        if (art instanceof NightmareSlayerArtsMagicConfig.RushArt rush) return rush(level, striker, rush);
        if (art instanceof NightmareSlayerArtsMagicConfig.ArmsArt arms) return arms(level, striker, arms);
        if (art instanceof NightmareSlayerArtsMagicConfig.OrbitArt orbit) return orbit(level, striker, orbit);
        if (art instanceof NightmareSlayerArtsMagicConfig.InvertArt invert) return invert(level, striker, invert);
        if (art instanceof NightmareSlayerArtsMagicConfig.RewindArt) {
            return ArcaneDragon.rewind(level, striker.caster());
        }
        if (art instanceof NightmareSlayerArtsMagicConfig.TornadoArt tornado) {
            SlayerTornadoes.launch(level, striker.caster(),
                    (target, amount) -> {
                        boolean struck = striker.pulse(target, amount);
                        if (struck) {
                            touch(striker, target, amount, tornado.effectSeconds);
                        }
                        return struck;
                    },
                    tornado, school(striker.element()));
            castSound(level, striker.caster().position(), striker.element());
            return true;
        }
        return false;
    }

    /**
     * Lasts durationSeconds times 20 ticks and may first fire after fireTicks. For example, a cast
     * at game time 1000 with 10 seconds and 15 fire ticks gives until 1200 and next 1015; both
     * settings are raised to at least 1.
     */
    private static boolean orbit(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.OrbitArt art) {
        LivingEntity caster = striker.caster();
        long now = level.getGameTime();
        Orbit orbit = new Orbit(level, striker, art, now + Math.max(1, art.durationSeconds) * 20L, now + Math.max(1, art.fireTicks));
        ORBITS.put(caster.getUUID(), orbit);
        orbitFx(orbit);
        Vec3 at = caster.position();
        castSound(level, at, striker.element());
        sound(level, at, net.minecraft.sounds.SoundEvents.STONE_BREAK, 2f, 0.5f);
        sound(level, at, net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.2f, 0.6f);
        return true;
    }

    private static void orbitFx(Orbit orbit) {
        LivingEntity caster = orbit.striker.caster();
        // Sends the ticks left while stones remain and 0 once they are gone. The seed is the
        // caster id times 31, so every refresh of the same ring sends the same seed.
        int left = (int) Math.max(0, orbit.until - orbit.level.getGameTime());
        Vec3 at = caster.position();
        SlayerArts.fx(orbit.level, at, new ArcaneSlayerFxPacket(kind(14, orbit.striker), caster.getId(), -1,
                at, at, orbit.stones > 0 ? left : 0, orbit.stones, (float) orbit.art.radius, caster.getId() * 31L));
    }

    /**
     * Called when the orbit's owner is about to take a hit; returns true when a stone blocks it.
     * It compares the stored caster object and not only the UUID, so another entity instance with
     * the same UUID gets no protection. The block also needs stones left, an unexpired orbit and a
     * random roll below blockChance, and each block uses up one stone.
     */
    public static boolean deflect(LivingEntity target) {
        Orbit orbit = ORBITS.get(target.getUUID());
        if (orbit == null || orbit.striker.caster() != target || orbit.stones <= 0
                || target.level().getGameTime() > orbit.until
                || target.getRandom().nextDouble() >= orbit.art.blockChance) {
            return false;
        }
        orbit.stones--;
        orbitFx(orbit);
        Vec3 at = target.getBoundingBox().getCenter();
        SlayerArts.fx(orbit.level, at, new ArcaneSlayerFxPacket(kind(3, orbit.striker), target.getId(), -1,
                at, target.getLookAngle(), 0, 1f, 0, target.getRandom().nextLong()));
        sound(orbit.level, at, net.minecraft.sounds.SoundEvents.STONE_HIT, 1.4f, 0.6f);
        return true;
    }

    /**
     * Centers the field on the caster's aim point within range and starts the lift phase that
     * tickInverts runs. liftTicks is raised to at least 1 for the visual.
     */
    private static boolean invert(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.InvertArt art) {
        LivingEntity caster = striker.caster();
        Vec3 center = SlayerArts.aimPoint(level, caster, art.range);
        int lift = Math.max(1, art.liftTicks);
        INVERTS.add(new Invert(level, striker, art, center, level.getGameTime(), new HashSet<>()));
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(kind(15, striker), caster.getId(), -1,
                center, center, lift, (float) art.radius, 0, caster.getRandom().nextLong()));
        castSound(level, center, striker.element());
        sound(level, center, net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, 2f, 0.5f);
        return true;
    }

    /**
     * Adds radiation stacks to a target and sets off a meltdown at the threshold. With
     * decaySeconds 5, a target last irradiated more than 100 ticks ago starts again from 0. With
     * meltdownStacks 10 and 8 stored stacks, two more stacks reach 10, the count resets to 0 and
     * meltdown runs. An active Critical Mass toggle multiplies incoming stacks first.
     */
    public static void irradiate(SlayerArts.Striker striker, LivingEntity target, int stacks) {
        if (stacks <= 0 || !target.isAlive() || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        NightmareSlayerArtsMagicConfig.NuclearTraits c = cfg().NuclearTraits;
        if (SlayerArts.toggled(striker.caster(), ArcaneSpell.NUCLEAR_GOD_CRITICAL_MASS)) {
            stacks *= Math.max(1, cfg().CriticalMass.stackMultiplier);
        }
        long now = level.getGameTime();
        // A new entry is stamped with the current time, so the decay check below never clears the
        // very first hit.
        long[] entry = RADIATION.computeIfAbsent(target.getUUID(), id -> new long[]{0, now});
        if (now - entry[1] > Math.max(1, c.decaySeconds) * 20L) {
            entry[0] = 0;
        }
        entry[0] += stacks;
        entry[1] = now;
        // The count is reset before meltdown runs, so the target starts the next cycle from zero.
        if (entry[0] >= Math.max(1, c.meltdownStacks)) {
            entry[0] = 0;
            meltdown(level, striker, target, c);
        }
    }

    /**
     * Deals meltdown damage to the target and spreads stacks to nearby enemies without recursing.
     * Spread is capped at one below the threshold and never calls irradiate, so it can't chain
     * into further meltdowns: with meltdownStacks 10 and spreadStacks 4, a neighbour at 8 ends at
     * min(9, 12) = 9.
     */
    private static void meltdown(ServerLevel level, SlayerArts.Striker striker, LivingEntity target, NightmareSlayerArtsMagicConfig.NuclearTraits c) {
        Vec3 at = target.getBoundingBox().getCenter();
        striker.pulse(target, c.meltdownDamage);
        long now = level.getGameTime();
        int cap = Math.max(1, c.meltdownStacks) - 1;
        // The box is one block larger than the radius; DragonSlayerKit.inside then makes the exact
        // radius test.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(c.meltdownRadius + 1.0),
                e -> e != target && DragonSlayerKit.enemy(striker.caster(), e))) {
            if (!DragonSlayerKit.inside(other, at, c.meltdownRadius)) {
                continue;
            }
            long[] entry = RADIATION.computeIfAbsent(other.getUUID(), id -> new long[]{0, now});
            entry[0] = Math.min(cap, entry[0] + Math.max(0, c.spreadStacks));
            entry[1] = now;
            effect(other, TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), 4f, 0);
        }
        SlayerArts.fx(level, at, new ArcaneSlayerFxPacket(kind(16, striker), striker.caster().getId(),
                target.getId(), at, at, 0, (float) c.meltdownRadius, 0, target.getRandom().nextLong()));
        sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2f, 1.3f);
        sound(level, at, net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, 1.6f, 1.6f);
    }

    /**
     * Passive damage around the owner. It only runs while the cherenkov option is on and the owner
     * yields a striker for the Nuclear God divine aura; each call pulses every enemy within
     * cherenkovRadius of the owner's mid-body and adds one radiation stack to each.
     */
    public static void cherenkov(LivingEntity owner) {
        NightmareSlayerArtsMagicConfig.NuclearTraits c = cfg().NuclearTraits;
        if (!c.cherenkov || !(owner.level() instanceof ServerLevel level)) {
            return;
        }
        SlayerArts.Striker striker = SlayerArts.striker(owner, ArcaneSpell.NUCLEAR_GOD_DIVINE_AURA);
        if (striker == null) {
            return;
        }
        Vec3 at = owner.position().add(0, owner.getBbHeight() * 0.5, 0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(c.cherenkovRadius + 1.0),
                e -> DragonSlayerKit.enemy(owner, e))) {
            if (DragonSlayerKit.inside(target, at, c.cherenkovRadius)) {
                striker.pulse(target, c.cherenkovDamage);
                irradiate(striker, target, 1);
            }
        }
    }

    /**
     * Damages everyone along the dash path before teleporting, so targets are found on the segment
     * from the start point to the end point at the caster's mid-height. The hit radius is widened
     * by half the caster's width, and fall damage is suppressed for 40 ticks after landing.
     */
    private static boolean rush(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.RushArt art) {
        LivingEntity caster = striker.caster();
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 from = caster.position();
        Vec3 to = DragonSlayerKit.dashEnd(level, caster, look, art.distance);
        double mid = caster.getBbHeight() * 0.5;
        for (LivingEntity target : DragonSlayerKit.along(level, caster,
                from.add(0, mid, 0), to.add(0, mid, 0), art.radius + caster.getBbWidth() * 0.5)) {
            strike(striker, target, art.damage, art.effectSeconds);
            if (art.knockback > 0) {
                DragonSlayerKit.push(target, look, art.knockback);
            }
        }
        // The teleport comes after the path sweep, since along measures from the caster's old
        // position.
        caster.teleportTo(to.x, to.y, to.z);
        caster.fallDistance = 0;
        DragonSlayerKit.noFall(caster, 40);
        SlayerArts.fx(level, from, new ArcaneSlayerFxPacket(kind(12, striker), caster.getId(), -1,
                from.add(0, mid, 0), to.add(0, mid, 0), 0, caster.getBbHeight(), 0, caster.getRandom().nextLong()));
        castSound(level, from, striker.element());
        sound(level, from, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.3f);
        impactSound(level, to, striker.element());
        return true;
    }

    private static boolean arms(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.ArmsArt art) {
        LivingEntity caster = striker.caster();
        // Duration in ticks is durationSeconds times 20, with at least 1 second; the same tick
        // count goes in the packet so the client effect lasts as long as the buff.
        int ticks = Math.max(1, art.durationSeconds) * 20;
        ARMS.put(caster.getUUID(), new Arms(caster, striker, art, level.getGameTime() + ticks));
        Vec3 at = caster.position().add(0, caster.getBbHeight() * 0.6, 0);
        SlayerArts.fx(level, at, new ArcaneSlayerFxPacket(kind(13, striker), caster.getId(), -1,
                at, at, ticks, caster.getBbHeight(), caster.getBbWidth(), caster.getRandom().nextLong()));
        castSound(level, at, striker.element());
        sound(level, at, net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1f, 1.2f);
        return true;
    }

    /**
     * True only while the stored owner is this very entity object and game time has not passed
     * until, that tick included.
     */
    public static boolean armed(LivingEntity entity) {
        Arms arms = ARMS.get(entity.getUUID());
        return arms != null && arms.owner() == entity && arms.until() >= entity.level().getGameTime();
    }

    /**
     * Adds an element hit to each melee swing while arms are active. The bonus is bonusDamage plus
     * a share of the swing: with bonusDamage 4, bonusShare 0.25 and an 8 damage swing it is 4 + 2
     * = 6. The bonus is queued through queueHit instead of being dealt inside the current damage
     * event, and touch applies the element follow-up.
     */
    public static void onMelee(LivingEntity attacker, LivingEntity target, float amount) {
        if (!armed(attacker) || !(attacker.level() instanceof ServerLevel level)) {
            return;
        }
        // Never null here, because armed just found the entry.
        Arms arms = ARMS.get(attacker.getUUID());
        NightmareSlayerArtsMagicConfig.ArmsArt art = arms.art();
        float bonus = art.bonusDamage + (float) (amount * Math.max(0, art.bonusShare));
        SlayerArts.queueHit(arms.striker(), target, bonus);
        touch(arms.striker(), target, bonus, art.effectSeconds);
        Vec3 at = target.getBoundingBox().getCenter();
        SlayerArts.fx(level, at, new ArcaneSlayerFxPacket(kind(3, arms.striker()), attacker.getId(), -1,
                at, attacker.getLookAngle(), 0, 0.9f, 0, attacker.getRandom().nextLong()));
        impactSound(level, at, arms.striker().element());
    }

    static int school(ArcaneSlayerElement element) {
        return ArcaneSlayerFxPacket.schoolOfOrdinal(element.ordinal());
    }

    /**
     * Combines a per-shape form number with the striker's school into the packet's kind value.
     */
    static int kind(int form, SlayerArts.Striker striker) {
        return ArcaneSlayerFxPacket.schoolKind(form, school(striker.element()));
    }


    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to everyone nearby, in the PLAYERS category.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Elements without a case, such as the fire, lightning, sky and ice gods, play no cast sound.
     */
    private static void castSound(ServerLevel level, Vec3 at, ArcaneSlayerElement element) {
        switch (element) {
            case BLOOD_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT, 1.8f, 1.1f);
            case SAND_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.SAND_BREAK, 2f, 0.6f);
            case GOLD_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.CHAIN_BREAK, 1.6f, 1.3f);
            case GRAVITY_GOD, GRAVITY_DRAGON -> sound(level, at, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_CHARGE, 1.4f, 0.6f);
            case NUCLEAR_GOD -> sound(level, at, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 1.8f, 0.6f);
            case WOOD_DRAGON -> sound(level, at, net.minecraft.sounds.SoundEvents.WOOD_BREAK, 2f, 0.6f);
            case SPACE_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, 1.6f, 0.5f);
            case STAR_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 2f, 1.8f);
            case ARCANE_DRAGON -> sound(level, at, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 1.4f, 0.7f);
            case LIGHT_GOD -> sound(level, at, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 1.6f, 1.6f);
            case DARK_GOD -> sound(level, at, net.minecraft.sounds.SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.2f, 0.6f);
            case HOLY_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.BELL_BLOCK, 1.4f, 0.8f);
            case CRYSTAL_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK, 1.8f, 0.6f);
            default -> {
            }
        }
    }

    private static void impactSound(ServerLevel level, Vec3 at, ArcaneSlayerElement element) {
        switch (element) {
            case BLOOD_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.SCULK_BLOCK_BREAK, 2f, 0.7f);
            case SAND_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.SAND_BREAK, 2.4f, 0.5f);
            case GOLD_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.ANVIL_LAND, 1.2f, 1.4f);
            case GRAVITY_GOD, GRAVITY_DRAGON -> sound(level, at, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 1.6f, 0.7f);
            case NUCLEAR_GOD -> sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2.4f, 0.6f);
            case WOOD_DRAGON -> sound(level, at, net.minecraft.sounds.SoundEvents.AZALEA_LEAVES_BREAK, 2.4f, 0.6f);
            case SPACE_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.ENDER_EYE_DEATH, 2.4f, 0.5f);
            case STAR_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 2.4f, 0.6f);
            case ARCANE_DRAGON -> sound(level, at, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 2f, 0.6f);
            case LIGHT_GOD -> sound(level, at, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 2f, 1.6f);
            case DARK_GOD -> sound(level, at, net.minecraft.sounds.SoundEvents.SCULK_CLICKING, 2f, 0.5f);
            case HOLY_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.BELL_RESONATE, 1.6f, 1.2f);
            case CRYSTAL_DEVIL -> sound(level, at, net.minecraft.sounds.SoundEvents.AMETHYST_CLUSTER_BREAK, 2f, 0.8f);
            default -> {
            }
        }
    }

    /**
     * Converts seconds to ticks with rounding, so 2.5 seconds becomes 50 ticks. It does nothing
     * for zero or negative durations or dead targets, and clamps a negative amplifier to 0.
     */
    private static void effect(LivingEntity target, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect,
                               float seconds, int amplifier) {
        if (seconds <= 0 || !target.isAlive()) {
            return;
        }
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, Math.round(seconds * 20), Math.max(0, amplifier), false, true, true));
    }

    /**
     * Applies the element's follow-up after a hit has landed. Blood heals the caster by amount
     * times the striker's scale times the lifesteal share, so 10 damage at scale 1.5 with share
     * 0.1 heals 1.5. Nuclear and Star also leave a hazard patch at the target's feet, and Nuclear
     * adds one radiation stack, which can trigger a meltdown from this call.
     */
    private static void touch(SlayerArts.Striker striker, LivingEntity target, float amount, float seconds) {
        switch (striker.element()) {
            case BLOOD_DEVIL -> {
                effect(target, com.github.ixrotro.trnightmare.registry.NightmareMobEffects.BLEEDING, seconds, 0);
                double share = Math.max(0, cfg().SchoolTuning.bloodLifesteal);
                if (share > 0) {
                    striker.caster().heal((float) (amount * striker.scale() * share));
                }
            }
            case SAND_DEVIL -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), seconds, 3);
            case GOLD_DEVIL -> gild(striker, target);
            case GRAVITY_GOD -> effect(target, com.github.ixrotro.trnightmare.registry.NightmareMobEffects.HEAVY_GRAVITY, seconds, 0);
            case GRAVITY_DRAGON -> effect(target, com.github.ixrotro.trnightmare.registry.NightmareMobEffects.HEAVY_GRAVITY, seconds, 0);
            case NUCLEAR_GOD -> {
                SlayerHazards.afflict(target, striker.caster(), true, Math.max(1, cfg().Hazards.hitSeconds) * 20);
                if (target.level() instanceof ServerLevel hazardLevel) {
                    SlayerHazards.lingerAt(hazardLevel, striker.caster(), striker.element(), target.position(),
                            cfg().Hazards.hitPatchRadius, cfg().Hazards.hitPatchTicks);
                }
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), seconds, 0);
                irradiate(striker, target, 1);
            }
            case WOOD_DRAGON -> effect(target, com.github.ixrotro.trnightmare.registry.NightmareMobEffects.VINE_ROOTED, seconds, 0);
            case SPACE_DEVIL -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), seconds, 0);
            case STAR_DEVIL -> {
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), seconds, 0);
                SlayerHazards.afflict(target, striker.caster(), false, Math.max(1, cfg().Hazards.hitSeconds) * 20);
                if (target.level() instanceof ServerLevel hazardLevel) {
                    SlayerHazards.lingerAt(hazardLevel, striker.caster(), striker.element(), target.position(),
                            cfg().Hazards.hitPatchRadius, cfg().Hazards.hitPatchTicks);
                }
            }
            case ARCANE_DRAGON -> {
                // Fear is capped at two seconds, whatever the art's effect length; the extra
                // Arcane affliction only applies to the Fist, Wing and Claw spells.
                effect(target, TensuraMobEffects.getReference(TensuraMobEffects.FEAR), Math.min(seconds, 2f), 0);
                ArcaneSpell spell = striker.spell();
                if (spell == ArcaneSpell.ARCANE_DRAGON_FIST || spell == ArcaneSpell.ARCANE_DRAGON_WING
                        || spell == ArcaneSpell.ARCANE_DRAGON_CLAW) {
                    ArcaneDragon.afflict(striker.caster(), target, seconds);
                }
            }
            case LIGHT_GOD -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS), seconds, 0);
            case DARK_GOD -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS), seconds, 0);
            case HOLY_DEVIL -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE), seconds, 0);
            case CRYSTAL_DEVIL -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), seconds, 0);
            case FIRE_GOD -> SlayerArts.blackBurn(striker, target, seconds);
            case LIGHTNING_GOD -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), seconds, 0);
            case SKY_GOD -> effect(target, TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), seconds, 2);
            case ICE_DEVIL -> SlayerArts.chill(target, Math.round(seconds * 20), 1);
            default -> {
            }
        }
    }


    /**
     * Counts gold hits per target. merge returns the new total, so with goldGildStacks 5 the fifth
     * hit removes the counter and encases the target, and the sixth hit starts again from 1.
     */
    private static void gild(SlayerArts.Striker striker, LivingEntity target) {
        NightmareSlayerArtsMagicConfig.SchoolTuning c = cfg().SchoolTuning;
        int stacks = GILD.merge(target.getUUID(), 1, Integer::sum);
        if (stacks >= Math.max(1, c.goldGildStacks)) {
            GILD.remove(target.getUUID());
            encase(striker, target, c.goldEncaseTicks);
        }
    }

    /**
     * Seals healing and adds ICE_ENCASED for the given ticks with ambient, visible particles and
     * icon all off. Zero or negative ticks, a dead target or a client-side level leave the target
     * untouched.
     */
    private static void encase(SlayerArts.Striker striker, LivingEntity target, int ticks) {
        if (ticks <= 0 || !target.isAlive() || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        SlayerArts.sealHealing(target, ticks);
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                com.github.ixrotro.trnightmare.registry.NightmareMobEffects.ICE_ENCASED, ticks, 0, false, false, false));
        SlayerArts.fx(level, target.position(), new ArcaneSlayerFxPacket(kind(10, striker), -1, target.getId(),
                target.position(), target.position(), ticks, target.getBbHeight(), target.getBbWidth(), target.getId()));
    }


    /**
     * The element follow-up only runs when pulse reports the hit landed, so blocked or ignored
     * hits add no effects, stacks or lifesteal.
     */
    private static void strike(SlayerArts.Striker striker, LivingEntity target, float amount, float seconds) {
        if (striker.pulse(target, amount)) {
            touch(striker, target, amount, seconds);
        }
    }

    /**
     * Pulls each carriable enemy within radius one push of length pull toward center per call; a
     * pull of zero or less does nothing. Targets whose center is within half a block of the point
     * (squared distance 0.25) are left alone, so no one is pushed through the center. hurtMarked
     * makes the server send the new velocity to clients.
     */
    private static void pullToward(ServerLevel level, LivingEntity caster, Vec3 center, double radius, double pull) {
        if (pull <= 0) {
            return;
        }
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                e -> DragonSlayerKit.enemy(caster, e))) {
            if (!DragonSlayerKit.carriable(target) || !DragonSlayerKit.inside(target, center, radius)) {
                continue;
            }
            Vec3 in = center.subtract(target.getBoundingBox().getCenter());
            if (in.lengthSqr() > 0.25) {
                Vec3 step = in.normalize().scale(pull);
                target.push(step.x, step.y, step.z);
                target.hurtMarked = true;
            }
        }
    }


    /**
     * Ray-casts from the eye along the look direction against block colliders, ignoring fluids,
     * and returns the first block hit or the full-length point when nothing is hit.
     */
    private static Vec3 beamEnd(ServerLevel level, LivingEntity caster, double length) {
        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().normalize().scale(length));
        net.minecraft.world.level.ClipContext context = new net.minecraft.world.level.ClipContext(eye, end,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster);
        net.minecraft.world.phys.BlockHitResult hit = level.clip(context);
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? end : hit.getLocation();
    }

    /**
     * Spends stored Arcane Dragon charges to scale the striker. With perCharge 0.2 and 3 charges
     * spent, scale 1 becomes 1.6; with no charges spent the same striker is returned unchanged. A
     * negative perCharge is treated as 0.
     */
    private static SlayerArts.Striker arcane(SlayerArts.Striker striker, double perCharge) {
        int spent = ArcaneDragon.consume(striker.caster());
        if (spent <= 0) {
            return striker;
        }
        return new SlayerArts.Striker(striker.magic(), striker.instance(), striker.caster(), striker.mode(),
                striker.spell(), striker.scale() * (1f + (float) (Math.max(0, perCharge) * spent)));
    }


    /**
     * Roar charges are spent first so the whole cone uses the scaled striker. Each caster has at
     * most one cone: any earlier one is removed before the new one is added, and the visual lasts
     * pulses times pulseTicks.
     */
    private static boolean cone(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.ConeArt art) {
        if (striker.spell() == ArcaneSpell.ARCANE_DRAGON_ROAR) {
            striker = arcane(striker, cfg().ArcaneTuning.roarChargeBonus);
        }
        LivingEntity caster = striker.caster();
        CONES.removeIf(c -> c.striker().caster() == caster);
        CONES.add(new Cone(level, striker, art, level.getGameTime(), new HashSet<>()));
        Vec3 eye = caster.getEyePosition();
        SlayerArts.fx(level, eye, new ArcaneSlayerFxPacket(kind(0, striker), caster.getId(), -1, eye, eye,
                Math.max(1, art.pulses) * Math.max(1, art.pulseTicks), (float) art.length,
                (float) DragonSlayerKit.clampCone(art.coneDegrees), caster.getRandom().nextLong()));
        castSound(level, eye, striker.element());
        sound(level, eye, net.minecraft.sounds.SoundEvents.WITHER_SHOOT, 0.8f, 0.6f);
        return true;
    }


    /**
     * Like cone, there is one beam per caster, and Requiem first spends Arcane charges. The
     * packet's end point comes from beamEnd at cast time, while tickBeams re-traces the beam every
     * tick as the caster turns.
     */
    private static boolean beam(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.BeamArt art) {
        boolean requiem = striker.spell() == ArcaneSpell.ARCANE_DRAGON_REQUIEM;
        if (requiem) {
            striker = arcane(striker, cfg().ArcaneTuning.requiemChargeBonus);
        }
        LivingEntity caster = striker.caster();
        BEAMS.removeIf(b -> b.striker().caster() == caster);
        BEAMS.add(new Beam(level, striker, art, level.getGameTime(), new HashSet<>()));
        Vec3 eye = caster.getEyePosition();
        if (requiem) {
            sound(level, eye, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 3f, 0.5f);
        }
        SlayerArts.fx(level, eye, new ArcaneSlayerFxPacket(kind(requiem ? 27 : 1, striker), caster.getId(), -1, eye,
                beamEnd(level, caster, art.length), Math.max(1, art.durationTicks),
                (float) art.radius, (float) art.length, caster.getRandom().nextLong()));
        castSound(level, eye, striker.element());
        sound(level, eye, net.minecraft.sounds.SoundEvents.WITHER_SHOOT, 0.9f, 0.8f);
        return true;
    }


    /**
     * Fires count shots spread evenly in yaw across the fan. With 3 shots and 30 degrees, k is
     * -0.5, 0 and 0.5, so the directions turn -15, 0 and +15 degrees around the vertical axis. A
     * single shot has k 0 and flies straight. Each shot starts one block ahead of the eye and 0.1
     * lower, and speed is kept at 0.1 or more.
     */
    private static boolean shoot(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.ShotArt art) {
        LivingEntity caster = striker.caster();
        Vec3 look = caster.getLookAngle().normalize();
        int count = Math.max(1, art.shots);
        double fan = Math.toRadians(Mth.clamp(art.fanDegrees, 0, 180));
        double speed = Math.max(0.1, art.speed);
        for (int i = 0; i < count; i++) {
            double k = count == 1 ? 0 : (i / (count - 1.0)) - 0.5;
            Vec3 dir = look.yRot((float) (k * fan)).normalize();
            Vec3 pos = caster.getEyePosition().add(dir.scale(1.0)).add(0, -0.1, 0);
            long seed = caster.getRandom().nextLong();
            SHOTS.add(new Shot(level, striker, art, pos, dir, seed));
            SlayerArts.fx(level, pos, new ArcaneSlayerFxPacket(kind(2, striker), caster.getId(), -1, pos, dir,
                    0, (float) speed, (float) art.range, seed));
        }
        castSound(level, caster.getEyePosition(), striker.element());
        sound(level, caster.getEyePosition(), net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT, 0.8f, 0.8f);
        return true;
    }


    /**
     * Needs an entity under the caster's look within range, otherwise it fails. Delay is at least
     * one tick. Constellation takes over here and chains several marks instead of placing one.
     */
    private static boolean mark(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.StrikeArt art) {
        LivingEntity caster = striker.caster();
        LivingEntity target = DragonSlayerKit.lookTarget(caster, art.range);
        if (target == null) {
            return false;
        }
        int delay = Math.max(1, art.delayTicks);
        if (striker.spell() == ArcaneSpell.STAR_DEVIL_CONSTELLATION) {
            constellation(level, striker, art, target, delay);
            return true;
        }
        MARKS.add(new Mark(level, striker, art, target, level.getGameTime() + delay));
        SlayerArts.fx(level, target.position(), new ArcaneSlayerFxPacket(kind(4, striker), caster.getId(), target.getId(),
                target.position(), target.position(), delay, target.getBbHeight(), target.getBbWidth(), caster.getRandom().nextLong()));
        castSound(level, target.position(), striker.element());
        return true;
    }

    /**
     * Builds a chain by picking, from the last star, the nearest enemy not yet chosen, until
     * constellationStars is reached or no one is in reach. Damage grows with the chain: a link
     * bonus of 0.25 and 4 stars give a scale of 1.75 for every mark. Marks fire one after another:
     * with delay 20 and stagger 5 the waits are 20, 25, 30 and 35, and each link visual runs from
     * the previous star.
     */
    private static void constellation(ServerLevel level, SlayerArts.Striker striker,
                                      NightmareSlayerArtsMagicConfig.StrikeArt art, LivingEntity first, int delay) {
        LivingEntity caster = striker.caster();
        NightmareSlayerArtsMagicConfig.StarTuning c = cfg().StarTuning;
        List<LivingEntity> stars = new ArrayList<>();
        stars.add(first);
        int max = Math.max(1, c.constellationStars);
        double reach = Math.max(1, c.constellationLinkRange);
        LivingEntity last = first;
        while (stars.size() < max) {
            LivingEntity next = null;
            // Starting from the squared reach means only enemies inside a sphere of that radius
            // qualify, even though the search box is a cube.
            double best = reach * reach;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, last.getBoundingBox().inflate(reach),
                    e -> DragonSlayerKit.enemy(caster, e) && !stars.contains(e))) {
                double d = e.distanceToSqr(last);
                if (d < best) {
                    best = d;
                    next = e;
                }
            }
            if (next == null) {
                break;
            }
            stars.add(next);
            last = next;
        }
        float scale = 1f + (float) Math.max(0, c.constellationLinkBonus) * (stars.size() - 1);
        NightmareSlayerArtsMagicConfig.StrikeArt joined = NightmareSlayerArtsMagicConfig.StrikeArt.of(
                art.castTicks, art.magiculeCost, art.cooldown, art.range, art.delayTicks,
                art.damage * scale, art.radius, art.effectSeconds);
        long now = level.getGameTime();
        int stagger = Math.max(0, c.constellationStagger);
        for (int i = 0; i < stars.size(); i++) {
            LivingEntity star = stars.get(i);
            int wait = delay + i * stagger;
            MARKS.add(new Mark(level, striker, joined, star, now + wait));
            SlayerArts.fx(level, star.position(), new ArcaneSlayerFxPacket(kind(4, striker), caster.getId(),
                    star.getId(), star.position(), star.position(), wait,
                    star.getBbHeight(), star.getBbWidth(), caster.getRandom().nextLong()));
            if (i > 0) {
                LivingEntity prev = stars.get(i - 1);
                Vec3 from = prev.getBoundingBox().getCenter();
                Vec3 to = star.getBoundingBox().getCenter();
                SlayerArts.fx(level, from, new ArcaneSlayerFxPacket(kind(24, striker), prev.getId(),
                        star.getId(), from, to, wait, 1f, 0, caster.getRandom().nextLong()));
            }
        }
        castSound(level, first.position(), striker.element());
        sound(level, first.position(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 2f, 1.4f);
    }

    /**
     * Only Reactor Collapse and Mushroom Cloud grow with the caster's EP. With range 20, 5 blocks
     * per million EP and 3,000,000 EP the raw value is 35, then capped at secretArtMaxRange, say
     * 30. The result never drops below the art's own range, even when the configured cap is
     * smaller.
     */
    private static double burstRange(SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.BurstArt art) {
        if (striker.spell() != ArcaneSpell.NUCLEAR_GOD_REACTOR_COLLAPSE
                && striker.spell() != ArcaneSpell.NUCLEAR_GOD_MUSHROOM_CLOUD) {
            return art.range;
        }
        NightmareSlayerArtsMagicConfig.NuclearTraits t = cfg().NuclearTraits;
        double ep = TensuraStorages.getExistenceFrom(striker.caster()).getEP();
        double grown = art.range + Math.max(0, t.secretArtRangePerMillionEp) * ep / 1_000_000.0;
        return Math.max(art.range, Math.min(Math.max(art.range, t.secretArtMaxRange), grown));
    }


    private static boolean burst(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.BurstArt art) {
        LivingEntity caster = striker.caster();
        Vec3 center = SlayerArts.aimPoint(level, caster, burstRange(striker, art));
        // A delay of 0 is allowed and makes the burst go off on the next tickBursts.
        int delay = Math.max(0, art.delayTicks);
        BURSTS.add(new Burst(level, striker, art, center, level.getGameTime() + delay));
        int form = switch (striker.spell()) {
            case GRAVITY_GOD_MOONFALL -> 18;
            case WOOD_DRAGON_VERDANT_SERPENT -> 22;
            case STAR_DEVIL_SUPERNOVA -> 26;
            default -> 6;
        };
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(kind(form, striker), caster.getId(), -1,
                center, caster.position(), delay, (float) art.radius, 0,
                caster.getRandom().nextLong()));
        castSound(level, center, striker.element());
        return true;
    }


    private static boolean zone(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.ZoneArt art) {
        LivingEntity caster = striker.caster();
        // A range of zero or less centers the zone on the caster instead of the aim point.
        Vec3 center = art.range <= 0 ? caster.position() : SlayerArts.aimPoint(level, caster, art.range);
        ZONES.add(new Zone(level, striker, art, center, level.getGameTime(), new HashMap<>()));
        // The hazard patch outlasts the zone by zoneLingerTicks.
        SlayerHazards.lingerAt(level, caster, striker.element(), center, art.radius,
                Math.max(1, art.durationTicks) + cfg().Hazards.zoneLingerTicks);
        int form = switch (striker.spell()) {
            case GRAVITY_GOD_ACCRETION -> 19;
            case NUCLEAR_GOD_FUSION_STAR -> 20;
            case STAR_DEVIL_STARFALL -> 25;
            default -> 7;
        };
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(kind(form, striker), caster.getId(), -1,
                center, center, Math.max(1, art.durationTicks), (float) art.radius, 0,
                caster.getRandom().nextLong()));
        castSound(level, center, striker.element());
        return true;
    }


    /**
     * Needs a target under the caster's look. Slowness is applied for the whole hold, duration
     * over 20 seconds. Zeroth Prison also encases the target for that duration and skips the
     * regular hold visual, but its Hold entry is still added and still pulses damage.
     */
    private static boolean hold(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.HoldArt art) {
        LivingEntity caster = striker.caster();
        LivingEntity target = DragonSlayerKit.lookTarget(caster, art.range);
        if (target == null) {
            return false;
        }
        int duration = Math.max(1, art.durationTicks);
        HOLDS.add(new Hold(level, striker, art, target, level.getGameTime(), target.position()));
        effect(target, TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), duration / 20f,
                Math.max(0, art.slowLevel));
        if (striker.spell() == ArcaneSpell.ICE_DEVIL_ZEROTH_PRISON) {
            encase(striker, target, duration);
            castSound(level, target.position(), striker.element());
            sound(level, target.position(), net.minecraft.sounds.SoundEvents.GLASS_PLACE, 1.6f, 0.5f);
            sound(level, target.position(), net.minecraft.sounds.SoundEvents.POWDER_SNOW_PLACE, 1.6f, 0.6f);
            return true;
        }
        SlayerArts.fx(level, target.position(), new ArcaneSlayerFxPacket(kind(8, striker), caster.getId(), target.getId(),
                target.position(), target.position(), duration, target.getBbHeight(), target.getBbWidth(), caster.getRandom().nextLong()));
        castSound(level, target.position(), striker.element());
        return true;
    }


    /**
     * Runs flat along the caster's facing from 0.8 blocks ahead and 0.3 up, stopping at the first
     * block. Travel time is scaled by how much of the length is open: travelTicks 20 with length
     * 16 and a wall at 8 blocks gives ceil(20 * 8 / 16) = 10 ticks. The visual is lowered the 0.3
     * blocks back to ground level.
     */
    private static boolean line(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.LineArt art) {
        LivingEntity caster = striker.caster();
        Vec3 fwd = com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonMagic.flatForward(caster);
        Vec3 start = caster.position().add(fwd.scale(0.8)).add(0, 0.3, 0);
        Vec3 far = start.add(fwd.scale(art.length));
        net.minecraft.world.phys.BlockHitResult hit = level.clip(new ClipContext(start, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? far : hit.getLocation();
        int travel = Math.max(1, (int) Math.ceil(art.travelTicks * start.distanceTo(end) / Math.max(0.1, art.length)));
        LINES.add(new Line(level, striker, art, start, end, level.getGameTime(), travel, new HashSet<>()));
        SlayerArts.fx(level, start, new ArcaneSlayerFxPacket(kind(9, striker), caster.getId(), -1,
                start.subtract(0, 0.3, 0), end.subtract(0, 0.3, 0), travel, (float) art.radius, 0, caster.getRandom().nextLong()));
        castSound(level, start, striker.element());
        return true;
    }


    /**
     * Replaces any shield this caster already has. track is also called on every tick while the
     * shield lasts.
     */
    private static boolean shield(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.ShieldArt art) {
        LivingEntity caster = striker.caster();
        SHIELDS.put(caster.getUUID(), new Shield(caster, striker, art,
                level.getGameTime() + Math.max(1, art.durationSeconds) * 20L));
        SlayerArts.track(caster);
        Vec3 at = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        SlayerArts.fx(level, at, new ArcaneSlayerFxPacket(kind(11, striker), caster.getId(), -1,
                at, at, 0, 2f, 0, caster.getRandom().nextLong()));
        castSound(level, at, striker.element());
        sound(level, at, net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.2f, 0.8f);
        return true;
    }

    /**
     * Hits every enemy within the radius around the caster's mid-body at once. A positive
     * knockback pushes targets outward; a negative one pulls carriable targets toward the center
     * with strength equal to its magnitude; zero moves no one.
     */
    private static boolean slam(ServerLevel level, SlayerArts.Striker striker, NightmareSlayerArtsMagicConfig.SlamArt art) {
        LivingEntity caster = striker.caster();
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(art.radius + 1.0),
                e -> DragonSlayerKit.enemy(caster, e))) {
            if (!DragonSlayerKit.inside(target, center, art.radius)) {
                continue;
            }
            strike(striker, target, art.damage, art.effectSeconds);
            if (art.knockback > 0) {
                DragonSlayerKit.pushFrom(target, center, art.knockback);
            } else if (art.knockback < 0 && DragonSlayerKit.carriable(target)) {
                DragonSlayerKit.push(target, center.subtract(target.position()), -art.knockback);
            }
        }
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(kind(11, striker), caster.getId(),
                -1, center, center, 0, (float) art.radius, 0, caster.getRandom().nextLong()));
        impactSound(level, center, striker.element());
        sound(level, center, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.7f);
        return true;
    }


    /**
     * Returns -1 when the entity has no shield, its entry belongs to a different entity object, or
     * it has expired; otherwise the school index of the shield's element.
     */
    public static int shieldSchool(LivingEntity entity) {
        Shield shield = SHIELDS.get(entity.getUUID());
        return shield != null && shield.owner() == entity && shield.until() >= entity.level().getGameTime()
                ? school(shield.striker().element()) : -1;
    }

    public static boolean shielded(LivingEntity entity, ArcaneSlayerElement element) {
        Shield shield = SHIELDS.get(entity.getUUID());
        return shield != null && shield.owner() == entity && shield.until() >= entity.level().getGameTime()
                && shield.striker().element() == element;
    }

    /**
     * Scales incoming damage for a shielded victim. A direct hit from another living entity that
     * carries no ability instance reflects amount times thornShare back through queueHit. The
     * victim keeps amount times (1 - damageReduction), clamped to 0..1, so 10 damage with 0.3
     * reduction leaves 7 and a reduction above 1 leaves 0.
     */
    public static float absorb(LivingEntity victim, net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (shieldSchool(victim) < 0) {
            return amount;
        }
        Shield shield = SHIELDS.get(victim.getUUID());
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim
                && source.getDirectEntity() == attacker
                && ((io.github.manasmods.tensura.damage.TensuraDamageSource) source).tensura$getAbilityInstance() == null) {
            SlayerArts.queueHit(shield.striker(), attacker, (float) (amount * Math.max(0, shield.art().thornShare)));
        }
        float kept = amount * (float) Mth.clamp(1.0 - shield.art().damageReduction, 0.0, 1.0);
        // The Fire God ward also burns part of what is left from projectile or ability damage:
        // with 7 kept and a burn share of 0.5, 3.5 is removed and turned into magicule at
        // pyreMagiculePerDamage per point.
        if (shield.striker().element() == ArcaneSlayerElement.FIRE_GOD
                && victim.level() instanceof ServerLevel level
                && (source.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)
                || ((io.github.manasmods.tensura.damage.TensuraDamageSource) source).tensura$getAbilityInstance() != null)) {
            NightmareSlayerArtsMagicConfig.WardTuning w = cfg().WardTuning;
            float burned = kept * (float) Mth.clamp(w.pyreBurnShare, 0.0, 1.0);
            kept -= burned;
            DragonSlayerKit.restoreMagicule(victim, burned * Math.max(0, w.pyreMagiculePerDamage));
            Vec3 at = victim.getBoundingBox().getCenter();
            SlayerArts.fx(level, at, new ArcaneSlayerFxPacket(kind(3, shield.striker()), victim.getId(), -1,
                    at, victim.getLookAngle(), 0, 1f, 0, victim.getRandom().nextLong()));
        }
        return kept;
    }


    /**
     * Advances every shape once per server tick, in the order listed. Radiation entries are pruned
     * every 400 ticks once they have gone unchanged longer than the decay window, using overworld
     * time and an absolute difference. Arms belonging to this server are pruned every tick, and
     * gild counters are wiped every 600 ticks.
     */
    public static void tickAll(MinecraftServer server) {
        tickCones(server);
        tickBeams(server);
        tickShots(server);
        tickMarks(server);
        tickBursts(server);
        tickZones(server);
        tickHolds(server);
        tickLines(server);
        tickShields(server);
        tickOrbits(server);
        tickInverts(server);
        if (server.getTickCount() % 400 == 0 && !RADIATION.isEmpty()) {
            long now = server.overworld().getGameTime();
            long keep = Math.max(1, cfg().NuclearTraits.decaySeconds) * 20L;
            RADIATION.values().removeIf(e -> Math.abs(now - e[1]) > keep);
        }
        if (!ARMS.isEmpty()) {
            ARMS.values().removeIf(a -> a.owner().level().getServer() == server
                    && (a.owner().isRemoved() || !a.owner().isAlive()
                    || a.owner().level().getGameTime() > a.until()));
        }
        if (server.getTickCount() % 600 == 0) {
            GILD.clear();
        }
    }


    /**
     * Ends the caster's cone and beam, but only those started through the given skill, so other
     * sources' cones and beams keep running.
     */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        CONES.removeIf(c -> c.striker().caster() == caster && c.striker().instance().getSkill() == skill);
        BEAMS.removeIf(b -> b.striker().caster() == caster && b.striker().instance().getSkill() == skill);
    }

    /**
     * Drops every live effect and all tracked stacks at once, with no final visuals or damage.
     */
    public static void clear() {
        CONES.clear();
        BEAMS.clear();
        SHOTS.clear();
        MARKS.clear();
        BURSTS.clear();
        ZONES.clear();
        HOLDS.clear();
        LINES.clear();
        SHIELDS.clear();
        GILD.clear();
        ARMS.clear();
        ORBITS.clear();
        INVERTS.clear();
        RADIATION.clear();
    }


    /**
     * Each orbit ends when the caster dies or changes level, time runs out or stones reach 0; in
     * that case a last visual with zero stones is sent. Otherwise, once the fire time arrives, it
     * shoots at the nearest enemy in range that the caster can see. The fire time and stone count
     * only change when a target is found, so with no target the check repeats every tick.
     */
    private static void tickOrbits(MinecraftServer server) {
        if (ORBITS.isEmpty()) {
            return;
        }
        Iterator<Orbit> it = ORBITS.values().iterator();
        while (it.hasNext()) {
            Orbit orbit = it.next();
            if (orbit.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = orbit.striker.caster();
            long now = orbit.level.getGameTime();
            if (gone(caster, orbit.level) || now > orbit.until || orbit.stones <= 0) {
                orbit.stones = 0;
                orbitFx(orbit);
                it.remove();
                continue;
            }
            if (now < orbit.next) {
                continue;
            }
            Vec3 eye = caster.getEyePosition();
            LivingEntity best = null;
            double bestDist = orbit.art.range * orbit.art.range;
            for (LivingEntity e : orbit.level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(orbit.art.range),
                    e -> DragonSlayerKit.enemy(caster, e))) {
                double d = e.distanceToSqr(caster);
                if (d < bestDist && caster.hasLineOfSight(e)) {
                    bestDist = d;
                    best = e;
                }
            }
            if (best == null) {
                continue;
            }
            orbit.next = now + Math.max(1, orbit.art.fireTicks);
            // The firing point circles the caster at 0.12 radians per game tick, so stones leave
            // from different sides over time.
            double ang = now * 0.12;
            Vec3 from = caster.position().add(Math.cos(ang) * orbit.art.radius, caster.getBbHeight() * 0.6,
                    Math.sin(ang) * orbit.art.radius);
            Vec3 dir = best.getBoundingBox().getCenter().subtract(from).normalize();
            long seed = caster.getRandom().nextLong();
            SHOTS.add(new Shot(orbit.level, orbit.striker, orbit.shot, from, dir, seed));
            SlayerArts.fx(orbit.level, from, new ArcaneSlayerFxPacket(kind(2, orbit.striker), caster.getId(), -1,
                    from, dir, 0, (float) orbit.shot.speed, (float) orbit.shot.range, seed));
            sound(orbit.level, from, net.minecraft.sounds.SoundEvents.SHULKER_SHOOT, 1f, 0.6f);
            orbit.stones--;
            orbitFx(orbit);
        }
    }

    /**
     * During the lift phase, enemies inside a vertical cylinder of the radius are raised with a
     * speed that falls off over time: liftSpeed 1 with 20 lift ticks gives 0.53 at age 10 and 0.08
     * at age 19. When the phase ends, every lifted entity that is still alive and in the level is
     * driven down at -2.6 and struck. If the caster changes level first, the field is dropped with
     * no slam.
     */
    private static void tickInverts(MinecraftServer server) {
        if (INVERTS.isEmpty()) {
            return;
        }
        Iterator<Invert> it = INVERTS.iterator();
        while (it.hasNext()) {
            Invert inv = it.next();
            if (inv.level().getServer() != server) {
                continue;
            }
            LivingEntity caster = inv.striker().caster();
            NightmareSlayerArtsMagicConfig.InvertArt art = inv.art();
            long age = inv.level().getGameTime() - inv.start();
            int lift = Math.max(1, art.liftTicks);
            if (caster.level() != inv.level()) {
                it.remove();
                continue;
            }
            if (age < lift) {
                double rise = art.liftSpeed * (1.0 - (double) age / lift) + 0.03;
                AABB box = new AABB(inv.center(), inv.center()).inflate(art.radius, 12, art.radius);
                for (LivingEntity target : inv.level().getEntitiesOfClass(LivingEntity.class, box,
                        e -> DragonSlayerKit.enemy(caster, e))) {
                    double dx = target.getX() - inv.center().x;
                    double dz = target.getZ() - inv.center().z;
                    if (dx * dx + dz * dz > art.radius * art.radius
                            || !DragonSlayerKit.carriable(target)) {
                        continue;
                    }
                    inv.lifted().add(target);
                    Vec3 v = target.getDeltaMovement();
                    // Horizontal speed is cut to 60 percent while lifting, and fall distance is
                    // reset each tick.
                    target.setDeltaMovement(v.x * 0.6, rise, v.z * 0.6);
                    target.hurtMarked = true;
                    target.fallDistance = 0;
                }
                continue;
            }
            it.remove();
            for (LivingEntity target : inv.lifted()) {
                if (target.isAlive() && target.level() == inv.level()) {
                    target.setDeltaMovement(0, -2.6, 0);
                    target.hurtMarked = true;
                    strike(inv.striker(), target, art.damage, art.effectSeconds);
                }
            }
            Vec3 ground = inv.center().add(0, 0.5, 0);
            SlayerArts.fx(inv.level(), ground, new ArcaneSlayerFxPacket(kind(11, inv.striker()), caster.getId(),
                    -1, ground, ground, 0, (float) art.radius, 0, caster.getRandom().nextLong()));
            impactSound(inv.level(), ground, inv.striker().element());
            sound(inv.level(), ground, SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.6f);
        }
    }

    /**
     * True when the caster has died or is no longer in the effect's level.
     */
    private static boolean gone(LivingEntity caster, ServerLevel level) {
        return !caster.isAlive() || caster.level() != level;
    }

    /**
     * Pulses at ages 0, step, 2*step and so on, and removes the cone once age reaches pulses times
     * step: with 4 pulses of 5 ticks it hits at 0, 5, 10 and 15 and is removed at 20. Direction
     * and origin are read again at each pulse, so the cone follows the caster's aim. A positive
     * pull draws carriable targets toward the mouth, while a negative one pushes any target along
     * the look direction.
     */
    private static void tickCones(MinecraftServer server) {
        Iterator<Cone> it = CONES.iterator();
        while (it.hasNext()) {
            Cone cone = it.next();
            if (cone.level().getServer() != server) {
                continue;
            }
            NightmareSlayerArtsMagicConfig.ConeArt art = cone.art();
            int step = Math.max(1, art.pulseTicks);
            LivingEntity caster = cone.striker().caster();
            long age = cone.level().getGameTime() - cone.start();
            if (gone(caster, cone.level()) || age >= (long) Math.max(1, art.pulses) * step) {
                it.remove();
                continue;
            }
            if (age % step != 0) {
                continue;
            }
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0, -0.15, 0);
            double half = DragonSlayerKit.clampCone(art.coneDegrees);
            for (LivingEntity target : cone.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(origin, origin).inflate(art.length + 2.0),
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (!DragonSlayerKit.inCone(target, origin, dir, art.length, half)) {
                    continue;
                }
                strike(cone.striker(), target, art.pulseDamage, art.effectSeconds);
                if (art.pull > 0 && DragonSlayerKit.carriable(target)) {
                    DragonSlayerKit.push(target, origin.subtract(target.position()), art.pull);
                } else if (art.pull < 0) {
                    DragonSlayerKit.push(target, dir, -art.pull);
                }
            }
        }
    }

    /**
     * Re-traces the beam from the current eye every tick until durationTicks passes or the caster
     * is gone, damaging each entity once. Requiem also freezes a newly struck target when the
     * caster's requiem counts as stopped.
     */
    private static void tickBeams(MinecraftServer server) {
        Iterator<Beam> it = BEAMS.iterator();
        while (it.hasNext()) {
            Beam beam = it.next();
            if (beam.level().getServer() != server) {
                continue;
            }
            NightmareSlayerArtsMagicConfig.BeamArt art = beam.art();
            LivingEntity caster = beam.striker().caster();
            long age = beam.level().getGameTime() - beam.start();
            if (gone(caster, beam.level()) || age >= Math.max(1, art.durationTicks)) {
                it.remove();
                continue;
            }
            Vec3 eye = caster.getEyePosition();
            Vec3 end = beamEnd(beam.level(), caster, art.length);
            for (LivingEntity target : DragonSlayerKit.along(beam.level(), caster, eye, end, art.radius)) {
                if (beam.struck().add(target.getId())) {
                    strike(beam.striker(), target, art.damage, art.effectSeconds);
                    if (beam.striker().spell() == ArcaneSpell.ARCANE_DRAGON_REQUIEM
                            && ArcaneDragon.stoppedRequiem(caster)) {
                        NightmareSlayerArtsMagicConfig.ArcaneTuning t = cfg().ArcaneTuning;
                        com.github.ixrotro.trnightmare.event.TimestopHandler.addEntityFreeze(target, caster,
                                Math.max(1, t.requiemFreezeTicks), (float) Math.max(1, t.requiemFrozenDamage), true);
                    }
                }
            }
        }
    }

    /**
     * Children from Atom Splitter are merged in before iterating, because split runs inside this
     * loop and appending to SHOTS while its iterator is open would throw a
     * ConcurrentModificationException; a child starts moving on the tick after it is made.
     */
    private static void tickShots(MinecraftServer server) {
        if (!SPLITS.isEmpty()) {
            SHOTS.addAll(SPLITS);
            SPLITS.clear();
        }
        Iterator<Shot> it = SHOTS.iterator();
        while (it.hasNext()) {
            Shot shot = it.next();
            if (shot.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = shot.striker.caster();
            if (caster.level() != shot.level) {
                it.remove();
                continue;
            }
            NightmareSlayerArtsMagicConfig.ShotArt art = shot.art;
            // Each tick the shot first pulls nearby enemies toward itself, then moves speed
            // blocks, stopping at any block collider on the way.
            pullToward(shot.level, caster, shot.pos, art.pullRadius, art.pull);
            double speed = Math.max(0.1, art.speed);
            Vec3 next = shot.pos.add(shot.dir.scale(speed));
            net.minecraft.world.phys.BlockHitResult block = shot.level.clip(new ClipContext(shot.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            Vec3 end = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? next : block.getLocation();
            boolean spent = false;
            // Entities are tested only along this tick's segment; a non-piercing shot stops at the
            // first new target and bursts at that target's center.
            for (LivingEntity target : DragonSlayerKit.along(shot.level, caster, shot.pos, end, art.hitRadius)) {
                if (!shot.pierced.add(target.getId())) {
                    continue;
                }
                strike(shot.striker, target, art.damage * shot.power, art.effectSeconds);
                DragonSlayerKit.push(target, shot.dir, 0.3);
                if (!art.pierce) {
                    finish(shot, target.getBoundingBox().getCenter(), target);
                    spent = true;
                    break;
                }
            }
            if (spent) {
                it.remove();
                continue;
            }
            if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                // On a block hit the burst is placed 0.3 blocks back along the flight path, short
                // of the surface.
                finish(shot, end.subtract(shot.dir.scale(0.3)), null);
                it.remove();
                continue;
            }
            shot.pos = next;
            shot.traveled += speed;
            // traveled grows by the full speed each tick, so a shot with range 30 and speed 2 ends
            // after 15 ticks unless it hits first.
            if (shot.traveled >= art.range) {
                finish(shot, shot.pos, null);
                it.remove();
            }
        }
    }

    /**
     * Deals blast damage scaled by the shot's power, then shows the impact and, for Atom Splitter,
     * splits. The direct target is excluded from the blast so it doesn't take both hits. With no
     * blast radius the visual still uses a size of 1.2.
     */
    private static void finish(Shot shot, Vec3 at, @Nullable LivingEntity direct) {
        LivingEntity caster = shot.striker.caster();
        NightmareSlayerArtsMagicConfig.ShotArt art = shot.art;
        if (art.blastRadius > 0) {
            for (LivingEntity target : shot.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(art.blastRadius + 2.0),
                    e -> DragonSlayerKit.enemy(caster, e) && e != direct)) {
                if (DragonSlayerKit.inside(target, at, art.blastRadius)) {
                    strike(shot.striker, target, art.blastDamage * shot.power, art.effectSeconds);
                }
            }
        }
        float size = art.blastRadius > 0 ? (float) art.blastRadius : 1.2f;
        SlayerArts.fx(shot.level, at, new ArcaneSlayerFxPacket(kind(3, shot.striker), caster.getId(), -1,
                at, shot.dir, 0, size, 0, shot.seed));
        impactSound(shot.level, at, shot.striker.element());
        if (shot.striker.spell() == ArcaneSpell.NUCLEAR_GOD_ATOM_SPLITTER) {
            split(shot, at, direct);
        }
    }

    /**
     * Holds split children until the next tickShots moves them into SHOTS.
     */
    private static final List<Shot> SPLITS = new ArrayList<>();

    /**
     * Always shows the split visual, sized 1.6 plus 0.4 per generation remaining: with 2
     * generations a first-generation shot shows 2.4. Below the generation cap it makes exactly two
     * children, aimed at the two nearest enemies within seekRange other than the direct target, or
     * at seeded angles when fewer are found. Each child is one generation deeper with power times
     * falloff.
     */
    private static void split(Shot shot, Vec3 at, @Nullable LivingEntity direct) {
        NightmareSlayerArtsMagicConfig.SplitTuning c = cfg().SplitTuning;
        SlayerArts.fx(shot.level, at, new ArcaneSlayerFxPacket(kind(16, shot.striker), shot.striker.caster().getId(),
                -1, at, at, 0, 1.6f + 0.4f * (Math.max(0, c.generations) - shot.generation), 0, shot.seed * 7L));
        if (shot.generation >= Math.max(0, c.generations)) {
            return;
        }
        LivingEntity caster = shot.striker.caster();
        List<LivingEntity> near = new ArrayList<>(shot.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(c.seekRange),
                e -> DragonSlayerKit.enemy(caster, e) && e != direct));
        near.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(at)));
        for (int i = 0; i < 2; i++) {
            Vec3 dir;
            if (i < near.size()) {
                dir = near.get(i).getBoundingBox().getCenter().subtract(at).normalize();
            } else {
                double ang = (shot.seed % 360) + i * Math.PI + shot.generation * 1.3;
                dir = new Vec3(Math.cos(ang), 0.35, Math.sin(ang)).normalize();
            }
            Vec3 from = at.add(dir.scale(0.6)).add(0, 0.2, 0);
            long seed = shot.seed * 31L + i * 7L + shot.generation;
            Shot child = new Shot(shot.level, shot.striker, shot.art, from, dir, seed);
            child.generation = shot.generation + 1;
            child.power = shot.power * (float) Math.max(0, c.falloff);
            SPLITS.add(child);
            SlayerArts.fx(shot.level, from, new ArcaneSlayerFxPacket(kind(2, shot.striker), caster.getId(), -1,
                    from, dir, 0, (float) Math.max(0.1, shot.art.speed), (float) shot.art.range, seed));
        }
        sound(shot.level, at, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 1.4f, 1.8f);
    }

    /**
     * A mark is removed as soon as it is due, even if its target has died or left the level, in
     * which case nothing happens. The main target takes full damage and every other enemy in the
     * box around it takes half. Fire God Brand and Lightning God Conductor add their ward effect
     * to the main target only.
     */
    private static void tickMarks(MinecraftServer server) {
        Iterator<Mark> it = MARKS.iterator();
        while (it.hasNext()) {
            Mark mark = it.next();
            if (mark.level().getServer() != server || mark.level().getGameTime() < mark.strikeAt()) {
                continue;
            }
            it.remove();
            LivingEntity target = mark.target();
            LivingEntity caster = mark.striker().caster();
            if (!target.isAlive() || target.level() != mark.level()) {
                continue;
            }
            NightmareSlayerArtsMagicConfig.StrikeArt art = mark.art();
            Vec3 at = target.position();
            strike(mark.striker(), target, art.damage, art.effectSeconds);
            if (mark.striker().spell() == ArcaneSpell.FIRE_GOD_BRAND) {
                SlayerWards.brand(mark.striker(), target);
            } else if (mark.striker().spell() == ArcaneSpell.LIGHTNING_GOD_CONDUCTOR) {
                SlayerWards.conduct(mark.striker(), target);
            }
            for (LivingEntity other : mark.level().getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(art.radius),
                    e -> e != target && DragonSlayerKit.enemy(caster, e))) {
                strike(mark.striker(), other, art.damage * 0.5f, art.effectSeconds);
            }
            SlayerArts.fx(mark.level(), at, new ArcaneSlayerFxPacket(kind(5, mark.striker()), caster.getId(),
                    target.getId(), at, at, 0, (float) Math.max(1.5, art.radius), 0, at.hashCode()));
            impactSound(mark.level(), at, mark.striker().element());
        }
    }

    /**
     * Before detonation the burst pulls enemies within 1.5 times its radius toward a point one
     * block above the stored center. At detonation it hits everyone inside the radius, pushes them
     * out and, for Gold Devil, encases each one. Hazard schools leave a lingering patch at 0.8 of
     * the radius, and Mushroom Cloud also starts a fallout zone at the ground-level center.
     */
    private static void tickBursts(MinecraftServer server) {
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst burst = it.next();
            if (burst.level().getServer() != server) {
                continue;
            }
            NightmareSlayerArtsMagicConfig.BurstArt art = burst.art();
            LivingEntity caster = burst.striker().caster();
            Vec3 center = burst.center().add(0, 1.0, 0);
            if (burst.level().getGameTime() < burst.at()) {
                if (caster.level() == burst.level()) {
                    pullToward(burst.level(), caster, center, art.radius * 1.5, art.pull);
                }
                continue;
            }
            it.remove();
            if (caster.level() != burst.level()) {
                continue;
            }
            boolean midas = burst.striker().element() == ArcaneSlayerElement.GOLD_DEVIL;
            for (LivingEntity target : burst.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(art.radius + 2.0),
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (!DragonSlayerKit.inside(target, center, art.radius)) {
                    continue;
                }
                strike(burst.striker(), target, art.damage, art.effectSeconds);
                DragonSlayerKit.pushFrom(target, center, 0.6);
                if (midas) {
                    encase(burst.striker(), target, cfg().SchoolTuning.midasEncaseTicks);
                }
            }
            sound(burst.level(), center, SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.7f);
            impactSound(burst.level(), center, burst.striker().element());
            if (SlayerHazards.school(burst.striker().element())) {
                int linger = Math.max(1, cfg().Hazards.burstLingerTicks);
                SlayerHazards.lingerAt(burst.level(), caster, burst.striker().element(), center,
                        art.radius * 0.8, linger);
                SlayerArts.fx(burst.level(), center, new ArcaneSlayerFxPacket(kind(7, burst.striker()),
                        caster.getId(), -1, center, center, linger, (float) (art.radius * 0.8), 0,
                        caster.getRandom().nextLong()));
            }
            if (burst.striker().spell() == ArcaneSpell.NUCLEAR_GOD_MUSHROOM_CLOUD) {
                SlayerArts.fx(burst.level(), burst.center(), new ArcaneSlayerFxPacket(kind(17, burst.striker()),
                        caster.getId(), -1, burst.center(), burst.center(), 0, (float) art.radius, 0,
                        caster.getRandom().nextLong()));
                NightmareSlayerArtsMagicConfig.ZoneArt fallout = cfg().NuclearGodMushroomFallout;
                ZONES.add(new Zone(burst.level(), burst.striker(), fallout, burst.center(),
                        burst.level().getGameTime(), new HashMap<>()));
                SlayerHazards.lingerAt(burst.level(), caster, burst.striker().element(), burst.center(),
                        fallout.radius, Math.max(1, fallout.durationTicks) + cfg().Hazards.zoneLingerTicks);
                SlayerArts.fx(burst.level(), burst.center(), new ArcaneSlayerFxPacket(kind(7, burst.striker()),
                        caster.getId(), -1, burst.center(), burst.center(),
                        Math.max(1, fallout.durationTicks), (float) fallout.radius, 0,
                        caster.getRandom().nextLong()));
            }
        }
    }

    /**
     * Spreads the art's damage over evenly spaced pulses. With duration 100 and 4 pulses the step
     * is 25, hits land at ages 0, 25, 50 and 75, and each deals a quarter of the damage. Pull runs
     * every tick, not only on pulses. Fusion Star tests a vertical cylinder of the radius instead
     * of the usual inside check, reaching up to the sun point.
     */
    private static void tickZones(MinecraftServer server) {
        Iterator<Zone> it = ZONES.iterator();
        while (it.hasNext()) {
            Zone zone = it.next();
            if (zone.level().getServer() != server) {
                continue;
            }
            NightmareSlayerArtsMagicConfig.ZoneArt art = zone.art();
            int duration = Math.max(1, art.durationTicks);
            int pulses = Math.max(1, art.pulses);
            LivingEntity caster = zone.striker().caster();
            long age = zone.level().getGameTime() - zone.start();
            if (caster.level() != zone.level() || age >= duration) {
                it.remove();
                continue;
            }
            pullToward(zone.level(), caster, zone.center(), art.radius, art.pull);
            int step = Math.max(1, duration / pulses);
            if (age % step != 0 || age / step >= pulses) {
                continue;
            }
            AABB box = new AABB(zone.center(), zone.center()).inflate(art.radius + 1.0);
            boolean star = zone.striker().spell() == ArcaneSpell.NUCLEAR_GOD_FUSION_STAR;
            Vec3 sun = zone.center().add(0, STAR_HEIGHT, 0);
            for (LivingEntity target : zone.level().getEntitiesOfClass(LivingEntity.class,
                    box.expandTowards(0, STAR_HEIGHT, 0), e -> DragonSlayerKit.enemy(caster, e))) {
                double dx = target.getX() - zone.center().x;
                double dz = target.getZ() - zone.center().z;
                boolean in = star ? dx * dx + dz * dz <= art.radius * art.radius
                        : DragonSlayerKit.inside(target, zone.center(), art.radius);
                if (!in) {
                    continue;
                }
                strike(zone.striker(), target, art.damage / pulses, art.effectSeconds);
                if (zone.striker().spell() == ArcaneSpell.ARCANE_DRAGON_RAVINES) {
                    NightmareSlayerArtsMagicConfig.ArcaneTuning t = cfg().ArcaneTuning;
                    int stood = zone.exposure().merge(target.getId(), 1, Integer::sum);
                    if (stood >= Math.max(1, t.ravinesFreezePulses)) {
                        // Once a target has been frozen, its count is set far negative, so later
                        // pulses never reach the threshold or the slow branch again while this
                        // zone lasts.
                        zone.exposure().put(target.getId(), Integer.MIN_VALUE / 2);
                        com.github.ixrotro.trnightmare.event.TimestopHandler.addEntityFreeze(target, caster,
                                Math.max(1, t.ravinesFreezeTicks), 1f, true);
                    } else if (stood > 0) {
                        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                                step + 10, Math.max(0, t.ravinesSlowLevel), false, true, true), caster);
                    }
                }
                if (zone.striker().spell() == ArcaneSpell.ICE_DEVIL_FROZEN_FLOOR) {
                    NightmareSlayerArtsMagicConfig.WardTuning w = cfg().WardTuning;
                    int stood = zone.exposure().merge(target.getId(), 1, Integer::sum);
                    if (stood >= Math.max(1, w.floorFreezePulses)) {
                        // Frozen Floor resets the count to 0, so a target that stays on the floor
                        // is frozen again after the same number of pulses.
                        zone.exposure().put(target.getId(), 0);
                        SlayerArts.freeze(target, w.floorFreezeTicks);
                    }
                }
                if (star) {
                    Vec3 hit = target.getBoundingBox().getCenter();
                    SlayerArts.fx(zone.level(), hit, new ArcaneSlayerFxPacket(kind(21, zone.striker()),
                            caster.getId(), target.getId(), sun, hit, 0, 1f, 0, caster.getRandom().nextLong()));
                }
            }
            // Heals the caster and allies inside the radius by healShare of their maximum health
            // on each pulse.
            if (art.healShare > 0) {
                for (LivingEntity friend : zone.level().getEntitiesOfClass(LivingEntity.class, box,
                        e -> e == caster || com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts.ally(caster, e))) {
                    if (DragonSlayerKit.inside(friend, zone.center(), art.radius)) {
                        friend.heal((float) (friend.getMaxHealth() * art.healShare));
                    }
                }
            }
            impactSound(zone.level(), zone.center(), zone.striker().element());
        }
    }

    /**
     * A hold ends when its target dies, leaves the level or the duration passes; the caster's
     * state isn't checked. Damage is split over pulses like a zone. Tempest Cage steers carriable
     * targets toward cageLift above the anchor with a vertical speed of 0.3 times the gap, clamped
     * to 0.4 either way, so a 1 block gap gives 0.3 and a 2 block gap gives 0.4.
     */
    private static void tickHolds(MinecraftServer server) {
        Iterator<Hold> it = HOLDS.iterator();
        while (it.hasNext()) {
            Hold hold = it.next();
            if (hold.level().getServer() != server) {
                continue;
            }
            NightmareSlayerArtsMagicConfig.HoldArt art = hold.art();
            int duration = Math.max(1, art.durationTicks);
            int pulses = Math.max(1, art.pulses);
            LivingEntity target = hold.target();
            long age = hold.level().getGameTime() - hold.start();
            if (!target.isAlive() || target.level() != hold.level() || age >= duration) {
                it.remove();
                continue;
            }
            int step = Math.max(1, duration / pulses);
            if (age % step == 0 && age / step < pulses) {
                strike(hold.striker(), target, art.damage / pulses, art.effectSeconds);
            }
            if (hold.striker().spell() == ArcaneSpell.SKY_GOD_TEMPEST_CAGE
                    && DragonSlayerKit.carriable(target)) {
                double want = hold.anchor().y + cfg().WardTuning.cageLift;
                Vec3 v = target.getDeltaMovement();
                target.setDeltaMovement(v.x * 0.2,
                        Mth.clamp((want - target.getY()) * 0.3, -0.4, 0.4), v.z * 0.2);
                target.hurtMarked = true;
                target.fallDistance = 0;
            }
        }
    }

    /**
     * The head moves (age + 1) / travel of the way each tick, so with 10 travel ticks it is a
     * tenth of the way at age 0 and at the end from age 9 on. Each entity is hit once; a positive
     * launch also pushes carriable targets upward.
     */
    private static void tickLines(MinecraftServer server) {
        Iterator<Line> it = LINES.iterator();
        while (it.hasNext()) {
            Line line = it.next();
            if (line.level().getServer() != server) {
                continue;
            }
            NightmareSlayerArtsMagicConfig.LineArt art = line.art();
            LivingEntity caster = line.striker().caster();
            long age = line.level().getGameTime() - line.born();
            if (caster.level() != line.level() || age > line.travel()) {
                it.remove();
                continue;
            }
            float k = Math.min(1f, (age + 1f) / line.travel());
            Vec3 head = line.start().add(line.end().subtract(line.start()).scale(k));
            for (LivingEntity target : DragonSlayerKit.along(line.level(), caster, line.start(), head, art.radius)) {
                if (line.struck().add(target.getId())) {
                    strike(line.striker(), target, art.damage, art.effectSeconds);
                    if (art.launch > 0 && DragonSlayerKit.carriable(target)) {
                        target.push(0, art.launch, 0);
                        target.hurtMarked = true;
                    }
                }
            }
        }
    }


    /**
     * Removes shields whose owner is gone, dead or past until, and keeps tracking the owner of
     * every shield that is still active.
     */
    private static void tickShields(MinecraftServer server) {
        if (SHIELDS.isEmpty()) {
            return;
        }
        Iterator<Shield> it = SHIELDS.values().iterator();
        while (it.hasNext()) {
            Shield shield = it.next();
            LivingEntity owner = shield.owner();
            if (owner.level().getServer() != server) {
                continue;
            }
            if (owner.isRemoved() || !owner.isAlive() || owner.level().getGameTime() > shield.until()) {
                it.remove();
            } else {
                SlayerArts.track(owner);
            }
        }
    }
}
