/*
 * Holds the tuning numbers for a family of God, Devil and Dragon Slayer spells as one config
 * object whose top level is a long run of public, mutable fields, each owning its own sub-config
 * with the defaults written here. Callers reach it through get(), which returns whatever
 * ConfigRegistry.getConfig gives for this class, or a lazily built default object when that is
 * null, so get() itself never returns null. Most spells share one of the Art shapes, and their
 * static of factories overwrite only the fields that differ from the class defaults. Every Art
 * reports its chant ticks, magicule cost and cooldown seconds through the Art interface, so code
 * can price a spell without knowing its concrete class.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Adds only a file name, a lookup and the fields below to SplitSkillConfig; because every field is
 * public and non-final, any holder of the object can change a value, and every later reader of the
 * same object sees that change.
 */
public class NightmareSlayerArtsMagicConfig extends SplitSkillConfig {
    /**
     * Returns the same constant on every call: a relative name with forward slashes and no
     * extension, which does not match the class name, so searching for the class name will not
     * turn it up.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/god_devil_slayer";
    }

    /**
     * Asks the registry on every call instead of caching, so whatever the registry returns at the
     * moment of the call wins, and the shared fallback answers only while that answer is null.
     */
    public static NightmareSlayerArtsMagicConfig get() {
        NightmareSlayerArtsMagicConfig config = ConfigRegistry.getConfig(NightmareSlayerArtsMagicConfig.class);
        // A null lookup falls through to Fallback.INSTANCE, so callers can chain straight into a
        // field, as in get().General.elementShare, without a null check of their own.
        return config != null ? config : Fallback.INSTANCE;
    }

    /** Default values handed out while the registry has no loaded config. */
    private static final class Fallback {
        /**
         * Built the first time Fallback is touched, which in this class happens only inside get()
         * after a null lookup; class initialisation guarantees one instance even when several
         * threads arrive together. It is shared and mutable, so an edit made through it reaches
         * every later fallback caller.
         */
        private static final NightmareSlayerArtsMagicConfig INSTANCE = new NightmareSlayerArtsMagicConfig();
    }

