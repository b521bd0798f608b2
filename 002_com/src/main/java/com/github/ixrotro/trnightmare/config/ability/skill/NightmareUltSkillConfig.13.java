package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

public class NightmareUltSkillConfig extends SplitSkillConfig {
    /**
     * Common base that lets callers read the evolution switch and the acquisition cost from any
     * ultimate through Default, without knowing the concrete type. It declares no fields itself.
     * So every subclass must declare its own enableUltimateEvolution and mpAcquirement fields and
     * implement both methods, or stay abstract.
     */
    public abstract static class Default extends UltMastery {

        /**
         * Package-private, so only classes in this package can extend Default; the nested
         * ultimates here qualify. The semicolon after the body is an empty member declaration and
         * has no effect.
         */
        Default(){};
        /**
         * Whether evolution into this ultimate is allowed.
         */
        public abstract boolean enableUltimateEvolution();

        /**
         * Magicule obtainment cost for this ultimate path.
         */
        public abstract double mpAcquirementCost();
    }

    /**
     * The field has the same name as the nested type. Where a simple name could mean either, Java
     * reads it as the field. So inside this class, Sariel.x refers to this instance's member, and
     * the type has to be written as NightmareUltSkillConfig.Sariel. The same applies to every
     * other field named after its type.
     */
    public Sariel Sariel = new Sariel();

    /**
     * Sariel tunables. The Fortitude tier defaults pair a rising EP-ratio threshold with a falling
     * drain ratio: 0.3 → 0.8, 0.5 → 0.6, 0.7 → 0.4. The no-ultimate tier shares the 0.5 threshold
     * but drains 0.99. Empower lasts 1200 ticks, which is 60 seconds, and Hope Gift lasts 100
     * ticks, which is 5 seconds. A particle burst every 3 ticks gives about 6.7 bursts a second,
     * or roughly 80 particles a second at 12 per burst.
     */
    public static class Sariel extends Default {
        /**
         * The method and the field share a name, but methods and fields live in separate
         * namespaces. The method reads this subclass's own field on every call, so whatever value
         * is assigned to the field is what callers see through Default.
         */
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        /**
         * Same pattern for the cost: mpAcquirementCost() is the accessor callers reach through
         * Default, and mpAcquirement holds the value.
         */
        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 500_000.0D;

        // ── Reconstruction ────────────────────────────────────────────────────
        /** Reconstruction cooldown after release (Tensura seconds). */
        @Comment("Reconstruction cooldown after release (Tensura seconds).")
        public int reconstructionCooldownSeconds = 5;
        /** Reconstruction magicule drain per second while channeling. */
        @Comment("Reconstruction magicule drain per second while channeling.")
        public double reconstructionMagiculeDrainPerSecond = 10_000.0D;
        /** Reconstruction HP/SHP healed per second to owner and subordinates. */
        @Comment("Reconstruction HP/SHP healed per second to owner and subordinates.")
        public double reconstructionHealPerSecond = 50.0D;

        // ── Fortitude ─────────────────────────────────────────────────────────
        /** Fortitude cooldown after a successful drain (Tensura seconds). */
        @Comment("Fortitude cooldown after a successful drain (Tensura seconds).")
        public int fortitudeCooldownSeconds = 7;
        /** Fortitude EP ratio threshold for no-ultimate drain tier. */
        @Comment("Fortitude EP ratio threshold for no-ultimate drain tier.")
        public double fortitudeNoUltimateEpRatio = 0.5D;
        /** Fortitude drain ratio when target has no ultimate and is below threshold. */
        @Comment("Fortitude drain ratio when target has no ultimate and is below threshold.")
        public double fortitudeNoUltimateDrain = 0.99D;
        /** Fortitude EP ratio threshold for tier 1 drain. */
        @Comment("Fortitude EP ratio threshold for tier 1 drain.")
        public double fortitudeTier1EpRatio = 0.3D;
        /** Fortitude tier 1 drain ratio. */
        @Comment("Fortitude tier 1 drain ratio.")
        public double fortitudeTier1Drain = 0.8D;
        /** Fortitude EP ratio threshold for tier 2 drain. */
        @Comment("Fortitude EP ratio threshold for tier 2 drain.")
        public double fortitudeTier2EpRatio = 0.5D;
        /** Fortitude tier 2 drain ratio. */
        @Comment("Fortitude tier 2 drain ratio.")
        public double fortitudeTier2Drain = 0.6D;
        /** Fortitude EP ratio threshold for tier 3 drain. */
        @Comment("Fortitude EP ratio threshold for tier 3 drain.")
        public double fortitudeTier3EpRatio = 0.7D;
        /** Fortitude tier 3 drain ratio. */
        @Comment("Fortitude tier 3 drain ratio.")
        public double fortitudeTier3Drain = 0.4D;

        // ── Magic attack cancel ───────────────────────────────────────────────
        /** Magic attack cancel EP threshold multiplier while unmastered. */
        @Comment("Magic attack cancel EP threshold multiplier while unmastered.")
        public double magicCancelEpThreshold = 0.5D;
        /** Magic attack cancel EP threshold multiplier while mastered. */
        @Comment("Magic attack cancel EP threshold multiplier while mastered.")
        public double magicCancelEpThresholdMastered = 0.75D;

        // ── Empower ───────────────────────────────────────────────────────────
        /** Empower buff duration (ticks). */
        @Comment("Empower buff duration (ticks).")
        public int empowerDurationTicks = 1200;
        /** Empower DAMAGE_RESISTANCE amplifier. */
        @Comment("Empower DAMAGE_RESISTANCE amplifier.")
        public int empowerResistanceAmplifier = 1;
        /** Empower STRENGTHEN amplifier. */
        @Comment("Empower STRENGTHEN amplifier.")
        public int empowerStrengthenAmplifier = 4;
        /** Empower HAKI_COAT amplifier. */
        @Comment("Empower HAKI_COAT amplifier.")
        public int empowerHakiCoatAmplifier = 0;
        /** Empower RESISTANCE_DEGRADATION bonus value. */
        @Comment("Empower RESISTANCE_DEGRADATION bonus value.")
        public double empowerDegradeBonus = 5.0D;
        /** Empower cooldown (Tensura seconds). */
        @Comment("Empower cooldown (Tensura seconds).")
        public int empowerCooldownSeconds = 10;

        // ── Visual ────────────────────────────────────────────────────────────
        /** Fortitude particle interval (ticks). */
        @Comment("Fortitude particle interval (ticks).")
        public int fortitudeParticleIntervalTicks = 3;
        /** Fortitude particle count per burst. */
        @Comment("Fortitude particle count per burst.")
        public int fortitudeParticleCount = 12;
        /** Fortitude particle X offset spread. */
        @Comment("Fortitude particle X offset spread.")
        public double fortitudeParticleOffsetX = 0.5D;
        /** Fortitude particle Y offset spread. */
        @Comment("Fortitude particle Y offset spread.")
        public double fortitudeParticleOffsetY = 0.6D;
        /** Fortitude particle Z offset spread. */
        @Comment("Fortitude particle Z offset spread.")
        public double fortitudeParticleOffsetZ = 0.5D;
        /** Fortitude particle speed. */
        @Comment("Fortitude particle speed.")
        public double fortitudeParticleSpeed = 0.02D;

        // ── Configurable constants ────────────────────────────────────────────
        /** Natural Domain aura regeneration multiplier bonus. */
        @Comment("Natural Domain aura regeneration multiplier bonus.")
        public double naturalDomainAuraRegenMultiplier = 4.0D;
        /** Natural Domain spiritual health regeneration multiplier bonus. */
        @Comment("Natural Domain spiritual health regeneration multiplier bonus.")
        public double naturalDomainSpiritualRegenMultiplier = 4.0D;
        /** Hope Gift effect duration (ticks). */
        @Comment("Hope Gift effect duration (ticks).")
        public int hopeGiftDurationTicks = 100;
        /** Radius used for subordinate effect/heal propagation (blocks). */
        @Comment("Radius used for subordinate effect/heal propagation (blocks).")
        public double subordinateEffectRadius = 64.0D;