    /**
     * Each field bears the same name as its type; where a simple name in an expression could be
     * either, Java picks the variable, so General.masteredDamageMultiplier in an instance method
     * of this class reads this field, while new General() still names the type. Every initialiser
     * builds a fresh object, so no two fields share one sub-config.
     */
    public General General = new General();
    public DivineAura DivineAura = new DivineAura();
    public DevilMode DevilMode = new DevilMode();
    public BlackBurn BlackBurn = new BlackBurn();
    public FireBellow FireBellow = new FireBellow();
    public FireScythe FireScythe = new FireScythe();
    public Kagutsuchi Kagutsuchi = new Kagutsuchi();
    public BlackFlameArms BlackFlameArms = new BlackFlameArms();
    public ExplodingBrilliance ExplodingBrilliance = new ExplodingBrilliance();
    public LightningBellow LightningBellow = new LightningBellow();
    public LightningCannon LightningCannon = new LightningCannon();
    public ThunderChain ThunderChain = new ThunderChain();
    public LightningWrath LightningWrath = new LightningWrath();
    public LightningCalamity LightningCalamity = new LightningCalamity();
    public SkyBellow SkyBellow = new SkyBellow();
    public SkyBoreas SkyBoreas = new SkyBoreas();
    public SkyDance SkyDance = new SkyDance();
    public SkyRestoration SkyRestoration = new SkyRestoration();
    public FeatherSpiral FeatherSpiral = new FeatherSpiral();
    public IceRage IceRage = new IceRage();
    public LongSword LongSword = new LongSword();
    public DestructionBow DestructionBow = new DestructionBow();
    public IceWall IceWall = new IceWall();
    public ZerothDestruction ZerothDestruction = new ZerothDestruction();
    public FireAppetite FireAppetite = new FireAppetite();
    public LightningAppetite LightningAppetite = new LightningAppetite();
    public SkyAppetite SkyAppetite = new SkyAppetite();
    public IceAppetite IceAppetite = new IceAppetite();
    public LightBellow LightBellow = new LightBellow();
    public LightFlash LightFlash = new LightFlash();
    public LightSpear LightSpear = new LightSpear();
    public LightJudgement LightJudgement = new LightJudgement();
    public FallenSun FallenSun = new FallenSun();
    public LightAppetite LightAppetite = new LightAppetite();
    public DarkBellow DarkBellow = new DarkBellow();
    public DarkStep DarkStep = new DarkStep();
    public DarkGrasp DarkGrasp = new DarkGrasp();
    public DarkMaw DarkMaw = new DarkMaw();
    public NightWithoutStars NightWithoutStars = new NightWithoutStars();
    public DarkAppetite DarkAppetite = new DarkAppetite();
    public HolyRage HolyRage = new HolyRage();
    public HolyChains HolyChains = new HolyChains();
    public HolySanctuary HolySanctuary = new HolySanctuary();
    public HolyLance HolyLance = new HolyLance();
    public LastRite LastRite = new LastRite();
    public HolyAppetite HolyAppetite = new HolyAppetite();
    public CrystalRage CrystalRage = new CrystalRage();
    public CrystalSpine CrystalSpine = new CrystalSpine();
    public CrystalCarapace CrystalCarapace = new CrystalCarapace();
    public CrystalPrism CrystalPrism = new CrystalPrism();
    public CrystalCathedral CrystalCathedral = new CrystalCathedral();
    public CrystalAppetite CrystalAppetite = new CrystalAppetite();
    public SchoolTuning SchoolTuning = new SchoolTuning();
    public DragonForce DragonForce = new DragonForce();
    /**
     * ConeArt.of sets cost, length, width, pulse damage, pull and affliction only: 13,000
     * magicules, a 12-block 40-degree cone, 60 per pulse, no pull and 4 seconds; the 12-tick
     * chant, 10-second cooldown and 4 pulses 5 ticks apart stay at ConeArt's defaults, so an enemy
     * caught by all four pulses takes 240.
     */
    public ConeArt BloodRage = ConeArt.of(13_000D, 12D, 40D, 60F, 0D, 4F);
    /**
     * SlamArt.of takes radius, damage, knockback and seconds in that order: 5.5 blocks, 100
     * damage, 0.8 outward and 3 seconds, with the 1,300 cost and 5-second cooldown left at
     * SlamArt's defaults.
     */
    public SlamArt BloodReap = SlamArt.of(5.5D, 100F, 0.8D, 3F);
    /**
     * A plain new HoldArt keeps every default: 12-tick chant, 15,000 magicules, 12-second
     * cooldown, 24-block reach, 240 damage over 3 pulses across 60 ticks, slow amplifier 5 and 2
     * seconds of affliction.
     */
    public HoldArt BloodHemorrhage = new HoldArt();
    /**
     * ShotArt.of's fourteen arguments run cast, cost, cooldown, shots, fan, speed, range, damage,
     * pierce, blast radius, blast damage, pull radius, pull and seconds; here one piercing shot at
     * 3.2 blocks a tick over 48 blocks, so at most about 15 ticks of flight. hitRadius stays at
     * 0.9 because the factory has no parameter for it.
     */
    public ShotArt BloodLance = ShotArt.of(20, 18_000D, 14, 1, 0D, 3.2D, 48D, 280F, true, 0D, 0F, 0D, 0D, 6F);
    /**
     * ZoneArt.of runs cast, cost, cooldown, range, radius, duration, pulses, damage, pull, heal
     * and seconds: a 30-tick chant, 80,000 magicules, 60-second cooldown, placed up to 32 blocks
     * out with a 10-block radius for 70 ticks, 780 over 7 pulses (about 111 a pulse on average),
     * pull 0.03 and 2% healing each pulse.
     */
    public ZoneArt BloodRedMoon = ZoneArt.of(30, 80_000D, 60, 32D, 10D, 70, 7, 780F, 0.03D, 0.02D, 4F);
    public SchoolAppetite BloodAppetite = new SchoolAppetite();
    /**
     * The negative pull of -0.15 makes each pulse push enemies away, per ConeArt's pull comment,
     * where BloodRage's 0 leaves them where they stand.
     */
    public ConeArt SandRage = ConeArt.of(13_000D, 13D, 44D, 58F, -0.15D, 3F);
    /**
     * A plain new LineArt: 1,400 magicules, 5-second cooldown, 14 blocks reached over 8 ticks, 100
     * damage, 0.5 launch and 2 seconds; LineArt keeps no chant field, so castTicks() reports 0 for
     * it.
     */
    public LineArt SandSpears = new LineArt();
    /**
     * A cheap zone next to the 80,000-magicule ones: 14-tick chant, 15,000 magicules, 16-second
     * cooldown, a 6-block radius for 80 ticks, and 240 over 4 pulses, so 60 a pulse on average,
     * with pull 0.09 toward its center.
     */
    public ZoneArt SandQuicksand = ZoneArt.of(14, 15_000D, 16, 24D, 6D, 80, 4, 240F, 0.09D, 0D, 2F);
    /**
     * Three shots across a 12-degree fan at 2.2 blocks a tick; each ends in a 3.5-block blast that
     * deals 60 to the other enemies inside, on top of the 110 dealt to the one struck.
     */
    public ShotArt SandCannon = ShotArt.of(20, 18_000D, 14, 3, 12D, 2.2D, 40D, 110F, false, 3.5D, 60F, 0D, 0D, 3F);
    /**
     * 770 damage over 8 pulses averages about 96 a pulse, across a 12-block radius that stands for
     * 80 ticks and pulls at 0.06.
     */
    public ZoneArt SandGreatStorm = ZoneArt.of(30, 78_000D, 60, 32D, 12D, 80, 8, 770F, 0.06D, 0D, 3F);
    public SchoolAppetite SandAppetite = new SchoolAppetite();
    /**
     * The last argument, 0, gives this cone 0 seconds of affliction, unlike BloodRage's 4 and
     * SandRage's 3.
     */
    public ConeArt GoldRage = ConeArt.of(13_000D, 12D, 38D, 60F, 0D, 0F);
    /**
     * A 0-tick cast makes this shot instant; five 28-damage coins fan across 26 degrees out to 24
     * blocks, so an enemy struck by all five takes 140 before any multiplier, at only 1,400
     * magicules and a 5-second cooldown.
     */
    public ShotArt GoldCoins = ShotArt.of(0, 1_400D, 5, 5, 26D, 2.4D, 24D, 28F, false, 0D, 0F, 0D, 0D, 0F);
    /**
     * A plain new ShieldArt: 12,000 magicules, a 30-second cooldown counted from the cast and a
     * 12-second shield, leaving 18 seconds unshielded; it absorbs 35% and throws back 15% of melee
     * hits.
     */
    public ShieldArt GoldAegis = new ShieldArt();
    /**
     * A plain new StrikeArt: 16-tick chant, 20,000 magicules, 14-second cooldown, 32-block reach
     * and a 20-tick delay; the marked enemy takes 300 and others within 2.5 blocks take half, 150.
     */
    public StrikeArt GoldVerdict = new StrikeArt();
    /**
     * BurstArt.of fills radius, delay, damage, pull and seconds only, so the 30-tick chant, 80,000
     * magicules, 60-second cooldown and 32-block range come from BurstArt's defaults; here 9
     * blocks, 16 ticks of gathering, 800 damage, no pull and 0 seconds of affliction.
     */
    public BurstArt GoldMidas = BurstArt.of(9D, 16, 800F, 0D, 0F);
    public SchoolAppetite GoldAppetite = new SchoolAppetite();
    public ConeArt SpaceRage = ConeArt.of(13_000D, 12D, 34D, 62F, 0D, 2F);
    /**
     * SpaceRift and SandSpears are both plain new LineArt objects with identical numbers, yet
     * separate, so editing one leaves the other as it is.
     */
    public LineArt SpaceRift = new LineArt();
    public StrikeArt SpaceCut = new StrikeArt();
    public ShieldArt SpaceLattice = new ShieldArt();
    /**
     * The 0.12 pull acts every tick of the 18-tick gathering, per BurstArt's pull comment, before
     * 820 lands across 10 blocks.
     */
    public BurstArt SpaceAnnihilation = BurstArt.of(10D, 18, 820F, 0.12D, 4F);
    public SchoolAppetite SpaceAppetite = new SchoolAppetite();
    /**
     * A pull of 0.25 drags enemies toward the caster on each pulse; at 14,000 magicules and 13
     * blocks this cone costs and reaches one step more than the 13,000 and 12-block Blood and Gold
     * cones.
     */
    public ConeArt GravityGodBellow = ConeArt.of(14_000D, 13D, 42D, 58F, 0.25D, 3F);
    /**
     * The knockback of -0.8 drags enemies within 6 blocks inward, per SlamArt's knockback comment,
     * where BloodReap's 0.8 throws them out.
     */
    public SlamArt GravityGodPress = SlamArt.of(6D, 105F, -0.8D, 3F);
    public HoldArt GravityGodPin = new HoldArt();
    /**
     * One non-piercing shot at 0.7 blocks a tick over 30 blocks, so up to about 43 ticks in
     * flight; it drags enemies within 7 blocks by 0.08 each tick and ends in a 5-block, 110-damage
     * blast. It is the only ShotArt field here with a pull radius above 0.
     */
    public ShotArt GravityGodSingularity = ShotArt.of(20, 20_000D, 14, 1, 0D, 0.7D, 30D, 280F, false, 5D, 110F,
            7D, 0.08D, 4F);
    /**
     * Gathers for 40 ticks, two seconds, while pulling at 0.09 each tick, then deals 780 across 11
     * blocks with 8 seconds of affliction.
     */
    public BurstArt GravityGodEventHorizon = BurstArt.of(11D, 40, 780F, 0.09D, 8F);
    public SchoolAppetite GravityGodAppetite = new SchoolAppetite();
    /**
     * A plain new BeamArt: 12-tick chant, 14,000 magicules, 10-second cooldown, a 28-block beam of
     * radius 1.4 lasting 12 ticks, 260 damage and 5 seconds of affliction.
     */
    public BeamArt NuclearGodBellow = new BeamArt();
    /**
     * A positive knockback of 1.1 throws enemies within 5 blocks outward, stronger than
     * BloodReap's 0.8, with 4 seconds of affliction.
     */
    public SlamArt NuclearGodFission = SlamArt.of(5D, 110F, 1.1D, 4F);
    /**
     * A 14-tick chant and 12-second cooldown, cheaper than ShotArt's 20 and 14; the piercing lance
     * crosses its 52 blocks at 3.6 a tick, at most about 14 ticks.
     */
    public ShotArt NuclearGodLance = ShotArt.of(14, 16_000D, 12, 1, 0D, 3.6D, 52D, 240F, true, 0D, 0F, 0D, 0D, 5F);
    public StrikeArt NuclearGodChainReaction = new StrikeArt();
    /**
     * Gathers for 30 ticks, then 790 across 11 blocks with 10 seconds of affliction; its 32-block
     * range comes from BurstArt's defaults and is the base that NuclearTraits' EP bonus adds to.
     */
    public BurstArt NuclearGodReactorCollapse = BurstArt.of(11D, 30, 790F, 0D, 10F);
    public SchoolAppetite NuclearGodAppetite = new SchoolAppetite();
    /**
     * Same shape as GravityGodBellow but with a pull of 0.2 instead of 0.25.
     */
    public ConeArt GravityDragonRoar = ConeArt.of(14_000D, 13D, 42D, 58F, 0.2D, 3F);
    /**
     * Knockback -0.6 drags enemies within 5 blocks inward, less strongly than GravityGodPress's
     * -0.8.
     */
    public SlamArt GravityDragonFist = SlamArt.of(5D, 105F, -0.6D, 3F);
    public LineArt GravityDragonWing = new LineArt();
    public StrikeArt GravityDragonMeteor = new StrikeArt();
    public ShieldArt GravityDragonAnchor = new ShieldArt();
    /**
     * 780 over 7 pulses across 70 ticks, about 111 a pulse on average, in an 11-block radius
     * pulling at 0.08.
     */
    public ZoneArt GravityDragonCollapse = ZoneArt.of(30, 80_000D, 60, 32D, 11D, 70, 7, 780F, 0.08D, 0D, 4F);
    public SchoolAppetite GravityDragonAppetite = new SchoolAppetite();
    /**
     * Only 0.5 seconds of affliction per pulse, against 3 or 4 on most other cones.
     */
    public ConeArt WoodDragonRoar = ConeArt.of(13_000D, 12D, 42D, 58F, 0D, 0.5F);
    public LineArt WoodDragonRootSpear = new LineArt();
    public HoldArt WoodDragonBind = new HoldArt();
    /**
     * Seven non-piercing thorns fan across 30 degrees; at 70 each, an enemy hit by all seven takes
     * 490, and each flies 36 blocks at 2.4 a tick, at most 15 ticks.
     */
    public ShotArt WoodDragonThornVolley = ShotArt.of(20, 18_000D, 14, 7, 30D, 2.4D, 36D, 70F, false, 0D, 0F, 0D,
            0D, 0.4F);
    public ShieldArt WoodDragonBark = new ShieldArt();
    /**
     * 790 across 10 blocks after a 20-tick gathering, no pull and 1.5 seconds of affliction.
     */
    public BurstArt WoodDragonWorldTree = BurstArt.of(10D, 20, 790F, 0D, 1.5F);
    public SchoolAppetite WoodDragonAppetite = new SchoolAppetite();
    /**
     * A plain new ArmsArt: 6,000 magicules and a 25-second cooldown counted from the cast for 15
     * seconds of fists, so 10 seconds pass without them; read together, the two bonus comments
     * give a 20-damage punch 40 flat plus 6 from the 30% share.
     */
    public ArmsArt LightRadiantFist = new ArmsArt();
    /**
     * A range of 0 centers this zone on the caster, per ZoneArt's range comment; 260 over 4 pulses
     * across 60 ticks averages 65 a pulse, with no pull.
     */
    public ZoneArt LightMiddayHalo = ZoneArt.of(16, 16_000D, 18, 0D, 6D, 60, 4, 260F, 0D, 0D, 2F);
    public ArmsArt DarkNightfallClaws = new ArmsArt();
    /**
     * 240 over 4 pulses averages 60, in a 7-block zone up to 24 blocks away that pulls at 0.04 for
     * 80 ticks.
     */
    public ZoneArt DarkEclipse = ZoneArt.of(16, 16_000D, 18, 24D, 7D, 80, 4, 240F, 0.04D, 0D, 3F);
    /**
     * A plain new RushArt: 1,500 magicules, a 6-second cooldown, up to 12 blocks, enemies within
     * 1.5 blocks of the path take 110 and 0.5 knockback; RushArt keeps no chant field, so
     * castTicks() reports 0.
     */
    public RushArt HolyCharge = new RushArt();
    public ArmsArt HolyFists = new ArmsArt();
    /**
     * BeamArt.of runs cast, cost, cooldown, length, radius, duration, damage and seconds: a
     * 16-tick chant, 16,000 magicules, 14-second cooldown, a 30-block beam of radius 1.3 for 14
     * ticks, 270 damage and 5 seconds.
     */
    public BeamArt HolyGaze = BeamArt.of(16, 16_000D, 14, 30D, 1.3D, 14, 270F, 5F);
    public RushArt CrystalShardstep = new RushArt();
    public ArmsArt CrystalGauntlets = new ArmsArt();
    /**
     * LineArt.of runs cost, cooldown, length, radius, travel, damage, launch and seconds; 16,000
     * magicules and a 14-second cooldown sit far above LineArt's 1,400 and 5 seconds, buying 240
     * damage along 18 blocks reached over 10 ticks.
     */
    public LineArt CrystalFault = LineArt.of(16_000D, 14, 18D, 1.6D, 10, 240F, 0.6D, 3F);
    public RushArt BloodLunge = new RushArt();
    public ArmsArt BloodClaw = new ArmsArt();
    /**
     * A 26-block beam of radius 1.2 lasting 14 ticks for 250 damage, a little shorter, thinner and
     * weaker than HolyGaze.
     */
    public BeamArt BloodVeinRay = BeamArt.of(16, 16_000D, 14, 26D, 1.2D, 14, 250F, 5F);
    public RushArt SandGlide = new RushArt();
    public ArmsArt SandFang = new ArmsArt();
    /**
     * HoldArt.of runs cast, cost, cooldown, range, duration, pulses, damage, slow level and
     * seconds; a slow level of 7 is two above the default 5, 20% more slowing by its comment, and
     * 260 over 4 pulses averages 65.
     */
    public HoldArt SandCoffin = HoldArt.of(14, 16_000D, 14, 24D, 70, 4, 260F, 7, 3F);
    public RushArt GoldRush = new RushArt();
    public ArmsArt GoldKnuckles = new ArmsArt();
    /**
     * Pull, healing and affliction are all 0, so this zone's numbers carry only damage: 270 over 6
     * pulses, 45 on average, across 6.5 blocks.
     */
    public ZoneArt GoldHoard = ZoneArt.of(16, 16_000D, 18, 24D, 6.5D, 60, 6, 270F, 0D, 0D, 0F);
    public RushArt GravityGodFreefall = new RushArt();
    public ArmsArt GravityGodHeavyHand = new ArmsArt();
    /**
     * Identical to CrystalFault except for a launch of 0, so enemies on this line are not thrown
     * upward; both are separate objects.
     */
    public LineArt GravityGodFaultLine = LineArt.of(16_000D, 14, 18D, 1.6D, 10, 240F, 0D, 3F);
    public RushArt NuclearGodCriticalCharge = new RushArt();
    public ArmsArt NuclearGodHalfLife = new ArmsArt();
    /**
     * 260 over 5 pulses across 100 ticks averages 52, with 6 seconds of affliction from each
     * pulse.
     */
    public ZoneArt NuclearGodFallout = ZoneArt.of(16, 16_000D, 18, 24D, 6.5D, 100, 5, 260F, 0D, 0D, 6F);
    public RushArt GravityDragonDive = new RushArt();
    public ArmsArt GravityDragonClaw = new ArmsArt();
    /**
     * The same nine numbers as SandCoffin, yet a separate object, so tuning one grip leaves the
     * other alone.
     */
    public HoldArt GravityDragonGrip = HoldArt.of(14, 16_000D, 14, 24D, 70, 4, 260F, 7, 3F);
    public RushArt WoodDragonVineLash = new RushArt();
    public ArmsArt WoodDragonFist = new ArmsArt();
    /**
     * Centered on the caster by its 0 range; 3% healing on each of 5 pulses adds up to 15% of max
     * health, e.g. 3 health on a 20-health player, while 200 damage spreads over the same pulses.
     */
    public ZoneArt WoodDragonGrove = ZoneArt.of(16, 16_000D, 20, 0D, 7D, 100, 5, 200F, 0D, 0.03D, 1F);
    public RushArt SpaceBlink = new RushArt();
    public ArmsArt SpaceVoidEdge = new ArmsArt();
    /**
     * 240 over 4 pulses across 80 ticks, 60 a pulse on average, pulling at 0.07.
     */
    public ZoneArt SpacePocket = ZoneArt.of(16, 16_000D, 18, 24D, 6D, 80, 4, 240F, 0.07D, 0D, 3F);
    /**
     * 14,000 magicules for a 13-block cone 66 degrees wide at 66 a pulse, the widest and
     * hardest-hitting of the plain cones but ArcaneDragonRoar.
     */
    public ConeArt StarRage = ConeArt.of(14_000D, 13D, 36D, 66F, 0D, 2F);
    /**
     * A 16-tick chant, 17,000 magicules and 12-second cooldown; the piercing lance covers 54
     * blocks at 3.8 a tick, at most about 14 ticks.
     */
    public ShotArt StarLance = ShotArt.of(16, 17_000D, 12, 1, 0D, 3.8D, 54D, 260F, true, 0D, 0F, 0D, 0D, 4F);
    /**
     * StrikeArt.of runs cast, cost, cooldown, range, delay, damage, radius and seconds: 24 ticks
     * between mark and strike, 230 damage and a 2-block radius; StarTuning decides how many
     * enemies one cast links.
     */
    public StrikeArt StarConstellation = StrikeArt.of(18, 22_000D, 16, 32D, 24, 230F, 2D, 4F);
    /**
     * ShieldArt.of runs cost, cooldown, duration, reduction and thorns; only the 14,000 cost
     * differs from ShieldArt's defaults of 12,000, 30, 12, 0.35 and 0.15.
     */
    public ShieldArt StarMantle = ShieldArt.of(14_000D, 30, 12, 0.35D, 0.15D);
    /**
     * 560 over 10 pulses across 100 ticks, 56 a pulse on average, in an 8-block zone placed up to
     * 28 blocks away.
     */
    public ZoneArt StarStarfall = ZoneArt.of(24, 32_000D, 30, 28D, 8D, 100, 10, 560F, 0D, 0D, 3F);
    public RushArt StarRush = new RushArt();
    public ArmsArt StarFists = new ArmsArt();
    /**
     * priced runs on the object BurstArt.of has just built and returns that same object, so the
     * chain sets eight of the nine fields: a 30-tick chant, 110,000 magicules and a 110-second
     * cooldown replace 80,000 and 60, while the range stays 32.
     */
    public BurstArt StarSupernova = BurstArt.of(13D, 50, 1_150F, 0.1D, 6F).priced(30, 110_000D, 110);
    public SchoolAppetite StarAppetite = new SchoolAppetite();
    public StarTuning StarTuning = new StarTuning();
    /**
     * The widest cone here at 70 degrees and 15 blocks, for 15,000 magicules and 40 per pulse.
     */
    public ConeArt ArcaneDragonRoar = ConeArt.of(15_000D, 15D, 40D, 70F, 0D, 2F);
    public SlamArt ArcaneDragonFist = SlamArt.of(5.5D, 120F, 1D, 4F);
    /**
     * 1,600 magicules and a 6-second cooldown, a step above LineArt's 1,400 and 5, for a 15-block
     * line reached over 8 ticks at 120 damage.
     */
    public LineArt ArcaneDragonWing = LineArt.of(1_600D, 6, 15D, 1.5D, 8, 120F, 0.5D, 4F);
    public RushArt ArcaneDragonDive = new RushArt();
    public ArmsArt ArcaneDragonClaw = new ArmsArt();
    /**
     * A 30-tick chant, 120,000 magicules and a 120-second cooldown for a 48-block beam of radius 3
     * lasting 30 ticks at 1,200 damage; ArcaneTuning's charges and Stopped Requiem numbers add to
     * it.
     */
    public BeamArt ArcaneDragonRequiem = BeamArt.of(30, 120_000D, 120, 48D, 3D, 30, 1_200F, 4F);
    /**
     * 600 over 8 pulses across 120 ticks averages 75 a pulse; ArcaneTuning's ravinesFreezePulses
     * counts those same pulses before an enemy stops.
     */
    public ZoneArt ArcaneDragonRavines = ZoneArt.of(30, 90_000D, 60, 24D, 9D, 120, 8, 600F, 0D, 0D, 3F);
    public RewindArt ArcaneDragonRewind = new RewindArt();
    public SchoolAppetite ArcaneDragonAppetite = new SchoolAppetite();
    public ArcaneTuning ArcaneTuning = new ArcaneTuning();
    public LightningStorm LightningStorm = new LightningStorm();
    /**
     * A 10-tick chant, 15,000 magicules and 20-second cooldown; the 4.5-block well stands 200
     * ticks, ten seconds, and 200 over 10 pulses averages 20 a pulse while it pulls at 0.12.
     */
    public ZoneArt GravityGodWell = ZoneArt.of(10, 15_000D, 20, 24D, 4.5D, 200, 10, 200F, 0.12D, 0D, 3F);
    public OrbitArt GravityGodOrbit = new OrbitArt();
    public InvertArt GravityGodInvert = new InvertArt();
    public GravityTraits GravityTraits = new GravityTraits();
    /**
     * Built like StarSupernova: of sets 14 blocks, 50 ticks, 1,100 damage, pull 0.04 and 12
     * seconds, then priced sets a 30-tick chant, 120,000 magicules and a 120-second cooldown.
     */
    public BurstArt NuclearGodMushroomCloud = BurstArt.of(14D, 50, 1_100F, 0.04D, 12F).priced(30, 120_000D, 120);
    /**
     * Cast, cost, cooldown and range are all 0 here, so this zone carries no price of its own and
     * sits centered by its range rule; 600 over 30 pulses across 600 ticks averages 20 a pulse in
     * a 12-block radius.
     */
    public ZoneArt NuclearGodMushroomFallout = ZoneArt.of(0, 0D, 0, 0D, 12D, 600, 30, 600F, 0D, 0D, 4F);
    public CriticalMass CriticalMass = new CriticalMass();
    /**
     * Gathers for 60 ticks, three seconds, pulling at 0.06 each tick, then 950 across 10 blocks;
     * priced sets 30 ticks, 90,000 magicules and 90 seconds.
     */
    public BurstArt GravityGodMoonfall = BurstArt.of(10D, 60, 950F, 0.06D, 6F).priced(30, 90_000D, 90);
    /**
     * 700 over 12 pulses averages about 58 a pulse; at 0.14 this is the strongest pull of any
     * ZoneArt field here.
     */
    public ZoneArt GravityGodAccretion = ZoneArt.of(30, 70_000D, 60, 28D, 9D, 120, 12, 700F, 0.14D, 0D, 4F);
    /**
     * 720 over 16 pulses across 160 ticks, 45 a pulse on average, with 6 seconds of affliction
     * each pulse.
     */
    public ZoneArt NuclearGodFusionStar = ZoneArt.of(30, 70_000D, 60, 28D, 12D, 160, 16, 720F, 0D, 0D, 6F);
    /**
     * One non-piercing nucleus at 1.8 blocks a tick over 18 blocks, at most 10 ticks, ending in a
     * 3-block blast of 90; SplitTuning sets how its splits multiply and fall off.
     */
    public ShotArt NuclearGodAtomSplitter = ShotArt.of(20, 26_000D, 20, 1, 0D, 1.8D, 18D, 160F, false, 3D, 90F,
            0D, 0D, 4F);
    /**
     * 900 across 9 blocks after a 45-tick gathering; priced sets a 30-tick chant, 85,000 magicules
     * and a 90-second cooldown.
     */
    public BurstArt WoodDragonVerdantSerpent = BurstArt.of(9D, 45, 900F, 0D, 3F).priced(30, 85_000D, 90);
    public SplitTuning SplitTuning = new SplitTuning();
    /**
     * A 10-tick delay, 160 damage and 2-block radius, with 10 seconds of affliction; WardTuning
     * holds the brand's duration and the damage when it is set off.
     */
    public StrikeArt FireGodBrand = StrikeArt.of(14, 16_000D, 16, 28D, 10, 160F, 2D, 10F);
    /**
     * Lasts 12 seconds out of a 30-second cooldown and absorbs 30%, while WardTuning's
     * pyreBurnShare takes a further share of projectiles and spells.
     */
    public ShieldArt FireGodPyreWard = ShieldArt.of(16_000D, 30, 12, 0.3D, 0.1D);
    /**
     * 320 over 6 pulses across 120 ticks averages about 53, with only 0.5 seconds of affliction a
     * pulse.
     */
    public ZoneArt LightningGodRods = ZoneArt.of(14, 16_000D, 20, 24D, 6D, 120, 6, 320F, 0D, 0D, 0.5F);
    /**
     * A radius of 0 leaves no area around the marked enemy for the strike to also hit; 80 damage
     * after a 6-tick delay, with WardTuning's conduct numbers covering the mark.
     */
    public StrikeArt LightningGodConductor = StrikeArt.of(10, 12_000D, 18, 32D, 6, 80F, 0D, 1F);
    /**
     * Slow level 4 is one below HoldArt's default 5, and the affliction time is 0 seconds;
     * WardTuning's cageLift sets how high the target is raised.
     */
    public HoldArt SkyGodTempestCage = HoldArt.of(12, 15_000D, 16, 24D, 80, 4, 260F, 4, 0F);
    /**
     * Cost 14,000, cooldown 30 and a 10-second duration, leaving 20 seconds without it; thorns of
     * 0 throw nothing back at melee attackers.
     */
    public ShieldArt SkyGodGaleWall = ShieldArt.of(14_000D, 30, 10, 0.25D, 0D);
    /**
     * Matches SandCoffin in every number except an 18-second cooldown instead of 14.
     */
    public HoldArt IceDevilZerothPrison = HoldArt.of(14, 16_000D, 18, 24D, 70, 4, 260F, 7, 3F);
    /**
     * 260 over 6 pulses across 120 ticks averages about 43; WardTuning's floorFreezePulses counts
     * these pulses before an enemy freezes solid.
     */
    public ZoneArt IceDevilFrozenFloor = ZoneArt.of(15, 16_000D, 20, 24D, 6.5D, 120, 6, 260F, 0D, 0D, 3F);
    public WardTuning WardTuning = new WardTuning();
    /**
     * Every RushArt field from here to PoisonDragonDash is a plain new RushArt with the same
     * defaults, yet each is its own object to tune.
     */
    public RushArt FireGodRush = new RushArt();
    public ArmsArt LightningGodFists = new ArmsArt();
    public RushArt LightningGodRush = new RushArt();
    public ArmsArt SkyGodFists = new ArmsArt();
    public RushArt SkyGodRush = new RushArt();
    public RushArt IceDevilRush = new RushArt();
    public RushArt WhiteDragonDash = new RushArt();
    public RushArt SkyDragonDash = new RushArt();
    public RushArt IronDragonDash = new RushArt();
    public RushArt PoisonDragonDash = new RushArt();
    /**
     * Both cyclones use TornadoArt's defaults and are separate objects.
     */
    public TornadoArt SkyGodCyclone = new TornadoArt();
    public TornadoArt SkyDragonCyclone = new TornadoArt();
    public HomeGround HomeGround = new HomeGround();
    public NuclearTraits NuclearTraits = new NuclearTraits();
    public Hazards Hazards = new Hazards();

    /**
     * Switches and multipliers read across every school rather than by one spell.
     */
    public static class General extends ManasSubConfig {
        /**
         * A plain multiplier, so 1 leaves mastered spells unchanged; where the apex multiplier
         * also applies, the defaults give 1.5 × 1.25 = 1.875.
         */
        @Comment("Damage multiplier for every God and Devil Slayer spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5F;
        /**
         * At 0.3 a 200-damage spell splits into 60 of its element and 140 of magic damage; 0 makes
         * it all magic and 1 all element.
         */
        @Comment("Share (0..1) of every God and Devil Slayer spell's damage dealt as its element; the rest is magic damage.")
        public float elementShare = 0.3F;
        @Comment("Whether the element share of God Slayer spells ignores the same element's resistance and nullification (black flame, black lightning, black wind).")
        public boolean blackElementBypass = true;
        @Comment("Damage multiplier for the apex schools (Nuclear God, Star Devil, Arcane Dragon) on top of everything else.")
        public float apexDamageMultiplier = 1.25F;
        /**
         * At the default 2 the comment's threshold for element resistances is met exactly.
         */
        @Comment("Resistance bypass level of apex school spells. 2 gets past resistances and nullifications of their element.")
        public float apexResistanceBypass = 2.0F;
        /**
         * The default 2 stays one below the 3 that its comment names for getting past Anti Skill.
         */
        @Comment("Barrier bypass level of apex school spells. 3 or more also gets past Anti Skill.")
        public float apexBarrierBypass = 2.0F;
        @Comment("Whether knowing an apex school counts as holding one Ultimate skill for Ultimate Authority, both when attacking and when defending.")
        public boolean apexCountsAsUltimate = true;
        /**
         * When true, apexEpThreshold below offers the third way in; when false the threshold no
         * longer gates anything by this comment.
         */
        @Comment("Whether learning an apex school needs a True Demon Lord, a True Hero, or apexEpThreshold EP. Creative players skip it.")
        public boolean apexRequiresAwakening = true;
        /**
         * Written as a double, so EP totals compare against 2,000,000 without integer limits.
         */
        @Comment("EP that also opens the apex schools without awakening.")
        public double apexEpThreshold = 2_000_000D;
    }

    /**
     * At defaults, awakening costs 30,000 and one minute awake drains 250 × 60 = 15,000 more,
     * 45,000 in all, which that same minute repays with one mastery point at 60 seconds per point.
     */
    public static class DivineAura extends ManasSubConfig {
        @Comment("Magicule cost to awaken Divine Aura.")
        public double activationCost = 30_000D;
        @Comment("Magicules drained every second while Divine Aura stays awake.")
        public double magiculePerSecond = 250D;
        /**
         * Added as a share, so 0.4 turns a 100-damage spell into 140 while the aura is awake.
         */
        @Comment("Extra damage on that element's God Slayer spells while Divine Aura is awake (0.4 = +40%).")
        public double damageBonus = 0.4D;
        @Comment("Seconds of Divine Aura per mastery point.")
        public int masteryIntervalSeconds = 60;
    }

    /**
     * Holds the same numbers as DivineAura in a class of its own, so Devil Slayer Mode can be
     * tuned without touching the aura.
     */
    public static class DevilMode extends ManasSubConfig {
        @Comment("Magicule cost to enter Devil Slayer Mode.")
        public double activationCost = 30_000D;
        @Comment("Magicules drained every second while Devil Slayer Mode lasts.")
        public double magiculePerSecond = 250D;
        @Comment("Extra damage on that element's Devil Slayer spells while Devil Slayer Mode lasts (0.4 = +40%).")
        public double damageBonus = 0.4D;
        @Comment("Seconds of Devil Slayer Mode per mastery point.")
        public int masteryIntervalSeconds = 60;
    }

    /**
     * At 12 a second, FireBellow's 5 seconds of burn add 60 and Kagutsuchi's 6 seconds add 72.
     */
    public static class BlackBurn extends ManasSubConfig {
        @Comment("Total damage every second while a target burns with black flame. Water and rain cannot put it out.")
        public float damagePerSecond = 12F;
    }

    /**
     * Four pulses of 60 give up to 240 per enemy; the pulses span 3 gaps of 5 ticks, 15 ticks
     * after the first, following a 12-tick chant.
     */
    public static class FireBellow extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 14_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the cone in blocks.")
        public double length = 12D;
        @Comment("The full width of the cone in degrees.")
        public double coneDegrees = 40D;
        @Comment("Number of damage pulses.")
        public int pulses = 4;
        @Comment("Ticks between two pulses.")
        public int pulseTicks = 5;
        @Comment("Total damage of each pulse.")
        public float pulseDamage = 60F;
        /**
         * With BlackBurn's 12 a second, these 5 seconds come to 60 more per enemy.
         */
        @Comment("Seconds of black burn on every enemy caught.")
        public float burnSeconds = 5F;
        @Comment("The push of each pulse.")
        public double knockback = 0.2D;
    }