        // ── Evolution conditions ──────────────────────────────────────────────
        /** Raid wins required to evolve Unyielding into Sariel. */
        @Comment("Raid wins required to evolve Unyielding into Sariel.")
        public int evolutionRaidWins = 10;
        /** Named subordinates required to evolve Unyielding into Sariel. */
        @Comment("Named subordinates required to evolve Unyielding into Sariel.")
        public int evolutionNamedSubordinates = 25;
        /** Mob kills required to evolve Unyielding into Sariel. */
        @Comment("Mob kills required to evolve Unyielding into Sariel.")
        public int evolutionMobKills = 100;
        /** Whether Sariel evolution is allowed. */
        @Comment("Whether Sariel evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Field and type are both named Raguel; the name-resolution note on the Sariel field applies
     * here too.
     */
    public Raguel Raguel = new Raguel();

    /**
     * Raguel tunables. Among the ultimates here, only this one carries its own maxMastery (3000).
     * Dash and beam values come in unmastered/mastered pairs: beam flame 250 vs 350, dash flame
     * 350 vs 500, dash speed 1.6 vs 2.2. By the field comments, a movement speed of 0.3 is two
     * tenths above the 0.1 baseline, which would count 2 × 0.2 = 0.4 as the speed bonus. The beam
     * lasts 21 ticks, just over one second.
     */
    public static class Raguel extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 900_000.0D;

        // ── Mastery ────────────────────────────────────────────────────────────
        /** Max mastery. */
        @Comment("Max mastery.")
        public int maxMastery = 3000;

        // ── Parallel ───────────────────────────────────────────────────────────
        /** Parallel mode max clones. */
        @Comment("Parallel mode max clones.")
        public int parallelMaxClones = 3;
        /** Parallel mode cooldown (Tensura seconds). */
        @Comment("Parallel mode cooldown (Tensura seconds).")
        public int parallelCooldownSeconds = 5;

        // ── Cardinal mode ──────────────────────────────────────────────────────
        /** Cardinal dash speed (not mastered). */
        @Comment("Cardinal dash speed (not mastered).")
        public double cardinalDashSpeed = 1.6;
        /** Cardinal dash speed (mastered). */
        @Comment("Cardinal dash speed (mastered).")
        public double cardinalDashSpeedMastered = 2.2;
        /** Cardinal mode cooldown after release (Tensura seconds). */
        @Comment("Cardinal mode cooldown after release (Tensura seconds).")
        public int cardinalCooldownSeconds = 5;
        /** Cardinal mastery tick interval while channeling (ticks). */
        @Comment("Cardinal mastery tick interval while channeling (ticks).")
        public int cardinalMasteryTickInterval = 20;
        /** Cardinal beam flame damage (not mastered). */
        @Comment("Cardinal beam flame damage (not mastered).")
        public double cardinalBeamFlameDamage = 250.0;
        /** Cardinal beam flame damage (mastered). */
        @Comment("Cardinal beam flame damage (mastered).")
        public double cardinalBeamFlameDamageMastered = 350.0;
        /** Cardinal beam energy cost per tick pair second value. */
        @Comment("Cardinal beam energy cost per tick pair second value.")
        public double cardinalBeamEnergyCost = 50.0;
        /** Cardinal beam thickness. */
        @Comment("Cardinal beam thickness.")
        public double cardinalBeamThickness = 0.5;
        /** Cardinal beam duration ticks. */
        @Comment("Cardinal beam duration ticks.")
        public int cardinalBeamDurationTicks = 21;
        /** Cardinal beam range. */
        @Comment("Cardinal beam range.")
        public double cardinalBeamRange = 105.0;
        /** Cardinal beam inaccuracy. */
        @Comment("Cardinal beam inaccuracy.")
        public double cardinalBeamInaccuracy = 0.0;
        /** Cardinal dash bonus flame damage (not mastered). */
        @Comment("Cardinal dash bonus flame damage (not mastered).")
        public double cardinalDashFlameDamage = 350.0;
        /** Cardinal dash bonus flame damage (mastered). */
        @Comment("Cardinal dash bonus flame damage (mastered).")
        public double cardinalDashFlameDamageMastered = 500.0;
        /** Cardinal dash hitbox inflate radius. */
        @Comment("Cardinal dash hitbox inflate radius.")
        public double cardinalDashHitboxRadius = 2.5;
        /** Movement speed baseline used for cardinal speed scaling. */
        @Comment("Movement speed baseline used for cardinal speed scaling.")
        public double cardinalMoveSpeedBaseline = 0.1;
        /** Cardinal speed scaling bonus per tenth over baseline. */
        @Comment("Cardinal speed scaling bonus per tenth over baseline.")
        public double cardinalSpeedBonusPerTenth = 0.2;

        // ── Evolution conditions ───────────────────────────────────────────────
        /** Raid wins required to evolve Endorse into Raguel. */
        @Comment("Raid wins required to evolve Endorse into Raguel.")
        public int evolutionRaidWins = 25;
        /** Cured zombie villagers required to evolve Endorse into Raguel. */
        @Comment("Cured zombie villagers required to evolve Endorse into Raguel.")
        public int evolutionCuredZombieVillagers = 1;
        /** Whether Raguel evolution is allowed. */
        @Comment("Whether Raguel evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public Cthugha Cthugha = new Cthugha();

    /**
     * Cthugha tunables. The default evolutionMinMagiculeCap of 2,400,000 equals the default
     * mpAcquirement. With defaults, the evolution floor and the acquisition cost are therefore the
     * same number; change both if they should stay equal. Barrier multipliers are 4 unmastered and
     * 6 mastered. Scorch overcap is 0.15 when self-only and 0.10 with allies.
     */
    public static class Cthugha extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 2_400_000.0D;

        // ── Multidimensional Barrier ───────────────────────────────────────────
        /** Multidimensional Barrier max-health multiplier when not mastered. */
        @Comment("Multidimensional Barrier max-health multiplier when not mastered.")
        public double barrierHealthMultiplier = 4.0D;
        /** Multidimensional Barrier max-health multiplier when mastered. */
        @Comment("Multidimensional Barrier max-health multiplier when mastered.")
        public double barrierHealthMultiplierMastered = 6.0D;
        /** Multidimensional Barrier toggle cooldown (Tensura seconds). */
        @Comment("Multidimensional Barrier toggle cooldown (Tensura seconds).")
        public int barrierToggleCooldownSeconds = 5;

        // ── Scorch Excitation ──────────────────────────────────────────────────
        /** Scorch Excitation ally search radius. */
        @Comment("Scorch Excitation ally search radius.")
        public double scorchRadius = 12.0D;
        /** Scorch Excitation magicule overcap rate when self-only. */
        @Comment("Scorch Excitation magicule overcap rate when self-only.")
        public double scorchSelfMagiculeOvercapRate = 0.15D;
        /** Scorch Excitation magicule overcap rate when affecting allies. */
        @Comment("Scorch Excitation magicule overcap rate when affecting allies.")
        public double scorchAllyMagiculeOvercapRate = 0.10D;
        /** Scorch Excitation mastery gain interval (ticks). */
        @Comment("Scorch Excitation mastery gain interval (ticks).")
        public int scorchMasteryTickStep = 100;
        /** Scorch Excitation ally boost base duration. */
        @Comment("Scorch Excitation ally boost base duration.")
        public int scorchAllyBoostBaseDuration = 240;
        /** Scorch Excitation insanity base duration. */
        @Comment("Scorch Excitation insanity base duration.")
        public int scorchInsanityBaseDuration = 600;
        /** Scorch Excitation ally boost progression interval. */
        @Comment("Scorch Excitation ally boost progression interval.")
        public int scorchAllyBoostTickStep = 200;
        /** Scorch Excitation insanity progression interval for allies. */
        @Comment("Scorch Excitation insanity progression interval for allies.")
        public int scorchInsanityTickStepAllies = 300;
        /** Scorch Excitation insanity progression interval for self-only mode. */
        @Comment("Scorch Excitation insanity progression interval for self-only mode.")
        public int scorchInsanityTickStepSelf = 400;

        // ── Evolution conditions ───────────────────────────────────────────────
        /** Minimum max magicules required to evolve Raguel into Cthugha. */
        @Comment("Minimum max magicules required to evolve Raguel into Cthugha.")
        public double evolutionMinMagiculeCap = 2_400_000.0D;
        /** Masayuki defeats required to evolve Raguel into Cthugha. */
        @Comment("Masayuki defeats required to evolve Raguel into Cthugha.")
        public int evolutionMasayuukiDefeats = 1;
        /** Whether Cthugha evolution is allowed. */
        @Comment("Whether Cthugha evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public ShubNiggurath ShubNiggurath = new ShubNiggurath();

    /**
     * Shub Niggurath tunables. Mastery per destroyed memory rises 25, 300, 1000 for common, unique
     * and ultimate skills. Copy cooldowns differ by a factor of 300: 600 seconds for unique or
     * ultimate copies, 2 seconds for common ones. Apart from the on/off switch, this class has no
     * evolution-condition fields.
     */
    public static class ShubNiggurath extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 1_200_000.0D;

        // ── Mastery ────────────────────────────────────────────────────────────
        /** Shub mastery rewarded when destroying a common skill memory. */
        @Comment("Shub mastery rewarded when destroying a common skill memory.")
        public int destroyMasteryCommon = 25;
        /** Shub mastery rewarded when destroying a unique skill memory. */
        @Comment("Shub mastery rewarded when destroying a unique skill memory.")
        public int destroyMasteryUnique = 300;
        /** Shub mastery rewarded when destroying an ultimate skill memory. */
        @Comment("Shub mastery rewarded when destroying an ultimate skill memory.")
        public int destroyMasteryUltimate = 1000;

        // ── Duplication ────────────────────────────────────────────────────────
        /** Creation count required before duplication unlocks. */
        @Comment("Creation count required before duplication unlocks.")
        public int duplicateThreshold = 1;
        /** Creation cooldown for unique/ultimate copies (Tensura seconds). */
        @Comment("Creation cooldown for unique/ultimate copies (Tensura seconds).")
        public int creationCooldownHighSeconds = 600;
        /** Creation cooldown for common skill copies (Tensura seconds). */
        @Comment("Creation cooldown for common skill copies (Tensura seconds).")
        public int creationCooldownLowSeconds = 2;

        /** Whether Shub evolution is allowed. */
        @Comment("Whether Shub evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public RaphaelWisdom RaphaelWisdom = new RaphaelWisdom();

    /**
     * Raphael Wisdom carries only the two values Default requires, with a 250,000 acquisition
     * cost.
     */
    public static class RaphaelWisdom extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule obtainment cost. */
        @Comment("Magicule obtainment cost.")
        public double mpAcquirement = 250_000.0D;

        /** Whether Raphael Wisdom evolution is allowed. */
        @Comment("Whether Raphael Wisdom evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public Amatsumara Amatsumara = new Amatsumara();

    /**
     * Amatsumara tunables. The three List fields are built with List.of, which returns
     * unmodifiable lists. Calling add or remove on them throws UnsupportedOperationException, so
     * change a list by assigning a new one. maxBonusBlacklist defaults to an empty list.
     * curseChance is a float, so a decimal literal assigned to it needs the f suffix. Per their
     * comments, forgeBaseChancePercent is in percent (30.0 means 30%), while forgeLeechShare is a
     * fraction (0.15 means 15%).
     */
    public static class Amatsumara extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule acquirement cost. */
        @Comment("Magicule acquirement cost.")
        public double mpAcquirement = 600_000.0D;
        /** Unique item types engraved through Godly Craftsman required for evolution. */
        @Comment("Unique item types engraved through Godly Craftsman required for evolution.")
        public int uniqueEngravedItemRequirement = 100;
        /** Whether Amatsumara evolution is allowed. */
        @Comment("Whether Amatsumara evolution is allowed.")
        public boolean enableUltimateEvolution = true;
        /** Bonus enchantment levels for Amatsumara craftsmen engrave tab. */
        @Comment("Bonus enchantment levels for Amatsumara craftsmen engrave tab.")
        public int maxBonusLevel = 2;
        /** Enchantment blacklist for Amatsumara craftsmen. */
        @Comment("Enchantment blacklist for Amatsumara craftsmen.")
        public java.util.List<String> enchantmentBlacklist = java.util.List.of(
                "tensura:dead_end_rainbow",
                "tensura:holy_coat",
                "tensura:magic_interference",
                "tensura:tsukumogami",
                "tensura:enervation",
                "tensura:lethargy",
                "tensura:sealing",
                "tensura:stagnation",
                "tensura:ruination",
                "tensura:vitality",
                "tensura:vigor",
                "tensura:transcendence",
                "tensura:growth",
                "tensura:restoration"
        );
        /** Enchantments that cannot exceed vanilla max level. */
        @Comment("Enchantments that cannot exceed vanilla max level.")
        public java.util.List<String> maxBonusBlacklist = java.util.List.of();
        /** Curse chance per engraving. */
        @Comment("Curse chance per engraving.")
        public float curseChance = 0.03f;
        /** Default EP applied to gear crafted through Amatsumara modes. */
        @Comment("Default EP applied to gear crafted through Amatsumara modes.")
        public double craftEpBonus = 500_000.0D;
        /** Engravement Forge: the most modular engravings one item can carry. */
        @Comment("Engravement Forge: the most modular engravings one item can carry.")
        public int forgeMaxEngravings = 3;
        /** Engravement Forge: base chance in percent that an engraving fires on its trigger. */
        @Comment("Engravement Forge: base chance in percent that an engraving fires on its trigger.")
        public double forgeBaseChancePercent = 30.0D;
        /** Engravement Forge: base cooldown in ticks between firings of one engraving. */
        @Comment("Engravement Forge: base cooldown in ticks between firings of one engraving.")
        public int forgeBaseCooldownTicks = 60;
        /** Engravement Forge: base duration in ticks of an engraved effect. */
        @Comment("Engravement Forge: base duration in ticks of an engraved effect.")
        public int forgeBaseDurationTicks = 120;
        /** Engravement Forge: share of damage healed by the Leech effect, as a fraction. */
        @Comment("Engravement Forge: share of damage healed by the Leech effect, as a fraction.")
        public double forgeLeechShare = 0.15D;
        /** Skills that cannot be engraved through Amatsumara skill engrave. */
        @Comment("Skills that cannot be engraved through Amatsumara skill engrave.")
        public java.util.List<String> skillEngraveBlacklist = java.util.List.of(
                "tensura:creator",
                "trnightmare:astral_light",
                "trnightmare:akashic_records",
                "trnightmare:asmodues",
                "trnightmare:beelzebuth",
                "trnightmare:leviathan",
                "trnightmare:lucifer",
                "trnightmare:mammon",
                "trnightmare:belphegor",
                "trnightmare:azazel",
                "trnightmare:gabriel",
                "trnightmare:michael",
                "trnightmare:raguel",
                "trnightmare:sariel",
                "trnightmare:haniel",
                "trnightmare:astarte",
                "trnightmare:abbadon",
                "trnightmare:astaroth",
                "trnightmare:cthugha",
                "trnightmare:cthulhu",
                "trnightmare:hamiel",
                "trnightmare:shub_niggurath",
                "trnightmare:surya",
                "trnightmare:azathoth",
                "trnightmare:nodens",
                "trnightmare:yog-sotohort"
        );
    }

    public GilgameshLord GilgameshLord = new GilgameshLord();

    /**
     * Gilgamesh, Lord of Treasures. The three Gilgamesh classes have the same fields, including
     * weaponEffectsOnHit. Each keeps its own copy, so turning gate on-hit effects off for one
     * leaves the others on. Costs rise 800,000, 1,200,000 and 2,000,000 from Lord to King to God.
     */
    public static class GilgameshLord extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire Gilgamesh, Lord of Treasures. */
        @Comment("Magicule cost to acquire Gilgamesh, Lord of Treasures.")
        public double mpAcquirement = 800_000.0D;

        /** Enable evolution from Babylon. */
        @Comment("Enable evolution from Babylon.")
        public boolean enableUltimateEvolution = true;

        /** Weapons fired from the gates apply their own on-hit effects (item hit
         *  effects and Tensura after-attack enchantments) as if wielded. */
        @Comment("Weapons fired from the gates apply their own on-hit effects "
                + "(item hit effects and Tensura after-attack enchantments) as if wielded.")
        public boolean weaponEffectsOnHit = true;
    }

    public GilgameshKing GilgameshKing = new GilgameshKing();

    /**
     * King of Uruk: the same fields as the Lord class, with a 1,200,000 cost.
     */
    public static class GilgameshKing extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire King of Uruk, Gilgamesh. */
        @Comment("Magicule cost to acquire King of Uruk, Gilgamesh.")
        public double mpAcquirement = 1_200_000.0D;

        /** Enable evolution from Lord of Treasures. */
        @Comment("Enable evolution from Lord of Treasures.")
        public boolean enableUltimateEvolution = true;

        /** Weapons fired from the gates apply their own on-hit effects (item hit
         *  effects and Tensura after-attack enchantments) as if wielded. */
        @Comment("Weapons fired from the gates apply their own on-hit effects "
                + "(item hit effects and Tensura after-attack enchantments) as if wielded.")
        public boolean weaponEffectsOnHit = true;
    }

    public GilgameshGod GilgameshGod = new GilgameshGod();

    /**
     * God of Myth: the same fields, with a 2,000,000 cost. Its evolution switch's comment ties it
     * to both earlier Gilgamesh ultimates being mastered.
     */
    public static class GilgameshGod extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire God of Myth, Gilgamesh. */
        @Comment("Magicule cost to acquire God of Myth, Gilgamesh.")
        public double mpAcquirement = 2_000_000.0D;

        /** Enable evolution when both prior Gilgamesh ultimates are mastered. */
        @Comment("Enable evolution when both prior Gilgamesh ultimates are mastered.")
        public boolean enableUltimateEvolution = true;

        /** Weapons fired from the gates apply their own on-hit effects (item hit
         *  effects and Tensura after-attack enchantments) as if wielded. */
        @Comment("Weapons fired from the gates apply their own on-hit effects "
                + "(item hit effects and Tensura after-attack enchantments) as if wielded.")
        public boolean weaponEffectsOnHit = true;
    }

    public TrueHero TrueHero = new TrueHero();

    /**
     * True Hero tunables. trueLoveNearDistanceSq is a squared distance: 64 means 8 blocks. To
     * change the reach, square the new block count, e.g. 10 blocks → 100. courageLowHpRatio is on
     * a 0–1 scale. Despite its name, memoryStatBonusPercent is a fraction (0.10 means 10%).
     * courageStandTicksRequired of 60 ticks is 3 seconds.
     */
    public static class TrueHero extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire True Hero, Lord of Heroes. */
        @Comment("Magicule cost to acquire True Hero, Lord of Heroes.")
        public double mpAcquirement = 900_000.0D;

        /** Minimum EP required for courage evolution tasks. */
        @Comment("Minimum EP required for courage evolution tasks.")
        public double evolutionMinEp = 5_000_000.0D;
        /** Raid wins required for the first courage trial. */
        @Comment("Raid wins required for the first courage trial.")
        public int courageRaidWinsRequired = 25;
        /** Enemy EP multiplier for courage trials. */
        @Comment("Enemy EP multiplier for courage trials.")
        public double courageEpMultiplier = 2.0D;
        /** Max HP ratio (0-1) required for the second courage trial. */
        @Comment("Max HP ratio (0-1) required for the second courage trial.")
        public double courageLowHpRatio = 0.8D;
        /** Max distance (blocks) allowed from the courage target for the third trial. */
        @Comment("Max distance (blocks) allowed from the courage target for the third trial.")
        public double courageMaxRetreatBlocks = 30.0D;
        /** Ticks within range required to complete the third courage trial. */
        @Comment("Ticks within range required to complete the third courage trial.")
        public int courageStandTicksRequired = 60;
        /** Named subordinates required for the True Love trial. */
        @Comment("Named subordinates required for the True Love trial.")
        public int trueLoveMinSubordinates = 50;
        /** Squared distance for True Love subordinate death. */
        @Comment("Squared distance for True Love subordinate death.")
        public double trueLoveNearDistanceSq = 64.0D;

        /** Hero's Boons ally scan radius. */
        @Comment("Hero's Boons ally scan radius.")
        public double heroBoonsRadius = 16.0D;
        /** Hero of the Village amplifier for Hero's Boons. */
        @Comment("Hero of the Village amplifier for Hero's Boons.")
        public int heroBoonsHotvLevel = 9;
        /** Luck amplifier for Hero's Boons. */
        @Comment("Luck amplifier for Hero's Boons.")
        public int heroBoonsLuckLevel = 9;
        /** Critical hit chance bonus for Hero's Boons. */
        @Comment("Critical hit chance bonus for Hero's Boons.")
        public double heroBoonsCritChance = 100.0D;
        /** Auto-dodge chance for Hero's Boons. */
        @Comment("Auto-dodge chance for Hero's Boons.")
        public double heroBoonsDodgeChance = 25.0D;

        /** Fraction of each memory stat granted as a player stat bonus. 0.10 = 10%. */
        @Comment("Fraction of each memory stat granted as a player stat bonus. 0.10 = 10%.")
        public double memoryStatBonusPercent = 0.10D;
        /** Maximum total HP bonus from active heroic memories. */
        @Comment("Maximum total HP bonus from active heroic memories.")
        public double memoryMaxHealthBonus = 750.0D;
        /** Maximum total attack damage bonus from active heroic memories. */
        @Comment("Maximum total attack damage bonus from active heroic memories.")
        public double memoryMaxAttackDamageBonus = 100.0D;
        /** Maximum total armor bonus from active heroic memories. */
        @Comment("Maximum total armor bonus from active heroic memories.")
        public double memoryMaxArmorBonus = 100.0D;

        /** Lucky Field scan radius. */
        @Comment("Lucky Field scan radius.")
        public double luckyFieldRadius = 16.0D;
        /** Base luck amplifier for Lucky Field. */
        @Comment("Base luck amplifier for Lucky Field.")
        public int luckyFieldBaseLuck = 2;
        /** Extra luck when the user is well-fed (happy mood proxy). */
        @Comment("Extra luck when the user is well-fed (happy mood proxy).")
        public int luckyFieldHappyBonus = 2;
        /** Minimum ally EP to receive Inspiration from Lucky Field. */
        @Comment("Minimum ally EP to receive Inspiration from Lucky Field.")
        public double luckyFieldAllyMinEp = 100_000.0D;
        /** Attacker EP must be below this fraction of the user's EP to nullify damage. */
        @Comment("Attacker EP must be below this fraction of the user's EP to nullify damage.")
        public double luckyFieldNullifyEpRatio = 0.5D;

        /** Whether True Hero evolution is allowed. */
        @Comment("Whether True Hero evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    /**
     * Pazuzu tunables. Its instance field is declared at the end of the outer class rather than
     * beside the type. Field initializers run in textual order, but none of these values depend on
     * one another. cooldownEnterMind is in seconds, so 120 is 2 minutes. allowKingClassUltimates
     * defaults to false.
     */
    public static class Pazuzu extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            // Unlike the other subclasses, these accessors use bare field names; they resolve to
            // the same fields as this.enableUltimateEvolution and this.mpAcquirement.
            return enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return mpAcquirement;
        }

        /** Magicule cost to acquire Pazuzu (evolution from Deal Maker). */
        @Comment("Magicule cost to acquire Pazuzu (evolution from Deal Maker).")
        public double mpAcquirement = 1_000_000.0D;

        /** Whether Pazuzu evolution is allowed. */
        @Comment("Whether Pazuzu evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        /** Magicule cost to activate (general). */
        @Comment("Magicule cost to activate (general).")
        public double magiculeCost = 1_000.0D;

        /** Magicule cost for Skill Crystallize mode. */
        @Comment("Magicule cost for Skill Crystallize mode.")
        public double magiculeCostCrystallize = 5_000.0D;

        /** Magicule cost for Enter Mind mode. */
        @Comment("Magicule cost for Enter Mind mode.")
        public double magiculeCostEnterMind = 10_000.0D;

        /** Cooldown in seconds for Enter Mind mode. */
        @Comment("Cooldown in seconds for Enter Mind mode.")
        public int cooldownEnterMind = 120;

        /** Maximum number of active deals a player can have. */
        @Comment("Maximum number of active deals a player can have.")
        public int maxActiveDeals = 200;

        /** Whether Pazuzu can work on king-class ultimates (false = blocked). */
        @Comment("Whether Pazuzu can work on king-class ultimates (false = blocked).")
        public boolean allowKingClassUltimates = false;

    }

    public Artist Artist = new Artist();

    /**
     * Artist tunables. cooldownGalleryFake counts ticks, so 200 is 10 seconds, while Pazuzu's
     * Enter Mind cooldown counts seconds; check the unit before copying a value between them.
     * learnRequired and epGateRatio are described as matching Imitator, but they are separate
     * fields here, so each must be edited on its own.
     */
    public static class Artist extends Default {
        @Override
        public boolean enableUltimateEvolution() {
            return this.enableUltimateEvolution;
        }

        @Override
        public double mpAcquirementCost() {
            return this.mpAcquirement;
        }

        /** Magicule cost to acquire Artist (evolution from Imitator). */
        @Comment("Magicule cost to acquire Artist (evolution from Imitator).")
        public double mpAcquirement = 750_000.0D;

        /** Catalog entries required to evolve Imitator into Artist. */
        @Comment("Catalog entries required to evolve Imitator into Artist.")
        public int evolutionCatalogRequired = 30;

        /** Whether Artist evolution is allowed. */
        @Comment("Whether Artist evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        /** Number of learning pulses required to fully learn a target (same as Imitator). */
        @Comment("Number of learning pulses required to fully learn a target (same as Imitator).")
        public int learnRequired = 100;

        /** EP ratio gate for acting as a player (same as Imitator). */
        @Comment("EP ratio gate for acting as a player (same as Imitator).")
        public double epGateRatio = 0.5;

        /** Magicule cost for Gallery Fake skill acquisition. */
        @Comment("Magicule cost for Gallery Fake skill acquisition.")
        public double magiculeCostGalleryFake = 500_000.0D;

        /** Cooldown for Gallery Fake skill acquisition in ticks (20 ticks = 1 second). */
        @Comment("Cooldown for Gallery Fake skill acquisition in ticks (20 ticks = 1 second).")
        public int cooldownGalleryFake = 200;

    }

    /**
     * Pazuzu field, declared last and apart from its class; the name-resolution note on the Sariel
     * field applies here as well.
     */
    public Pazuzu Pazuzu = new Pazuzu();

}