    /**
     * Has no chant field, so the sweep starts at once; 220 degrees is wider than a half circle, so
     * the sweep reaches partly behind the caster.
     */
    public static class FireScythe extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1_200D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 4;
        @Comment("The reach of the scythe in blocks.")
        public double reach = 6D;
        @Comment("The width of the sweep in degrees.")
        public double arcDegrees = 220D;
        @Comment("Ticks the sweep takes.")
        public int sweepTicks = 6;
        @Comment("Total damage of the sweep.")
        public float damage = 110F;
        @Comment("Seconds of black burn.")
        public float burnSeconds = 3F;
        @Comment("The knockback of the sweep.")
        public double knockback = 0.6D;
    }

    /**
     * At 1.2 blocks a tick the fireball crosses its 40 blocks in at most about 33 ticks after a
     * 20-tick chant.
     */
    public static class Kagutsuchi extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 18_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 14;
        @Comment("Blocks the fireball travels each tick.")
        public double speed = 1.2D;
        @Comment("The farthest the fireball flies in blocks.")
        public double range = 40D;
        @Comment("How close the fireball must pass to an enemy to strike it.")
        public double hitRadius = 1.2D;
        @Comment("Total damage to the enemy struck.")
        public float damage = 260F;
        @Comment("The radius of the blast in blocks.")
        public double blastRadius = 6D;
        @Comment("Total damage of the blast to every enemy inside it.")
        public float blastDamage = 100F;
        @Comment("Seconds of black burn.")
        public float burnSeconds = 6F;
        @Comment("The knockback of the blast.")
        public double knockback = 0.8D;
    }

    /**
     * At defaults, 15 seconds of burning arms cost 10,000 plus 60 × 15 = 900; a 20-damage punch
     * gains 0.35 × 20 = 7 as black flame.
     */
    public static class BlackFlameArms extends ManasSubConfig {
        @Comment("Magicule cost to wreathe the arms.")
        public double activationCost = 10_000D;
        @Comment("Magicules drained every second while the arms burn.")
        public double magiculePerSecond = 60D;
        @Comment("Share of every melee hit added as black flame (0.35 = +35%).")
        public double bonusShare = 0.35D;
        @Comment("Seconds of black burn from each melee hit.")
        public float burnSeconds = 4F;
    }

    /**
     * From ignition the pillar waits 20 ticks and burns 30 more, 50 ticks in all; 750 over 3
     * pulses averages 250 a pulse.
     */
    public static class ExplodingBrilliance extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 78_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The farthest point the pillar can rise at in blocks.")
        public double range = 32D;
        @Comment("The radius of the pillar in blocks.")
        public double radius = 4D;
        @Comment("The height of the pillar in blocks.")
        public double height = 18D;
        @Comment("Ticks between the ground igniting and the pillar erupting.")
        public int delayTicks = 20;
        @Comment("Ticks the pillar burns.")
        public int durationTicks = 30;
        @Comment("Total damage to every enemy caught, spread over the pillar's pulses.")
        public float damage = 750F;
        @Comment("Number of damage pulses while the pillar burns.")
        public int pulses = 3;
        @Comment("Seconds of black burn.")
        public float burnSeconds = 8F;
    }

    /**
     * A 25-block beam of radius 1.3 for 10 ticks, three blocks shorter than LightBellow's 28.
     */
    public static class LightningBellow extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 14_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the beam in blocks.")
        public double length = 25D;
        @Comment("The radius of the beam in blocks.")
        public double radius = 1.3D;
        @Comment("Ticks the beam lasts.")
        public int durationTicks = 10;
        @Comment("Total damage to every enemy in the beam.")
        public float damage = 260F;
    }

    /**
     * At 1.8 blocks a tick the ball crosses its 40 blocks in at most about 22 ticks after a
     * 20-tick charge.
     */
    public static class LightningCannon extends ManasSubConfig {
        @Comment("Charge time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 20_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 14;
        @Comment("Blocks the ball travels each tick.")
        public double speed = 1.8D;
        @Comment("The farthest the ball flies in blocks.")
        public double range = 40D;
        @Comment("How close the ball must pass to an enemy to strike it.")
        public double hitRadius = 1.2D;
        @Comment("Total damage to the enemy struck.")
        public float damage = 300F;
        @Comment("The radius of the blast in blocks.")
        public double blastRadius = 4.5D;
        @Comment("Total damage of the blast to every enemy inside it.")
        public float blastDamage = 120F;
    }

    /**
     * With 4 targets the bolt makes up to 3 jumps, so its last enemy can stand as far as 20 + 3 ×
     * 8 = 44 blocks away; in a storm LightningStorm raises this to 6 targets and a 12-block jump
     * range.
     */
    public static class ThunderChain extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1_500D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 4;
        @Comment("The reach of the first bolt in blocks.")
        public double range = 20D;
        @Comment("The farthest the bolt jumps between enemies in blocks.")
        public double jumpRange = 8D;
        @Comment("The most enemies the bolt passes through.")
        public int maxTargets = 4;
        @Comment("Total damage to each enemy struck.")
        public float damage = 90F;
    }

    /**
     * The 20-tick delay is one second at the game's 20 ticks a second; LightningStorm adds extra
     * bolts and a wider splash to the same strike in a storm.
     */
    public static class LightningWrath extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 15_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 12;
        @Comment("The reach of the mark in blocks.")
        public double range = 32D;
        @Comment("Ticks between the mark and the strike.")
        public int delayTicks = 20;
        @Comment("Total damage of the strike.")
        public float damage = 280F;
        @Comment("The radius around the marked target that the strike also hits.")
        public double radius = 1.5D;
    }

    /**
     * A bolt every 3 ticks over 60 ticks gives about 20 bolts of 90, about 1,800 in all, so the
     * 750 cap per enemy binds well before the storm ends.
     */
    public static class LightningCalamity extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 80_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The farthest point the storm can be called to in blocks.")
        public double range = 32D;
        @Comment("The radius of the storm in blocks.")
        public double radius = 8D;
        @Comment("Ticks the storm lasts.")
        public int durationTicks = 60;
        @Comment("Ticks between two bolts.")
        public int strikeTicks = 3;
        @Comment("The radius of each bolt's impact in blocks.")
        public double strikeRadius = 2.5D;
        @Comment("Total damage of each bolt.")
        public float strikeDamage = 90F;
        @Comment("The most total damage the storm deals to one enemy.")
        public float damageCap = 750F;
    }

    /**
     * Knockback 0.6 per pulse is three times FireBellow's 0.2 on an otherwise similar cone.
     */
    public static class SkyBellow extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 12_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the cone in blocks.")
        public double length = 13D;
        @Comment("The full width of the cone in degrees.")
        public double coneDegrees = 45D;
        @Comment("Number of damage pulses.")
        public int pulses = 4;
        @Comment("Ticks between two pulses.")
        public int pulseTicks = 5;
        @Comment("Total damage of each pulse.")
        public float pulseDamage = 55F;
        @Comment("The push of each pulse.")
        public double knockback = 0.6D;
    }

    /**
     * The spiral grows 24 blocks over 10 ticks, 2.4 blocks a tick, after a 15-tick chant.
     */
    public static class SkyBoreas extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 15;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 16_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 12;
        @Comment("The length of the spiral in blocks.")
        public double length = 24D;
        @Comment("The radius of the spiral in blocks.")
        public double radius = 1.8D;
        @Comment("Ticks the spiral takes to reach its full length.")
        public int travelTicks = 10;
        @Comment("Total damage to every enemy in the spiral.")
        public float damage = 230F;
        @Comment("The push of the spiral.")
        public double knockback = 1D;
    }

    /**
     * No chant field, so the ring goes off at once; 1.4 knockback is the hardest push among the
     * cheap instant spells here.
     */
    public static class SkyDance extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1_200D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
        @Comment("The radius of the ring in blocks.")
        public double radius = 6D;
        @Comment("Total damage to every enemy in the ring.")
        public float damage = 100F;
        @Comment("The knockback of the ring.")
        public double knockback = 1.4D;
    }

    /**
     * With healShare 0.6, a target of 20 max health gets back 12; an amplifier of 1 is level II by
     * its own comment's count.
     */
    public static class SkyRestoration extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 15_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 30;
        @Comment("The reach for healing an ally in blocks; with no ally in sight the caster is healed.")
        public double range = 12D;
        @Comment("Share of max health restored (0.6 = 60%).")
        public double healShare = 0.6D;
        @Comment("Seconds of Regeneration granted.")
        public int regenerationSeconds = 10;
        @Comment("Amplifier of the Regeneration (0 = level I).")
        public int regenerationAmplifier = 1;
    }

    /**
     * 750 over 6 pulses averages 125 a pulse across 60 ticks, dragging inward at 0.35 each pulse.
     */
    public static class FeatherSpiral extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 76_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The farthest point the tornado can be called to in blocks.")
        public double range = 32D;
        @Comment("The radius of the tornado in blocks.")
        public double radius = 10D;
        @Comment("Ticks the tornado lasts.")
        public int durationTicks = 60;
        @Comment("Number of damage pulses while the tornado lasts.")
        public int pulses = 6;
        @Comment("Total damage to every enemy caught, spread over the pulses.")
        public float damage = 750F;
        @Comment("How hard the tornado drags enemies inward each pulse.")
        public double pull = 0.35D;
    }

    /**
     * Three freezing pulses out of four mean an enemy must stay in the cone for most of the breath
     * before it freezes for 40 ticks, two seconds.
     */
    public static class IceRage extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 13_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the cone in blocks.")
        public double length = 12D;
        @Comment("The full width of the cone in degrees.")
        public double coneDegrees = 40D;
        @Comment("Number of damage pulses.")
        public int pulses = 4;
        @Comment("Ticks between two pulses.")
        public int pulseTicks = 5;
        @Comment("Total damage of each pulse.")
        public float pulseDamage = 60F;
        @Comment("Pulses that must land on one enemy before it freezes solid.")
        public int freezePulses = 3;
        @Comment("Ticks an enemy stays frozen once the frost builds up.")
        public int freezeTicks = 40;
    }

    /**
     * The cooldown runs from the cast, so a 15-second blade under a 20-second cooldown leaves 5
     * seconds without it; a 20-damage hit gains 0.4 × 20 = 8 as ice.
     */
    public static class LongSword extends ManasSubConfig {
        @Comment("Magicule cost to forge the blade.")
        public double magiculeCost = 1_500D;
        @Comment("Cooldown in seconds, counted from the cast.")
        public int cooldown = 20;
        @Comment("Seconds the blade lasts.")
        public int durationSeconds = 15;
        @Comment("Extra melee reach in blocks while the blade lasts.")
        public double reachBonus = 2D;
        @Comment("Share of every melee hit added as ice (0.4 = +40%).")
        public double iceShare = 0.4D;
    }

    /**
     * The arrow crosses 48 blocks at 3 a tick, at most 16 ticks, and freezes each enemy it pierces
     * for 40 ticks.
     */
    public static class DestructionBow extends ManasSubConfig {
        @Comment("Draw time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 18_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 14;
        @Comment("Blocks the arrow travels each tick.")
        public double speed = 3D;
        @Comment("The farthest the arrow flies in blocks.")
        public double range = 48D;
        @Comment("How close the arrow must pass to an enemy to pierce it.")
        public double hitRadius = 0.8D;
        @Comment("Total damage to every enemy pierced.")
        public float damage = 280F;
        @Comment("Ticks every pierced enemy stays frozen.")
        public int freezeTicks = 40;
    }

    /**
     * The wall stands 120 ticks, six seconds, covering 6 × 4 = 24 square blocks about 2.5 blocks
     * ahead.
     */
    public static class IceWall extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 10_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 16;
        @Comment("Ticks the wall stands.")
        public int durationTicks = 120;
        @Comment("Blocks in front of the caster the wall rises.")
        public double distance = 2.5D;
        @Comment("The width of the wall in blocks.")
        public double width = 6D;
        @Comment("The height of the wall in blocks.")
        public double height = 4D;
    }

    /**
     * The ice gathers for 15 ticks before the burst; each enemy caught then stays frozen 60 ticks,
     * three seconds.
     */
    public static class ZerothDestruction extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 80_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The farthest point the explosion can be aimed at in blocks.")
        public double range = 32D;
        @Comment("The radius of the explosion in blocks.")
        public double radius = 9D;
        @Comment("Ticks the ice gathers before it bursts.")
        public int delayTicks = 15;
        @Comment("Total damage to every enemy inside the explosion.")
        public float damage = 800F;
        @Comment("Ticks every enemy caught stays frozen.")
        public int freezeTicks = 60;
    }

    /** Bare costs and cooldowns every elemental art has in common. */
    public interface Art {
        /**
         * Ticks of chant before the spell goes off; RushArt, ArmsArt, LineArt, ShieldArt, SlamArt
         * and OrbitArt keep no chant field and return 0.
         */
        int castTicks();
        /**
         * Magicules spent per cast, a double like every cost in this config.
         */
        double magiculeCost();
        /**
         * Seconds, unlike castTicks in ticks, so code that needs both in one unit has to convert
         * one of them.
         */
        int cooldown();
    }

    /**
     * Numbers for the Blood and Gold schools' own rules, kept apart from their spells' Art fields.
     */
    public static class SchoolTuning extends ManasSubConfig {
        /**
         * At 0.1, a 280-damage BloodLance hit heals the caster 28.
         */
        @Comment("Share of Blood Devil Slayer damage dealt that heals the caster (0.1 = 10%).")
        public double bloodLifesteal = 0.1D;
        @Comment("Gold Devil Slayer hits on one enemy before it is encased in gold.")
        public int goldGildStacks = 5;
        /**
         * 30 ticks is a second and a half; Midas below holds its targets twice as long.
         */
        @Comment("Ticks an enemy stays encased once its gilding is complete.")
        public int goldEncaseTicks = 30;
        @Comment("Ticks every enemy caught by Midas stays encased.")
        public int midasEncaseTicks = 60;
    }

    /**
     * The same numbers as DivineAura and DevilMode, in a class of its own so Dragon Force can be
     * tuned separately.
     */
    public static class DragonForce extends ManasSubConfig {
        @Comment("Magicule cost to enter Gravity or Wood Dragon Force.")
        public double activationCost = 30_000D;
        @Comment("Magicules drained every second while Dragon Force lasts.")
        public double magiculePerSecond = 250D;
        @Comment("Extra damage on that element's Dragon Slayer spells while Dragon Force lasts (0.4 = +40%).")
        public double damageBonus = 0.4D;
        @Comment("Seconds of Dragon Force per mastery point.")
        public int masteryIntervalSeconds = 60;
    }

    /**
     * How much an elemental Appetite eats for, per size of meal, and how
     * fast it swallows the world around it.
     */
    public static class SchoolAppetite extends ManasSubConfig {
        /**
         * Each school's appetite field gets its own new SchoolAppetite, so turning one off here
         * leaves every other school's on.
         */
        @Comment("Whether this Appetite works.")
        public boolean enabled = true;
        /**
         * The three meal sizes at defaults stand 300 : 1,200 : 3,600, that is 1 : 4 : 12.
         */
        @Comment("Magicules restored by a small meal of this element.")
        public double magiculeSmall = 300D;
        @Comment("Magicules restored by a medium meal of this element.")
        public double magiculeMedium = 1_200D;
        @Comment("Magicules restored by a large meal of this element.")
        public double magiculeLarge = 3_600D;
        /**
         * 60 a second comes to 3,600 a minute, the same as one large meal.
         */
        @Comment("Magicules restored every second while its surroundings feed it, where that applies.")
        public double magiculePerSecond = 60D;
        /**
         * 20 ticks is one second between bites.
         */
        @Comment("Ticks before the next bite.")
        public int cooldownTicks = 20;
        @Comment("Whether the Appetite makes its owner immune to its own element and that element's affliction.")
        public boolean immunity = true;
    }

    /** A cone in front of the caster that strikes in pulses. */
    public static class ConeArt extends ManasSubConfig implements Art {
        /**
         * ConeArt.of never sets the chant, so every cone built here chants 12 ticks unless edited
         * after construction.
         */
        @Comment("Chant time in ticks.") public int castTicks = 12;
        @Comment("Magicule cost to cast.") public double magiculeCost = 13_000D;
        /**
         * Also left alone by ConeArt.of, so every cone here cools down 10 seconds.
         */
        @Comment("Cooldown in seconds.") public int cooldown = 10;
        @Comment("The length of the cone in blocks.") public double length = 12D;
        @Comment("The full width of the cone in degrees.") public double coneDegrees = 40D;
        /**
         * Pulses and pulse spacing are not factory arguments either, so every cone here fires 4
         * pulses with the last one 3 × 5 = 15 ticks after the first.
         */
        @Comment("Number of damage pulses.") public int pulses = 4;
        @Comment("Ticks between two pulses.") public int pulseTicks = 5;
        @Comment("Total damage of each pulse.") public float pulseDamage = 60F;
        /**
         * One field covers both directions: GravityGodBellow's 0.25 drags in, SandRage's -0.15
         * pushes out.
         */
        @Comment("Each pulse drags enemies toward the caster; negative pushes them away.") public double pull = 0D;
        @Comment("Seconds of this school's affliction from each pulse.") public float effectSeconds = 3F;

        /**
         * Starts from a new ConeArt, so the four fields it skips keep their declared defaults; the
         * six arguments map one to one onto cost, length, width, pulse damage, pull and affliction
         * seconds and are stored as given.
         */
        public static ConeArt of(double cost, double length, double degrees, float damage, double pull, float seconds) {
            ConeArt art = new ConeArt();
            art.magiculeCost = cost;
            art.length = length;
            art.coneDegrees = degrees;
            art.pulseDamage = damage;
            art.pull = pull;
            art.effectSeconds = seconds;
            return art;
        }

        /**
         * These accessors return the live fields, so an edit to a field shows through Art at once;
         * every Art class below follows the same pattern.
         */
        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** An instant beam: how far it reaches, how wide, and its starting numbers. */
    public static class BeamArt extends ManasSubConfig implements Art {
        /**
         * The defaults match LightBellow's chant, cost, cooldown, length, radius, duration and
         * damage, so a plain new BeamArt matches that beam apart from its affliction.
         */
        @Comment("Chant time in ticks.") public int castTicks = 12;
        @Comment("Magicule cost to cast.") public double magiculeCost = 14_000D;
        @Comment("Cooldown in seconds.") public int cooldown = 10;
        @Comment("The length of the beam in blocks.") public double length = 28D;
        @Comment("The radius of the beam in blocks.") public double radius = 1.4D;
        @Comment("Ticks the beam lasts.") public int durationTicks = 12;
        @Comment("Total damage to every enemy in the beam.") public float damage = 260F;
        @Comment("Seconds of this school's affliction on every enemy struck.") public float effectSeconds = 5F;

        /**
         * Sets all eight fields, so a beam built here keeps none of the class defaults.
         */
        public static BeamArt of(int cast, double cost, int cooldown, double length, double radius,
                                 int duration, float damage, float seconds) {
            BeamArt art = new BeamArt();
            art.castTicks = cast;
            art.magiculeCost = cost;
            art.cooldown = cooldown;
            art.length = length;
            art.radius = radius;
            art.durationTicks = duration;
            art.damage = damage;
            art.effectSeconds = seconds;
            return art;
        }

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** A rush along a line: how far, how wide, and what is struck on the way. */
    public static class RushArt extends ManasSubConfig implements Art {
        @Comment("Magicule cost to cast.") public double magiculeCost = 1_500D;
        @Comment("Cooldown in seconds.") public int cooldown = 6;
        /**
         * With no chant field the rush starts at once; its 12 blocks match LightFlash's distance.
         */
        @Comment("The farthest the caster rushes in blocks.") public double distance = 12D;
        /**
         * Measured from the path on each side, so 1.5 sweeps a band about 3 blocks across.
         */
        @Comment("How close to the path an enemy must be to be struck.") public double radius = 1.5D;
        @Comment("Total damage to every enemy on the path.") public float damage = 110F;
        @Comment("How hard enemies on the path are thrown aside.") public double knockback = 0.5D;
        @Comment("Seconds of this school's affliction on every enemy struck.") public float effectSeconds = 2F;

        /**
         * Reports 0 because RushArt has no chant field, so code pricing it through Art treats it
         * as instant.
         */
        @Override public int castTicks() { return 0; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** A durative empowerment of the fists, held on a cast and wearing off on its own. */
    public static class ArmsArt extends ManasSubConfig implements Art {
        @Comment("Magicule cost to cast.") public double magiculeCost = 6_000D;
        /**
         * Counted from the cast, so with the 15-second duration below there are 10 seconds between
         * one set of fists fading and the next cast.
         */
        @Comment("Cooldown in seconds, counted from the cast.") public int cooldown = 25;
        @Comment("Seconds the empowered fists last.") public int durationSeconds = 15;
        @Comment("Extra damage of this element added to every melee hit.") public float bonusDamage = 40F;
        /**
         * At 0.3 a 20-damage punch gains 6, alongside the flat bonusDamage above.
         */
        @Comment("Share of each melee hit added on top as this element (0.3 = 30%).")
        public double bonusShare = 0.3D;
        @Comment("Seconds of this school's affliction from every melee hit.") public float effectSeconds = 3F;

        /**
         * Instant through Art, like RushArt, since ArmsArt keeps no chant field.
         */
        @Override public int castTicks() { return 0; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** Thrown things: how many, how fast, and how far they fly. */
    public static class ShotArt extends ManasSubConfig implements Art {
        /**
         * Defaults describe one non-piercing 280-damage shot at 3 blocks a tick over 48 blocks
         * after a 20-tick chant, the same numbers as DestructionBow apart from hitRadius.
         */
        @Comment("Chant time in ticks.") public int castTicks = 20;
        @Comment("Magicule cost to cast.") public double magiculeCost = 18_000D;
        @Comment("Cooldown in seconds.") public int cooldown = 14;
        @Comment("Number of shots in the fan.") public int shots = 1;
        /**
         * With one shot the fan width has nothing to spread, so 0 is the natural value; GoldCoins
         * puts five shots across 26 degrees.
         */
        @Comment("The full width of the fan in degrees.") public double fanDegrees = 0D;
        @Comment("Blocks each shot travels each tick.") public double speed = 3D;
        @Comment("The farthest each shot flies in blocks.") public double range = 48D;
        /**
         * The factory below has no parameter for this, so every ShotArt built by it keeps 0.9.
         */
        @Comment("How close a shot must pass to an enemy to strike it.") public double hitRadius = 0.9D;
        @Comment("Total damage to each enemy struck.") public float damage = 280F;
        @Comment("Whether a shot passes through the enemies it strikes.") public boolean pierce = false;
        /**
         * When above 0, the blast takes blastDamage to every other enemy inside, as SandCannon's
         * 3.5 and 60 do.
         */
        @Comment("The radius of the blast where a shot ends; 0 for none.") public double blastRadius = 0D;
        @Comment("Total damage of the blast to every other enemy inside it.") public float blastDamage = 0F;
        /**
         * Only GravityGodSingularity sets this above 0, with 7 blocks and a pull of 0.08.
         */
        @Comment("The radius a shot drags enemies from in flight; 0 for none.") public double pullRadius = 0D;
        @Comment("How hard a shot drags enemies each tick.") public double pull = 0D;
        @Comment("Seconds of this school's affliction on every enemy struck.") public float effectSeconds = 4F;

        /**
         * Copies all fourteen arguments onto a new ShotArt in declaration order; hitRadius is the
         * one field it skips.
         */
        @SuppressWarnings("java:S107")
        public static ShotArt of(int cast, double cost, int cooldown, int shots, double fan, double speed,
                                 double range, float damage, boolean pierce, double blastRadius, float blastDamage,
                                 double pullRadius, double pull, float seconds) {
            ShotArt art = new ShotArt();
            art.castTicks = cast;
            art.magiculeCost = cost;
            art.cooldown = cooldown;
            art.shots = shots;
            art.fanDegrees = fan;
            art.speed = speed;
            art.range = range;
            art.damage = damage;
            art.pierce = pierce;
            art.blastRadius = blastRadius;
            art.blastDamage = blastDamage;
            art.pullRadius = pullRadius;
            art.pull = pull;
            art.effectSeconds = seconds;
            return art;
        }

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** A mark that strikes later: where it can reach and how hard it falls. */
    public static class StrikeArt extends ManasSubConfig implements Art {
        /**
         * Defaults match LightJudgement's chant, cost, cooldown, reach, delay, damage and radius.
         */
        @Comment("Chant time in ticks.") public int castTicks = 16;
        @Comment("Magicule cost to cast.") public double magiculeCost = 20_000D;
        @Comment("Cooldown in seconds.") public int cooldown = 14;
        @Comment("The reach of the mark in blocks.") public double range = 32D;
        @Comment("Ticks between the mark and the strike.") public int delayTicks = 20;
        /**
         * So at the default 300 the marked enemy takes 300 and everyone else within 2.5 blocks
         * takes 150.
         */
        @Comment("Total damage to the marked enemy; others in the radius take half.") public float damage = 300F;
        @Comment("The radius around the marked enemy that the strike also hits.") public double radius = 2.5D;
        @Comment("Seconds of this school's affliction on every enemy struck.") public float effectSeconds = 5F;

        /**
         * Copies all eight arguments, so a strike built here keeps no class default;
         * LightningGodConductor passes a radius of 0.
         */
        @SuppressWarnings("java:S107")
        public static StrikeArt of(int cast, double cost, int cooldown, double range, int delay,
                                   float damage, double radius, float seconds) {
            StrikeArt art = new StrikeArt();
            art.castTicks = cast;
            art.magiculeCost = cost;
            art.cooldown = cooldown;
            art.range = range;
            art.delayTicks = delay;
            art.damage = damage;
            art.radius = radius;
            art.effectSeconds = seconds;
            return art;
        }

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** A blast gathered at an aimed point before it goes off. */
    public static class BurstArt extends ManasSubConfig implements Art {
        /**
         * Chant, cost and cooldown are untouched by of, so a burst keeps 30 ticks, 80,000
         * magicules and 60 seconds unless priced is chained after it.
         */
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 80_000D;
        @Comment("Cooldown in seconds.") public int cooldown = 60;
        /**
         * Neither of nor priced sets the range, so every BurstArt field here can be aimed up to 32
         * blocks.
         */
        @Comment("The farthest point it can be aimed at in blocks.") public double range = 32D;
        @Comment("The radius of the blast in blocks.") public double radius = 10D;
        @Comment("Ticks it gathers before it goes off.") public int delayTicks = 20;
        @Comment("Total damage to every enemy inside the blast.") public float damage = 800F;
        /**
         * Applied each tick of delayTicks, so SpaceAnnihilation pulls at 0.12 on each of 18 ticks.
         */
        @Comment("How hard it drags enemies each tick while it gathers.") public double pull = 0D;
        @Comment("Seconds of this school's affliction on every enemy caught.") public float effectSeconds = 8F;

        /**
         * Fills the five fields about the blast on a new BurstArt and leaves price and range at
         * their defaults.
         */
        public static BurstArt of(double radius, int delay, float damage, double pull, float seconds) {
            BurstArt art = new BurstArt();
            art.radius = radius;
            art.delayTicks = delay;
            art.damage = damage;
            art.pull = pull;
            art.effectSeconds = seconds;
            return art;
        }

        /**
         * Changes this object in place and returns it rather than a copy, so it chains straight
         * after of on the object of has just built.
         */
        public BurstArt priced(int cast, double cost, int cooldown) {
            this.castTicks = cast;
            this.magiculeCost = cost;
            this.cooldown = cooldown;
            return this;
        }

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** A ground effect: where it sits and what it does each pulse to everyone in it. */
    public static class ZoneArt extends ManasSubConfig implements Art {
        /**
         * Defaults match NightWithoutStars except for its 0.05 pull.
         */
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 78_000D;
        @Comment("Cooldown in seconds.") public int cooldown = 60;
        /**
         * GoldHoard, LightMiddayHalo, WoodDragonGrove and NuclearGodMushroomFallout use 0 and so
         * sit on the caster.
         */
        @Comment("The farthest point it can be placed in blocks; 0 centers it on the caster.")
        public double range = 32D;
        @Comment("The radius in blocks.") public double radius = 11D;
        @Comment("Ticks it lasts.") public int durationTicks = 70;
        /**
         * Pulses spread over durationTicks: the defaults give 70 ticks for 7 pulses, one per 10
         * ticks on average.
         */
        @Comment("Number of damage pulses while it lasts.") public int pulses = 7;
        @Comment("Total damage to every enemy caught, spread over the pulses.") public float damage = 760F;
        @Comment("How hard it drags enemies toward its center each tick.") public double pull = 0D;
        /**
         * A share per pulse, so BloodRedMoon's 0.02 over 7 pulses adds up to 14% of max health.
         */
        @Comment("Share of max health restored to the caster and allies each pulse (0.02 = 2%).")
        public double healShare = 0D;
        @Comment("Seconds of this school's affliction from each pulse.") public float effectSeconds = 3F;

        /**
         * Copies all eleven arguments, so every zone built here sets its own price, range and
         * duration.
         */
        @SuppressWarnings("java:S107")
        public static ZoneArt of(int cast, double cost, int cooldown, double range, double radius, int duration,
                                 int pulses, float damage, double pull, double heal, float seconds) {
            ZoneArt art = new ZoneArt();
            art.castTicks = cast;
            art.magiculeCost = cost;
            art.cooldown = cooldown;
            art.range = range;
            art.radius = radius;
            art.durationTicks = duration;
            art.pulses = pulses;
            art.damage = damage;
            art.pull = pull;
            art.healShare = heal;
            art.effectSeconds = seconds;
            return art;
        }

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** A hold on one enemy: it is slowed, and hurt while it holds. */
    public static class HoldArt extends ManasSubConfig implements Art {
        /**
         * Defaults match DarkGrasp's chant, cost, cooldown, reach, duration, pulses, damage and
         * slow level.
         */
        @Comment("Chant time in ticks.") public int castTicks = 12;
        @Comment("Magicule cost to cast.") public double magiculeCost = 15_000D;
        @Comment("Cooldown in seconds.") public int cooldown = 12;
        @Comment("The reach in blocks.") public double range = 24D;
        @Comment("Ticks the hold lasts.") public int durationTicks = 60;
        @Comment("Number of damage pulses while it holds.") public int pulses = 3;
        @Comment("Total damage, spread over the pulses.") public float damage = 240F;
        /**
         * Counted per level, so 7 slows 20% more than 5 and 4 slows 10% less.
         */
        @Comment("Amplifier of Movement Interference while held; each level slows by a further 10%.")
        public int slowLevel = 5;
        @Comment("Seconds of this school's affliction from each pulse.") public float effectSeconds = 2F;

        /**
         * Copies all nine arguments onto a new HoldArt in declaration order.
         */
        @SuppressWarnings("java:S107")
        public static HoldArt of(int cast, double cost, int cooldown, double range, int duration, int pulses,
                                 float damage, int slowLevel, float seconds) {
            HoldArt art = new HoldArt();
            art.castTicks = cast;
            art.magiculeCost = cost;
            art.cooldown = cooldown;
            art.range = range;
            art.durationTicks = duration;
            art.pulses = pulses;
            art.damage = damage;
            art.slowLevel = slowLevel;
            art.effectSeconds = seconds;
            return art;
        }

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /** A short line: how long, how thick, and how hard it throws what it catches. */
    public static class LineArt extends ManasSubConfig implements Art {
        /**
         * Defaults match CrystalSpine's numbers, which a plain new LineArt reproduces apart from
         * its affliction.
         */
        @Comment("Magicule cost to cast.") public double magiculeCost = 1_400D;
        @Comment("Cooldown in seconds.") public int cooldown = 5;
        @Comment("The length of the line in blocks.") public double length = 14D;
        @Comment("How close to the line an enemy must be to be struck.") public double radius = 1.3D;
        /**
         * At defaults 14 blocks over 8 ticks, 1.75 blocks a tick.
         */
        @Comment("Ticks the line takes to reach its full length.") public int travelTicks = 8;
        @Comment("Total damage to every enemy on the line.") public float damage = 100F;
        /**
         * A launch of 0, as on GravityGodFaultLine, throws nothing upward.
         */
        @Comment("How hard the line throws enemies upward.") public double launch = 0.5D;
        @Comment("Seconds of this school's affliction on every enemy struck.") public float effectSeconds = 2F;

        /**
         * Copies all eight arguments; with no chant field, castTicks() still reports 0 for any
         * line built here.
         */
        @SuppressWarnings("java:S107")
        public static LineArt of(double cost, int cooldown, double length, double radius, int travel,
                                 float damage, double launch, float seconds) {
            LineArt art = new LineArt();
            art.magiculeCost = cost;
            art.cooldown = cooldown;
            art.length = length;
            art.radius = radius;
            art.travelTicks = travel;
            art.damage = damage;
            art.launch = launch;
            art.effectSeconds = seconds;
            return art;
        }

        /**
         * Instant through Art, since LineArt keeps no chant field.
         */
        @Override public int castTicks() { return 0; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /**
     * A shield up for a while, taking part of every hurt before it reaches
     * the caster.
     */
    public static class ShieldArt extends ManasSubConfig implements Art {
        /**
         * Defaults match CrystalCarapace's numbers.
         */
        @Comment("Magicule cost to cast.") public double magiculeCost = 12_000D;
        @Comment("Cooldown in seconds, counted from the cast.") public int cooldown = 30;
        @Comment("Seconds it lasts.") public int durationSeconds = 12;
        /**
         * At 0.35 a 100-damage hit is cut to 65 before it reaches the caster.
         */
        @Comment("Share of incoming damage absorbed (0.35 = 35%).") public double damageReduction = 0.35D;
        /**
         * At 0.15 a 40-damage melee hit sends 6 back at the attacker.
         */
        @Comment("Share of a melee hit thrown back at the attacker (0.15 = 15%).") public double thornShare = 0.15D;

        /**
         * Instant through Art, since ShieldArt keeps no chant field.
         */
        @Override public int castTicks() { return 0; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }

        /**
         * Sets all five fields, so a shield built here keeps no class default; StarMantle changes
         * only the cost.
         */
        public static ShieldArt of(double cost, int cooldown, int duration, double reduction, double thorns) {
            ShieldArt art = new ShieldArt();
            art.magiculeCost = cost;
            art.cooldown = cooldown;
            art.durationSeconds = duration;
            art.damageReduction = reduction;
            art.thornShare = thorns;
            return art;
        }
    }

    /** A burst around the caster. */
    public static class SlamArt extends ManasSubConfig implements Art {
        /**
         * Both price fields stay at these defaults for every slam built by of below, which never
         * sets them.
         */
        @Comment("Magicule cost to cast.") public double magiculeCost = 1_300D;
        @Comment("Cooldown in seconds.") public int cooldown = 5;
        @Comment("The radius around the caster in blocks.") public double radius = 5D;
        @Comment("Total damage to every enemy inside it.") public float damage = 100F;
        /**
         * Positive throws outward and negative drags in, so GravityGodPress's -0.8 and BloodReap's
         * 0.8 are equal pushes in opposite directions.
         */
        @Comment("Knockback from the caster; negative drags enemies in.") public double knockback = 1D;
        @Comment("Seconds of this school's affliction on every enemy struck.") public float effectSeconds = 3F;

        /**
         * Instant through Art, since SlamArt keeps no chant field.
         */
        @Override public int castTicks() { return 0; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }

        /**
         * Fills radius, damage, knockback and seconds on a new SlamArt and leaves cost and
         * cooldown at 1,300 and 5 seconds.
         */
        public static SlamArt of(double radius, float damage, double knockback, float seconds) {
            SlamArt art = new SlamArt();
            art.radius = radius;
            art.damage = damage;
            art.knockback = knockback;
            art.effectSeconds = seconds;
            return art;
        }
    }

    /**
     * A moving funnel whose fields are only ever set by their initialisers here, since it has no
     * factory.
     */
    public static class TornadoArt extends ManasSubConfig implements Art {
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 22_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 20;
        /**
         * At 0.22 blocks a tick over 140 ticks the funnel can travel about 30.8 blocks.
         */
        @Comment("Blocks the tornado travels each tick.")
        public double speed = 0.22D;
        @Comment("Ticks the tornado lasts.")
        public int durationTicks = 140;
        /**
         * At the default radius of 3 the funnel stands 9 blocks tall.
         */
        @Comment("Radius of the funnel in blocks; it stands three times as tall.")
        public double radius = 3.0D;
        /**
         * 140 ticks at one pulse per 10 gives 14 pulses, up to 14 × 45 = 630 on an enemy caught
         * for the whole time.
         */
        @Comment("Ticks between damage pulses on everything caught.")
        public int pulseTicks = 10;
        @Comment("Damage from each pulse.")
        public float damage = 45F;
        @Comment("How hard it drags enemies toward its center each tick.")
        public double pull = 0.12D;
        @Comment("How hard it lifts enemies each tick.")
        public double lift = 0.12D;
        @Comment("Seconds of this school's affliction from each pulse.")
        public float effectSeconds = 1F;

        /**
         * Reports the chant field, unlike the instant Art kinds.
         */
        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /**
     * Shared by every slayer school; only the thresholds below are numbers, the rest of each home
     * rule lives in its comments.
     */
    public static class HomeGround extends ManasSubConfig {
        @Comment("Whether slayers hit harder on their home ground: fire near lava, in heat or in the Nether; ice in the cold; sky up high; and so on.")
        public boolean enabled = true;
        /**
         * Added as a share, so 0.2 turns 100 into 120.
         */
        @Comment("Extra damage on home ground (0.2 = +20%).")
        public double damageBonus = 0.2D;
        /**
         * At or above, so 110 itself counts, well below SkyAppetite's 150 for thin air.
         */
        @Comment("Height at or above which Sky slayers are home, under open sky.")
        public int skyHeight = 110;
        /**
         * Strictly below, so a slayer at 40 is not home while one at 39 is.
         */
        @Comment("Height below which Iron Dragon, Gold Devil and Crystal Devil slayers are home, when they cannot see the sky.")
        public int deepHeight = 40;
        /**
         * At or below, so light 5 counts and 6 does not; DarkAppetite feeds only at 4 or below.
         */
        @Comment("Light level at or below which Dark God and Shadow Dragon slayers are home.")
        public int darkLight = 5;
    }

    /**
     * Extra rules for the ward spells FireGodBrand, FireGodPyreWard, LightningGodConductor,
     * SkyGodTempestCage, SkyGodGaleWall and IceDevilFrozenFloor.
     */
    public static class WardTuning extends ManasSubConfig {
        @Comment("Seconds Black Flame Brand stays on its target; its healing is sealed and the black flames stay lit.")
        public int brandSeconds = 10;
        @Comment("Damage when another Fire God spell lands on a branded target and sets the brand off.")
        public float brandDetonateDamage = 240F;
        /**
         * With the default 240, others within 3 blocks take 120.
         */
        @Comment("Radius of the brand going off; others inside take half.")
        public double brandDetonateRadius = 3D;
        @Comment("Seconds Conductor Mark stays on its target.")
        public int conductSeconds = 12;
        /**
         * A 200-damage Lightning God hit sends 0.35 × 200 = 70 to each marked enemy within
         * conductRange.
         */
        @Comment("Share of each Lightning God hit that jumps to every marked enemy in range (0.35 = 35%).")
        public double conductShare = 0.35D;
        @Comment("How far a hit can jump to a marked enemy, in blocks.")
        public double conductRange = 24D;
        /**
         * 10 ticks is half a second between jumps to the same enemy.
         */
        @Comment("Ticks before the same marked enemy can be jumped to again.")
        public int conductCooldownTicks = 10;
        @Comment("Seconds of Paralysis from each jump.")
        public float conductParalysisSeconds = 0.5F;
        /**
         * Read with its comment, a 100-damage spell against FireGodPyreWard's 0.3 is cut to 70,
         * then half of that, 35, burns away, leaving 35 to land.
         */
        @Comment("Extra share of a projectile or spell that Pyre Ward burns away, after its normal reduction (0.5 = 50%).")
        public double pyreBurnShare = 0.5D;
        /**
         * In the same example the 35 burned away restores 35 × 3 = 105 magicules.
         */
        @Comment("Magicules restored per point of damage Pyre Ward burns away.")
        public double pyreMagiculePerDamage = 3D;
        /**
         * 1 is the top of its 0..1 range, so by its comment every incoming projectile is turned
         * back.
         */
        @Comment("Chance (0..1) Gale Wall turns an incoming projectile back.")
        public double galeDeflectChance = 1D;
        @Comment("How high Tempest Cage lifts its target off where it was caught, in blocks.")
        public double cageLift = 2.5D;
        /**
         * Counted against FrozenFloor's 6 pulses, so an enemy must stay for half of them.
         */
        @Comment("Pulses an enemy must stay on Frozen Floor before it freezes solid.")
        public int floorFreezePulses = 3;
        @Comment("Ticks an enemy stays frozen solid on Frozen Floor.")
        public int floorFreezeTicks = 40;
    }

    /**
     * Numbers for the Arcane Dragon school's own rules, kept apart from its Art fields.
     */
    public static class ArcaneTuning extends ManasSubConfig {
        /**
         * At 0.35, 100 incoming magic damage loses 35 before it lands.
         */
        @Comment("Share of incoming magic the Arcane Dragon's Appetite eats before it lands (0.35 = 35%).")
        public double eatShare = 0.35D;
        /**
         * Those 35 eaten points restore 35 × 2 = 70 magicules.
         */
        @Comment("Magicules restored per point of magic damage eaten.")
        public double magiculePerEaten = 2D;
        /**
         * At 5 charges the roar bonus below tops out at 5 × 0.15 = +75% and the requiem bonus at 5
         * × 0.2 = +100%.
         */
        @Comment("Most charges that eaten magic can store.")
        public int maxCharges = 5;
        /**
         * 10 ticks is half a second between stored charges.
         */
        @Comment("Ticks before eaten magic can store another charge.")
        public int chargeCooldownTicks = 10;
        @Comment("Extra damage on the Roar for each charge it spends (0.15 = +15% per charge).")
        public double roarChargeBonus = 0.15D;
        @Comment("Extra damage on the Requiem for each charge it spends (0.2 = +20% per charge).")
        public double requiemChargeBonus = 0.2D;
        /**
         * With forceMaxElements at 8, the bonus tops out at 8 × 0.08 = +64%.
         */
        @Comment("Extra Arcane Dragon Force damage for each other Dragon Slayer element known or element of magic eaten (0.08 = +8% each).")
        public double forceElementBonus = 0.08D;
        @Comment("Most elements counted toward Arcane Dragon Force.")
        public int forceMaxElements = 8;
        /**
         * 300 seconds is five minutes.
         */
        @Comment("Seconds an eaten element keeps counting toward Arcane Dragon Force.")
        public int forceMemorySeconds = 300;
        @Comment("Multiplier on how long the last eaten element's affliction lasts when the Fist, Wing Attack or Claw lands.")
        public double afflictionScale = 1D;
        @Comment("Share of damage from dragons and Dragon Slayer magic that an Arcane Dragon Slayer shrugs off (0.5 = 50%).")
        public double dominionReduction = 0.5D;
        @Comment("Extra damage an Arcane Dragon Slayer deals to dragons and Dragon Slayers (0.5 = +50%).")
        public double dominionBonus = 0.5D;
        @Comment("Ravines of Time: pulses an enemy must stand in the zone, slowed, before time stops for it.")
        public int ravinesFreezePulses = 3;
        @Comment("Ravines of Time: ticks an enemy stays frozen in time once it stops.")
        public int ravinesFreezeTicks = 60;
        @Comment("Ravines of Time: level of the slow on enemies before they freeze (0 = level I).")
        public int ravinesSlowLevel = 2;
        @Comment("Stopped Requiem: ticks every enemy the Requiem hits stays frozen in time.")
        public int requiemFreezeTicks = 40;
        /**
         * At 1.5, an enemy that banked 200 while frozen takes 300 when time resumes.
         */
        @Comment("Stopped Requiem: multiplier on the damage an enemy banks while frozen when time resumes (1.5 = +50%).")
        public double requiemFrozenDamage = 1.5D;
        @Comment("Time Devour: magicules restored each second a time stop or freeze is eaten.")
        public double timeDevourMagicules = 4_000D;
        /**
         * 5 seconds is 100 ticks back.
         */
        @Comment("Rewind: seconds back in time the Rewind returns you to.")
        public int rewindSeconds = 5;
    }

    /**
     * Priced like the other Art kinds but carries no effect numbers; its rewind length sits in
     * ArcaneTuning.rewindSeconds.
     */
    public static class RewindArt extends ManasSubConfig implements Art {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        /**
         * 50,000 magicules with a 90-second cooldown after a 10-tick chant.
         */
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 50_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 90;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /**
     * Links StarConstellation's strikes across several enemies.
     */
    public static class StarTuning extends ManasSubConfig {
        /**
         * The first star counts, so 7 means the first enemy plus up to 6 more.
         */
        @Comment("Most enemies one Constellation can join together, the first one included.")
        public int constellationStars = 7;
        @Comment("How far the Constellation reaches from one star to the next, in blocks.")
        public double constellationLinkRange = 10D;
        /**
         * With all 7 stars linked, each star has 6 others and gains 6 × 0.12 = +72%.
         */
        @Comment("Extra damage on every star for each other star in the Constellation (0.12 = +12% per star).")
        public double constellationLinkBonus = 0.12D;
        /**
         * With 7 stars 2 ticks apart, the last goes off 12 ticks after the first.
         */
        @Comment("Ticks between one star going off and the next.")
        public int constellationStagger = 2;
    }

    /**
     * Governs NuclearGodAtomSplitter's splits.
     */
    public static class SplitTuning extends ManasSubConfig {
        /**
         * Doubling three times turns one nucleus into 2, then 4, then 8 projectiles.
         */
        @Comment("How many times Atom Splitter's nucleus splits; each split doubles the projectiles.")
        public int generations = 3;
        /**
         * Compounding per generation, 0.7 gives 70%, 49% and 34.3%, so a 160-damage nucleus's
         * third-generation splits hit for about 54.9.
         */
        @Comment("Damage multiplier for each generation of split projectiles (0.7 = each split hits 70% as hard).")
        public double falloff = 0.7D;
        @Comment("How far a split projectile looks for a new target, in blocks.")
        public double seekRange = 12D;
    }

    /**
     * Instant through Art, with its numbers used over the orbit's lifetime.
     */
    public static class OrbitArt extends ManasSubConfig implements Art {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 18_000D;
        /**
         * Counted from the cast, so 20 seconds of orbit under a 30-second cooldown leaves 10
         * seconds without debris.
         */
        @Comment("Cooldown in seconds, counted from the cast.")
        public int cooldown = 30;
        @Comment("Seconds the debris keeps orbiting.")
        public int durationSeconds = 20;
        @Comment("Pieces of debris torn up at the cast.")
        public int stones = 8;
        @Comment("Radius of the orbit in blocks.")
        public double radius = 2.2D;
        /**
         * At one piece per 20 ticks, all 8 pieces can be fired within 160 ticks, eight seconds, of
         * the 20-second orbit.
         */
        @Comment("Ticks between two pieces being fired at the nearest enemy.")
        public int fireTicks = 20;
        @Comment("How far the debris looks for enemies, in blocks.")
        public double range = 16D;
        @Comment("Damage of each piece of debris.")
        public float damage = 70F;
        @Comment("Seconds of Heavy Gravity on every enemy struck.")
        public float effectSeconds = 2F;
        /**
         * At 0.5, about half of the incoming projectiles a piece tries to swat are stopped, each
         * success costing one of the 8 pieces.
         */
        @Comment("Chance (0..1) a piece of debris swats aside an incoming projectile, using itself up.")
        public double blockChance = 0.5D;

        @Override public int castTicks() { return 0; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /**
     * A chanted Art with a 20-tick chant, 22,000 magicules and an 18-second cooldown.
     */
    public static class InvertArt extends ManasSubConfig implements Art {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 22_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 18;
        @Comment("The farthest point it can be aimed at, in blocks.")
        public double range = 28D;
        @Comment("Radius of the inverted area in blocks.")
        public double radius = 7D;
        /**
         * 40 ticks is two seconds of floating before the slam.
         */
        @Comment("Ticks enemies float upward before gravity snaps back.")
        public int liftTicks = 40;
        @Comment("How fast enemies rise while gravity is inverted.")
        public double liftSpeed = 0.35D;
        @Comment("Damage of the slam when gravity returns.")
        public float damage = 320F;
        @Comment("Seconds of Heavy Gravity from the slam.")
        public float effectSeconds = 4F;

        @Override public int castTicks() { return castTicks; }
        @Override public double magiculeCost() { return magiculeCost; }
        @Override public int cooldown() { return cooldown; }
    }

    /**
     * Traits tied to the Gravity God Slayer state rather than to one spell.
     */
    public static class GravityTraits extends ManasSubConfig {
        @Comment("Whether a Gravity God Slayer in Divine Aura becomes Weightless: lighter falls, no fall damage and higher jumps.")
        public boolean weightless = true;
        /**
         * At 0.6 only 40% of normal gravity remains.
         */
        @Comment("Share of gravity removed while Weightless (0.6 = 60% lighter).")
        public double gravityShare = 0.6D;
        @Comment("Extra jump strength while Weightless.")
        public double jumpBonus = 0.15D;
        @Comment("Whether holding sneak in the air hovers while Weightless.")
        public boolean hover = true;
        @Comment("Whether a Gravity God Slayer with the Appetite eats falling blocks and anvils that hit them instead of being hurt.")
        public boolean eatFallingBlocks = true;
        @Comment("Magicules restored by a falling block or anvil eaten this way.")
        public double magiculePerFallingBlock = 1_500D;
    }

    /**
     * Price and payoff of going critical.
     */
    public static class CriticalMass extends ManasSubConfig {
        @Comment("Magicule cost to go critical.")
        public double activationCost = 20_000D;
        /**
         * 0 means no ongoing magicule drain; the price of staying critical is the health share
         * below.
         */
        @Comment("Magicules drained every second while critical.")
        public double magiculePerSecond = 0D;
        /**
         * On 100 max health, 0.04 burns 4 health per Nuclear God spell, stopping at 1 by its
         * comment.
         */
        @Comment("Share of max health each Nuclear God spell burns while critical (0.04 = 4%); it never takes you below 1 health.")
        public double healthShare = 0.04D;
        @Comment("Extra damage on Nuclear God spells while critical (0.4 = +40%).")
        public double damageBonus = 0.4D;
        /**
         * An integer multiplier, so at 2 each Nuclear hit adds twice its usual Irradiated stacks.
         */
        @Comment("Multiplier for the Irradiated stacks every Nuclear hit adds while critical.")
        public int stackMultiplier = 2;
    }

    /**
     * Numbers for the two damage-over-time afflictions Starburn and Radiation, and the burning
     * ground they leave.
     */
    public static class Hazards extends ManasSubConfig {
        @Comment("Starburn damage each second per level, before the max-health share. Starburn and Radiation ignore Anti Skill.")
        public double starburnDamage = 8D;
        /**
         * At level 3 on a 200-health victim, Starburn deals 3 × (8 + 0.005 × 200) = 27 a second.
         */
        @Comment("Starburn extra damage each second per level as a share of the victim's max health (0.005 = 0.5%).")
        public double starburnHealthShare = 0.005D;
        @Comment("Radiation damage each second per level, before the max-health share.")
        public double radiationDamage = 6D;
        /**
         * At level 3 on a 200-health victim, Radiation deals 3 × (6 + 0.006 × 200) = 21.6 a
         * second.
         */
        @Comment("Radiation extra damage each second per level as a share of the victim's max health.")
        public double radiationHealthShare = 0.006D;
        /**
         * At the top level of 3, 3 × 0.15 = 45% of healing is blocked.
         */
        @Comment("Share of healing Radiation blocks per level (0.15 = 15% per level).")
        public double radiationHealCut = 0.15D;
        @Comment("Highest level Starburn and Radiation stack to by being reapplied.")
        public int maxLevel = 3;
        @Comment("Seconds of Starburn or Radiation a Star Devil or Nuclear God hit leaves on its target.")
        public int hitSeconds = 4;
        @Comment("Radius in blocks of the patch of ground a single hit leaves burning.")
        public double hitPatchRadius = 1.8D;
        /**
         * 100 ticks is five seconds of burning ground after a single hit.
         */
        @Comment("Ticks a single hit's patch of ground stays burning.")
        public int hitPatchTicks = 100;
        @Comment("Ticks the ground a burst lands on stays burning afterwards.")
        public int burstLingerTicks = 200;
        @Comment("Ticks a zone's ground keeps burning after the zone itself ends.")
        public int zoneLingerTicks = 100;
        /**
         * 60 ticks is three seconds refreshed on each stander.
         */
        @Comment("Ticks of Starburn or Radiation the burning ground refreshes on whoever stands in it.")
        public int groundTicks = 60;
    }

    /**
     * Traits of the Nuclear God school that act outside its spells.
     */
    public static class NuclearTraits extends ManasSubConfig {
        @Comment("Irradiated stacks that make a target melt down.")
        public int meltdownStacks = 10;
        @Comment("Seconds without a Nuclear hit before a target's stacks fade.")
        public int decaySeconds = 10;
        @Comment("Damage of a meltdown to the melting target.")
        public float meltdownDamage = 160F;
        @Comment("Radius a meltdown spreads its radiation over, in blocks.")
        public double meltdownRadius = 4D;
        /**
         * A meltdown adds 4 of the 10 stacks needed, so two meltdowns nearby leave a bystander at
         * 8.
         */
        @Comment("Stacks a meltdown adds to every other enemy in its radius.")
        public int spreadStacks = 4;
        @Comment("Whether Divine Aura gives a Nuclear God Slayer a Cherenkov field that burns nearby enemies.")
        public boolean cherenkov = true;
        @Comment("Radius of the Cherenkov field in blocks.")
        public double cherenkovRadius = 5D;
        @Comment("Damage the Cherenkov field deals every second.")
        public float cherenkovDamage = 14F;
        @Comment("Whether a Nuclear God Slayer with the Appetite eats explosions for magicules instead of being hurt by them.")
        public boolean eatExplosions = true;
        @Comment("Magicules restored per point of explosion damage eaten.")
        public double magiculePerDamage = 40D;
        /**
         * At 40 magicules per point, the cap is reached by eating 100 points of one explosion.
         */
        @Comment("The most magicules one explosion can restore.")
        public double maxPerExplosion = 4_000D;
        /**
         * With the 32-block range BurstArt.of leaves on NuclearGodReactorCollapse and
         * NuclearGodMushroomCloud, 2,000,000 EP adds 8 for 40 blocks.
         */
        @Comment("Blocks of aim range Reactor Collapse and Mushroom Cloud gain per 1,000,000 EP the caster has, on top of their base range.")
        public double secretArtRangePerMillionEp = 4D;
        /**
         * At 4 blocks per million EP over a 32-block base, this 72-block cap is reached at
         * 10,000,000 EP.
         */
        @Comment("The farthest Reactor Collapse and Mushroom Cloud can ever be aimed, in blocks.")
        public double secretArtMaxRange = 72D;
    }

    /**
     * Storm multipliers for Lightning God and Lightning Dragon Slayer spells.
     */
    public static class LightningStorm extends ManasSubConfig {
        @Comment("Whether Lightning God and Lightning Dragon Slayer magic grows stronger in a thunderstorm.")
        public boolean enabled = true;
        @Comment("Whether ordinary rain also counts as a storm.")
        public boolean rainCounts = false;
        @Comment("Whether the caster must stand under open sky to draw on the storm.")
        public boolean needsOpenSky = true;
        @Comment("Damage multiplier for every Lightning God and Lightning Dragon Slayer spell in a storm.")
        public float damageMultiplier = 1.3F;
        /**
         * At 1.5, ThunderChain's 20-block reach becomes 30 and its 8-block jump range 12.
         */
        @Comment("Multiplier for the radius, reach and chain range of those spells in a storm.")
        public double areaMultiplier = 1.5D;
        /**
         * Added to ThunderChain's 4, a storm chain reaches 6 enemies.
         */
        @Comment("Extra enemies a chain of lightning jumps to in a storm.")
        public int extraChainTargets = 2;
        @Comment("Extra bolts Lightning God's Wrath calls down on nearby enemies in a storm.")
        public int wrathExtraBolts = 4;
        @Comment("How far from the marked enemy Wrath's extra bolts look for targets, in blocks.")
        public double wrathBoltRange = 12D;
        /**
         * For a 280-damage Wrath, each extra bolt deals 0.6 × 280 = 168, and the 4 extra bolts
         * come to 672 if all find targets.
         */
        @Comment("Share of Wrath's damage each extra bolt deals (0.6 = 60%).")
        public double wrathBoltShare = 0.6D;
        /**
         * 1 replaces the usual half, so enemies around the marked one take the full strike in a
         * storm.
         */
        @Comment("Share of Wrath's damage dealt to enemies around the marked one in a storm, instead of half.")
        public double wrathSplashShare = 1D;
    }

    // --- Light and Shadow ---

    public static class LightBellow extends ManasSubConfig {
        /**
         * LightBellow and the Dark, Holy and Crystal classes below keep their own fields rather
         * than Art objects, so they do not report through the Art interface.
         */
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 14_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the beam in blocks.")
        public double length = 28D;
        @Comment("The radius of the beam in blocks.")
        public double radius = 1.4D;
        @Comment("Ticks the beam lasts.")
        public int durationTicks = 12;
        @Comment("Total damage to every enemy in the beam.")
        public float damage = 260F;
        @Comment("Seconds of Flashed Blindness on every enemy struck.")
        public float blindSeconds = 3F;
    }

    public static class LightFlash extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1_300D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
        /**
         * Both flash distance and path radius match RushArt's scale, 12 and 1.4 against 12 and
         * 1.5.
         */
        @Comment("The farthest the caster flashes in blocks.")
        public double distance = 12D;
        @Comment("How close to the path an enemy must be to be struck.")
        public double radius = 1.4D;
        @Comment("Total damage to every enemy on the path.")
        public float damage = 100F;
    }

    public static class LightSpear extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 14;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 16_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 12;
        /**
         * At 4 blocks a tick the spear crosses its 56 blocks in at most 14 ticks.
         */
        @Comment("Blocks the spear travels each tick.")
        public double speed = 4D;
        @Comment("The farthest the spear flies in blocks.")
        public double range = 56D;
        @Comment("How close the spear must pass to an enemy to pierce it.")
        public double hitRadius = 0.8D;
        @Comment("Total damage to every enemy pierced.")
        public float damage = 240F;
        @Comment("Seconds of Flashed Blindness on every enemy pierced.")
        public float blindSeconds = 2F;
    }

    public static class LightJudgement extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 16;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 20_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 14;
        @Comment("The reach of the mark in blocks.")
        public double range = 32D;
        @Comment("Ticks between the mark and the column of light.")
        public int delayTicks = 20;
        /**
         * At the default 300, the others within 2.5 blocks take 150.
         */
        @Comment("Total damage to the marked enemy; others in the radius take half.")
        public float damage = 300F;
        @Comment("The radius around the marked enemy that the column also hits.")
        public double radius = 2.5D;
    }

    public static class FallenSun extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 80_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The farthest point the sun can fall on in blocks.")
        public double range = 32D;
        @Comment("The radius of the blast in blocks.")
        public double radius = 10D;
        /**
         * 30 ticks is a second and a half of falling before 780 lands across 10 blocks.
         */
        @Comment("Ticks the sun takes to fall.")
        public int delayTicks = 30;
        @Comment("Total damage to every enemy inside the blast.")
        public float damage = 780F;
        @Comment("Seconds of Flashed Blindness on every enemy caught.")
        public float blindSeconds = 5F;
    }

    public static class LightAppetite extends ManasSubConfig {
        @Comment("Whether Light God's Appetite works.")
        public boolean enabled = true;
        /**
         * At 60 a second in bright light, open daylight doubles it to 120, 7,200 a minute.
         */
        @Comment("Magicules restored every second in bright light; double in open daylight.")
        public double magiculePerSecondInLight = 60D;
        /**
         * At and above, so levels 14 and 15 feed and 13 does not.
         */
        @Comment("Light level at and above which the Appetite feeds.")
        public int brightLight = 14;
        @Comment("Whether a Light God Slayer with the Appetite is immune to light damage and Flashed Blindness (God Slayer light still burns).")
        public boolean lightImmunity = true;
    }

    public static class DarkBellow extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 14_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the cone in blocks.")
        public double length = 13D;
        @Comment("The full width of the cone in degrees.")
        public double coneDegrees = 42D;
        @Comment("Number of damage pulses.")
        public int pulses = 4;
        @Comment("Ticks between two pulses.")
        public int pulseTicks = 5;
        @Comment("Total damage of each pulse.")
        public float pulseDamage = 58F;
        /**
         * Positive, so each pulse drags toward the caster, unlike SandRage's negative push.
         */
        @Comment("How hard each pulse drags enemies toward the caster.")
        public double pull = 0.3D;
        @Comment("Seconds of True Blindness from each pulse.")
        public float blindSeconds = 2F;
    }

    public static class DarkStep extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1_300D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
        /**
         * With no chant field the step happens at once, reaching up to 20 blocks.
         */
        @Comment("The reach of the step in blocks.")
        public double range = 20D;
        @Comment("Total damage to the enemy stepped behind.")
        public float damage = 110F;
    }

    /**
     * Same numbers as HoldArt's defaults, but in its own class with no affliction field.
     */
    public static class DarkGrasp extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 15_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 12;
        @Comment("The reach of the grasp in blocks.")
        public double range = 24D;
        @Comment("Ticks the grasp holds.")
        public int durationTicks = 60;
        @Comment("Number of damage pulses while the grasp holds.")
        public int pulses = 3;
        @Comment("Total damage, spread over the pulses.")
        public float damage = 240F;
        @Comment("Amplifier of Movement Interference while held; each level slows by a further 10%.")
        public int slowLevel = 5;
    }

    public static class DarkMaw extends ManasSubConfig {
        @Comment("Charge time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 20_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 14;
        /**
         * At 0.7 blocks a tick the maw drifts its 30 blocks in at most about 43 ticks, dragging
         * anyone within 7 blocks the whole way.
         */
        @Comment("Blocks the maw travels each tick.")
        public double speed = 0.7D;
        @Comment("The farthest the maw drifts in blocks.")
        public double range = 30D;
        @Comment("How close the maw must pass to an enemy to swallow it.")
        public double hitRadius = 1.6D;
        @Comment("The radius the maw drags enemies from in blocks.")
        public double pullRadius = 7D;
        @Comment("How hard the maw drags enemies each tick.")
        public double pull = 0.08D;
        @Comment("Total damage to the enemy swallowed.")
        public float damage = 280F;
        @Comment("The radius of the final burst in blocks.")
        public double blastRadius = 5D;
        @Comment("Total damage of the final burst to every other enemy inside it.")
        public float blastDamage = 110F;
    }

    /**
     * Same numbers as ZoneArt's defaults apart from a 0.05 pull; 760 over 7 pulses averages about
     * 109 a pulse.
     */
    public static class NightWithoutStars extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 78_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The farthest point the night can fall on in blocks.")
        public double range = 32D;
        @Comment("The radius of the night in blocks.")
        public double radius = 11D;
        @Comment("Ticks the night lasts.")
        public int durationTicks = 70;
        @Comment("Number of damage pulses while the night lasts.")
        public int pulses = 7;
        @Comment("Total damage to every enemy caught, spread over the pulses.")
        public float damage = 760F;
        @Comment("How hard the night drags enemies toward its center each tick.")
        public double pull = 0.05D;
        @Comment("Seconds of True Blindness from each pulse.")
        public float blindSeconds = 3F;
    }

    public static class DarkAppetite extends ManasSubConfig {
        @Comment("Whether Dark God's Appetite works.")
        public boolean enabled = true;
        @Comment("Magicules restored every second in deep darkness.")
        public double magiculePerSecondInDark = 90D;
        /**
         * At and below, so 4 feeds and 5 does not, one level stricter than HomeGround's darkLight
         * of 5.
         */
        @Comment("Light level at and below which the Appetite feeds.")
        public int deepDark = 4;
        @Comment("Whether a Dark God Slayer with the Appetite is immune to darkness damage and True Blindness (God Slayer darkness still bites).")
        public boolean darkImmunity = true;
    }

    // --- Holy and Crystal ---

    public static class HolyRage extends ManasSubConfig {
        /**
         * Same numbers as ConeArt's defaults, with Holy Damage seconds in place of a generic
         * affliction.
         */
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 13_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the cone in blocks.")
        public double length = 12D;
        @Comment("The full width of the cone in degrees.")
        public double coneDegrees = 40D;
        @Comment("Number of damage pulses.")
        public int pulses = 4;
        @Comment("Ticks between two pulses.")
        public int pulseTicks = 5;
        @Comment("Total damage of each pulse.")
        public float pulseDamage = 60F;
        @Comment("Seconds of Holy Damage from each pulse.")
        public float holySeconds = 4F;
    }

    public static class HolyChains extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1_400D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
        @Comment("The reach of the chains in blocks.")
        public double range = 18D;
        /**
         * With no chant field the chains fire at once and pull the enemy in at 0.9.
         */
        @Comment("Total damage to the bound enemy.")
        public float damage = 90F;
        @Comment("How hard the chains drag the enemy toward the caster.")
        public double pull = 0.9D;
        /**
         * 40 ticks is two seconds bound, slowed at level 4, one below the HoldArt default.
         */
        @Comment("Ticks the enemy stays bound.")
        public int bindTicks = 40;
        @Comment("Amplifier of Movement Interference while bound; each level slows by a further 10%.")
        public int slowLevel = 4;
    }

    public static class HolySanctuary extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 14;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 15_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 18;
        @Comment("The radius of the sanctuary in blocks.")
        public double radius = 7D;
        @Comment("Ticks the sanctuary stands.")
        public int durationTicks = 100;
        /**
         * 220 over 5 pulses averages 44 a pulse, while allies regain 5 × 4% = 20% of max health
         * across the whole stand.
         */
        @Comment("Number of pulses while the sanctuary stands.")
        public int pulses = 5;
        @Comment("Total damage to enemies inside, spread over the pulses.")
        public float damage = 220F;
        @Comment("Share of max health restored to the caster and allies each pulse (0.04 = 4%).")
        public double healShare = 0.04D;
    }

    public static class HolyLance extends ManasSubConfig {
        @Comment("Charge time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 18_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 14;
        /**
         * At 3.2 blocks a tick the lance covers 48 blocks in at most 15 ticks.
         */
        @Comment("Blocks the lance travels each tick.")
        public double speed = 3.2D;
        @Comment("The farthest the lance flies in blocks.")
        public double range = 48D;
        @Comment("How close the lance must pass to an enemy to pierce it.")
        public double hitRadius = 0.9D;
        @Comment("Total damage to every enemy pierced.")
        public float damage = 280F;
        @Comment("Seconds of Holy Damage on every enemy pierced.")
        public float holySeconds = 6F;
    }

    public static class LastRite extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 80_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The farthest point the cross can fall on in blocks.")
        public double range = 32D;
        @Comment("The radius of the impact in blocks.")
        public double radius = 9D;
        @Comment("Ticks the cross takes to fall.")
        public int delayTicks = 18;
        @Comment("Total damage to every enemy inside the impact.")
        public float damage = 800F;
        /**
         * 100 ticks is five seconds without healing.
         */
        @Comment("Ticks every enemy caught cannot heal (needs freezeBlocksHealing in the slayer config).")
        public int sealTicks = 100;
        @Comment("Seconds of Holy Damage on every enemy caught.")
        public float holySeconds = 8F;
    }

    public static class HolyAppetite extends ManasSubConfig {
        @Comment("Whether Holy Devil's Appetite works.")
        public boolean enabled = true;
        /**
         * One Holy Essence restores as much as 2.5 golden apples, and an enchanted one equals four
         * golden apples.
         */
        @Comment("Magicules restored by eating Holy Essence.")
        public double magiculePerEssence = 3_000D;
        @Comment("Magicules restored by eating a golden apple.")
        public double magiculePerGoldenApple = 1_200D;
        @Comment("Magicules restored by eating an enchanted golden apple.")
        public double magiculePerEnchantedApple = 4_800D;
        @Comment("Ticks before the next bite.")
        public int cooldownTicks = 20;
        @Comment("Whether a Holy Devil Slayer with the Appetite is immune to holy damage and the Holy Damage effect.")
        public boolean holyImmunity = true;
    }

    /**
     * Same cone as IceRage, but its build-up encases in crystal for 30 ticks where IceRage freezes
     * for 40.
     */
    public static class CrystalRage extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 12;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 13_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("The length of the cone in blocks.")
        public double length = 12D;
        @Comment("The full width of the cone in degrees.")
        public double coneDegrees = 40D;
        @Comment("Number of damage pulses.")
        public int pulses = 4;
        @Comment("Ticks between two pulses.")
        public int pulseTicks = 5;
        @Comment("Total damage of each pulse.")
        public float pulseDamage = 60F;
        @Comment("Pulses that must land on one enemy before crystal encases it.")
        public int encasePulses = 3;
        @Comment("Ticks an enemy stays encased.")
        public int encaseTicks = 30;
    }

    /**
     * Same numbers as LineArt's defaults, in its own class without an affliction field.
     */
    public static class CrystalSpine extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1_400D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
        @Comment("The length of the spine in blocks.")
        public double length = 14D;
        @Comment("How close to the spine an enemy must be to be struck.")
        public double radius = 1.3D;
        @Comment("Ticks the spine takes to reach its full length.")
        public int travelTicks = 8;
        @Comment("Total damage to every enemy on the spine.")
        public float damage = 100F;
        @Comment("How hard the spine throws enemies upward.")
        public double launch = 0.5D;
    }

    /**
     * Same numbers as ShieldArt's defaults, kept in its own class.
     */
    public static class CrystalCarapace extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 12_000D;
        @Comment("Cooldown in seconds, counted from the cast.")
        public int cooldown = 30;
        @Comment("Seconds the carapace lasts.")
        public int durationSeconds = 12;
        @Comment("Share of incoming damage the carapace absorbs (0.35 = 35%).")
        public double damageReduction = 0.35D;
        @Comment("Share of a melee hit thrown back at the attacker as crystal shards (0.15 = 15%).")
        public double thornShare = 0.15D;
    }

    public static class CrystalPrism extends ManasSubConfig {
        @Comment("Charge time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 18_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 14;
        /**
         * Five shards across 24 degrees; an enemy struck by three of them reaches encaseShards and
         * is encased for 40 ticks.
         */
        @Comment("Number of shards in the fan.")
        public int shards = 5;
        @Comment("The full width of the fan in degrees.")
        public double fanDegrees = 24D;
        @Comment("Blocks each shard travels each tick.")
        public double speed = 2.6D;
        @Comment("The farthest each shard flies in blocks.")
        public double range = 40D;
        @Comment("How close a shard must pass to an enemy to strike it.")
        public double hitRadius = 0.7D;
        @Comment("Total damage of each shard.")
        public float damage = 90F;
        @Comment("Shards that must land on one enemy before crystal encases it.")
        public int encaseShards = 3;
        @Comment("Ticks an enemy stays encased.")
        public int encaseTicks = 40;
    }

    public static class CrystalCathedral extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 80_000D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("The farthest point the cathedral can rise at in blocks.")
        public double range = 32D;
        @Comment("The radius of the cathedral in blocks.")
        public double radius = 9D;
        /**
         * 16 ticks of growth, then 800 across 9 blocks and 60 ticks, three seconds, encased.
         */
        @Comment("Ticks the spires grow before they shatter.")
        public int delayTicks = 16;
        @Comment("Total damage to every enemy inside the cathedral.")
        public float damage = 800F;
        @Comment("Ticks every enemy caught stays encased.")
        public int encaseTicks = 60;
    }

    public static class CrystalAppetite extends ManasSubConfig {
        @Comment("Whether Crystal Devil's Appetite works.")
        public boolean enabled = true;
        /**
         * Per bite at defaults, quartz 300, amethyst 600, diamond 2,400 and echo shard 4,800, each
         * twice or more the one before.
         */
        @Comment("Magicules restored by eating an amethyst shard.")
        public double magiculePerAmethyst = 600D;
        @Comment("Magicules restored by eating nether quartz.")
        public double magiculePerQuartz = 300D;
        @Comment("Magicules restored by eating a diamond.")
        public double magiculePerDiamond = 2_400D;
        @Comment("Magicules restored by eating an echo shard.")
        public double magiculePerEchoShard = 4_800D;
        @Comment("Ticks before the next bite.")
        public int cooldownTicks = 20;
        @Comment("Whether a Crystal Devil Slayer with the Appetite is immune to earth damage and Petrification.")
        public boolean earthImmunity = true;
    }

    // --- Fire and Lightning ---

    public static class FireAppetite extends ManasSubConfig {
        @Comment("Whether Fire God's Appetite works.")
        public boolean enabled = true;
        /**
         * 450 a second is 27,000 a minute in fire or lava, enough to repay a Divine Aura awakening
         * in about 67 seconds.
         */
        @Comment("Magicules restored every second while standing in fire or lava.")
        public double magiculePerSecondInFire = 450D;
        @Comment("Whether a Fire God Slayer with the Appetite is immune to fire damage (God Slayer flame still burns).")
        public boolean fireImmunity = true;
    }

    public static class LightningAppetite extends ManasSubConfig {
        @Comment("Whether Lightning God's Appetite works.")
        public boolean enabled = true;
        /**
         * One strike restores 4,500, about a third of LightningBellow's 14,000 cost.
         */
        @Comment("Magicules restored by eating a lightning strike.")
        public double magiculePerStrike = 4_500D;
        @Comment("Whether a Lightning God Slayer with the Appetite is immune to lightning damage (God Slayer lightning still strikes).")
        public boolean lightningImmunity = true;
    }

    // --- Sky and Ice ---

    public static class SkyAppetite extends ManasSubConfig {
        @Comment("Whether Sky God's Appetite works.")
        public boolean enabled = true;
        /**
         * 60 a second while airborne, doubling to 120 at or above highAltitude.
         */
        @Comment("Magicules restored every second while airborne.")
        public double magiculePerSecondAirborne = 60D;
        /**
         * 150 is well above HomeGround's skyHeight of 110, so a Sky slayer can be home without the
         * Appetite feeding on the ground.
         */
        @Comment("Y level at and above which the air is thin and rich: the Appetite feeds there even on the ground, at double rate.")
        public int highAltitude = 150;
        @Comment("Whether a Sky God Slayer with the Appetite is immune to wind damage (God Slayer wind still cuts).")
        public boolean windImmunity = true;
    }

    public static class IceAppetite extends ManasSubConfig {
        @Comment("Whether Ice Devil's Appetite works.")
        public boolean enabled = true;
        /**
         * Per bite at defaults, snowball 150, ice 600, packed ice 1,200 and blue ice 2,400, each
         * step after the snowball doubling.
         */
        @Comment("Magicules restored by eating ice.")
        public double magiculePerIce = 600D;
        @Comment("Magicules restored by eating packed ice.")
        public double magiculePerPackedIce = 1_200D;
        @Comment("Magicules restored by eating blue ice.")
        public double magiculePerBlueIce = 2_400D;
        @Comment("Magicules restored by eating a snowball.")
        public double magiculePerSnowball = 150D;
        /**
         * 20 ticks is one second between bites, so blue ice restores up to 2,400 a second.
         */
        @Comment("Ticks before the next bite.")
        public int cooldownTicks = 20;
        @Comment("Whether an Ice Devil Slayer with the Appetite is immune to cold and freezing.")
        public boolean coldImmunity = true;
    }
}
