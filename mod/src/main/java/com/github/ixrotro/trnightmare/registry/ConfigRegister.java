/*
 * Builds one instance of each configuration type and passes it to ManasCore's
 * ConfigRegistry.registerConfig, after first calling SplitSkillConfig.moveStandaloneConfigs.
 * Everything happens in the single static init method, and the class keeps no fields or shared
 * state. Each registration is a constructor call followed by a registry call, and they run
 * strictly top to bottom. The types come from many packages: ability skill, magic and battlewill,
 * mechanic, mob, race, gear, world, deal, cosmetic and compat. The blank-line groups follow those
 * packages only loosely, and types that are not imported are written with their full package name.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.ArkConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.HellfireArtsConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodRiteConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareCrystalMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarkMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarknessMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDualDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareEarthMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareExplosionMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGrimoireMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareHolyMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareNuclearMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePaperMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareStellarMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSummoningMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTakeOverMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareVoidMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWaterMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWindMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistClientConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.BasquiasConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ChaosConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ChastiefolConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ChromasConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ConcertoConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.CreationConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.CurseGathererConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.DarrenheartConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.DelivererConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.DisasterConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.DivineLightningConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.DracoConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.FaithConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ForestGuardianConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.GolemancerConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.GraceConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.HuntressConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.KarmaConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.LoveConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.MeltdownerConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NemesisConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareHandlerSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareResistanceSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PacifismConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PatienceConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PeliosConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PersephoneConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PietyConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PurityConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ReposeConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ReprisalConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ReticenceConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.SelflessnessConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.SermonOfSwordsConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.SkillStatusConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.SleighBeggyConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.TraceConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.TriskelionConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.TruthConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.TuskConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.VentriloquistConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.WoeConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.ZinthosConfig;
import com.github.ixrotro.trnightmare.config.deal.DealClientConfig;
import com.github.ixrotro.trnightmare.config.deal.DealConfig;
import com.github.ixrotro.trnightmare.config.gear.LegendGunConfig;
import com.github.ixrotro.trnightmare.config.gear.SetBonusConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ArcaneSlayerConfig;
import com.github.ixrotro.trnightmare.config.mechanic.BestiaryConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ContentGroupsConfig;
import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareBalanceConfig;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareDamageCapConfig;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareTimeStopConfig;
import com.github.ixrotro.trnightmare.config.mechanic.SandstormConfig;
import com.github.ixrotro.trnightmare.config.mechanic.SpellReactionsConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ego.EgoVoiceClientConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ego.GeneralEgoConfig;
import com.github.ixrotro.trnightmare.config.mob.AlbionConfig;
import com.github.ixrotro.trnightmare.config.mob.BarujaConfig;
import com.github.ixrotro.trnightmare.config.mob.BossFloorConfig;
import com.github.ixrotro.trnightmare.config.mob.CathPalugConfig;
import com.github.ixrotro.trnightmare.config.mob.ChaosDragonConfig;
import com.github.ixrotro.trnightmare.config.mob.DragoWardenConfig;
import com.github.ixrotro.trnightmare.config.mob.DroleConfig;
import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;
import com.github.ixrotro.trnightmare.config.mob.GalandConfig;
import com.github.ixrotro.trnightmare.config.mob.GrayroadConfig;
import com.github.ixrotro.trnightmare.config.mob.GreyDemonConfig;
import com.github.ixrotro.trnightmare.config.mob.HellBossConfig;
import com.github.ixrotro.trnightmare.config.mob.HendricksonConfig;
import com.github.ixrotro.trnightmare.config.mob.LichOfGehennaConfig;
import com.github.ixrotro.trnightmare.config.mob.LightDarkSpiritConfig;
import com.github.ixrotro.trnightmare.config.mob.NecroUndeadConfig;
import com.github.ixrotro.trnightmare.config.mob.NetherBossConfig;
import com.github.ixrotro.trnightmare.config.mob.RedDemonConfig;
import com.github.ixrotro.trnightmare.config.mob.VelgaiaConfig;
import com.github.ixrotro.trnightmare.config.mob.VoidSerpentConfig;
import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.config.races.canonraces.GodManRaceConfig;
import com.github.ixrotro.trnightmare.config.races.canonraces.ManasRaceConfig;
import com.github.ixrotro.trnightmare.config.races.canonraces.MysticFoxConfig;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.FairyClanConfig;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.config.races.noncanonraces.ChimeraConfig;
import com.github.ixrotro.trnightmare.config.races.noncanonraces.NextGenerationConfig;
import com.github.ixrotro.trnightmare.config.races.noncanonraces.VScholarConfig;
import com.github.ixrotro.trnightmare.config.world.DungeonBossRulesConfig;
import com.github.ixrotro.trnightmare.config.world.DungeonConfig;
import com.github.ixrotro.trnightmare.config.world.DungeonEpConfig;
import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.config.world.SpawnConfig;
import com.github.ixrotro.trnightmare.config.world.WorldRaidConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;

/**
 * Needs no instance, since its only member is static, and it holds no state between calls.
 */
public class ConfigRegister {
    /**
     * Each call constructs a new instance of every listed type and registers it. Nothing records
     * that init has already run, so a second call would pass a second set of instances to the
     * registry. If a constructor or a registerConfig call throws, the exception leaves init at
     * that point. None of the later lines then run, so the types below the failing line are the
     * ones left unregistered.
     */
    public static void init(){
        // Runs before any config object is constructed or registered, so this static call has
        // finished before the first constructor below starts. Moving it below the registrations
        // would let those constructors run first. SplitSkillConfig is used only for this call; no
        // instance of it is passed to registerConfig anywhere in this method.
        SplitSkillConfig.moveStandaloneConfigs();
        //Skill configs
        ConfigRegistry.registerConfig(new NightmareUltSkillConfig());
        ConfigRegistry.registerConfig(new NightmareUniqueSkillConfig());
        ConfigRegistry.registerConfig(new NightmareResistanceSkillConfig());
        ConfigRegistry.registerConfig(new NightmareExtraSkillConfig());
        ConfigRegistry.registerConfig(new NightmareIntrinsicSkillConfig());
        //Mechanics configs
        ConfigRegistry.registerConfig(new NightmareBalanceConfig());
        ConfigRegistry.registerConfig(new ContentGroupsConfig());
        ConfigRegistry.registerConfig(new SpellReactionsConfig());
        ConfigRegistry.registerConfig(new BestiaryConfig());
        // TensuraCompatConfig lives in config.compat and is not imported, so it is named in full.
        // It is registered inside the mechanic group, like any other entry.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.compat.TensuraCompatConfig());
        //Race configs
        ConfigRegistry.registerConfig(new VScholarConfig());
        ConfigRegistry.registerConfig(new FairyClanConfig());
        ConfigRegistry.registerConfig(new DemonClanConfig());
        ConfigRegistry.registerConfig(new GiantClanConfig());
        ConfigRegistry.registerConfig(new GoddessClanConfig());
        ConfigRegistry.registerConfig(new ChimeraConfig());
        ConfigRegistry.registerConfig(new NextGenerationConfig());
        // This is the canonraces DragonConfig. DragonSlayerConfig, DracoConfig, ChaosDragonConfig
        // and the dragon magic types are separate classes registered elsewhere in this method.
        ConfigRegistry.registerConfig(new DragonConfig());
        ConfigRegistry.registerConfig(new MysticFoxConfig());
        ConfigRegistry.registerConfig(new ManasRaceConfig());
        ConfigRegistry.registerConfig(new GodManRaceConfig());

        //Magic configs
        ConfigRegistry.registerConfig(new NightmareHolyMagicConfig());
        ConfigRegistry.registerConfig(new NightmareFireMagicConfig());
        ConfigRegistry.registerConfig(new NightmareExplosionMagicConfig());
        ConfigRegistry.registerConfig(new NightmareDarknessMagicConfig());
        ConfigRegistry.registerConfig(new NightmareStellarMagicConfig());
        ConfigRegistry.registerConfig(new NightmareGreatTombMagicConfig());
        ConfigRegistry.registerConfig(new NightmareGrimoireMagicConfig());
        ConfigRegistry.registerConfig(new NightmareWoodMagicConfig());
        ConfigRegistry.registerConfig(new NightmareSteelMagicConfig());
        ConfigRegistry.registerConfig(new NightmareMakerMagicConfig());
        ConfigRegistry.registerConfig(new NightmarePoisonMagicConfig());
        ConfigRegistry.registerConfig(new NightmareRequipMagicConfig());
        ConfigRegistry.registerConfig(new NightmarePaperMagicConfig());
        ConfigRegistry.registerConfig(new NightmareTakeOverMagicConfig());
        ConfigRegistry.registerConfig(new NightmareCrystalMagicConfig());
        ConfigRegistry.registerConfig(new NightmareLuminMagicConfig());
        ConfigRegistry.registerConfig(new NightmareGravityMagicConfig());
        ConfigRegistry.registerConfig(new NightmareLavaMagicConfig());
        ConfigRegistry.registerConfig(new NightmareBubbleMagicConfig());
        ConfigRegistry.registerConfig(new NightmareShadowMagicConfig());
        ConfigRegistry.registerConfig(new NightmareTimeMagicConfig());
        // The six dragon-named magic types are registered one after another here.
        // NightmareTrueDragonMagicConfig comes from the same package but is registered separately,
        // after the blood types.
        ConfigRegistry.registerConfig(new NightmareShadowDragonMagicConfig());
        ConfigRegistry.registerConfig(new NightmareWhiteDragonMagicConfig());
        ConfigRegistry.registerConfig(new NightmareFireDragonMagicConfig());
        ConfigRegistry.registerConfig(new NightmareLightningDragonMagicConfig());
        ConfigRegistry.registerConfig(new NightmareDualDragonMagicConfig());
        ConfigRegistry.registerConfig(new NightmareSkyDragonMagicConfig());
        ConfigRegistry.registerConfig(new NightmareNuclearMagicConfig());
        ConfigRegistry.registerConfig(new NightmareEarthMagicConfig());
        ConfigRegistry.registerConfig(new NightmareWaterMagicConfig());
        ConfigRegistry.registerConfig(new NightmareWindMagicConfig());
        // NightmareSpellcraftConfig is the last ability.magic import in this run of lines. The
        // lines that follow switch to a different package.
        ConfigRegistry.registerConfig(new NightmareSpellcraftConfig());
        // From here to the end of this block, every type is imported from ability.skill, not
        // ability.magic, although the lines sit under the magic heading. Placement in this method
        // does not follow package.
        ConfigRegistry.registerConfig(new ChastiefolConfig());
        ConfigRegistry.registerConfig(new DarrenheartConfig());
        ConfigRegistry.registerConfig(new BasquiasConfig());
        ConfigRegistry.registerConfig(new PietyConfig());
        ConfigRegistry.registerConfig(new TruthConfig());
        ConfigRegistry.registerConfig(new PacifismConfig());
        ConfigRegistry.registerConfig(new PatienceConfig());
        ConfigRegistry.registerConfig(new LoveConfig());
        ConfigRegistry.registerConfig(new FaithConfig());
        ConfigRegistry.registerConfig(new ReticenceConfig());
        ConfigRegistry.registerConfig(new ReposeConfig());
        ConfigRegistry.registerConfig(new PurityConfig());
        ConfigRegistry.registerConfig(new SelflessnessConfig());
        ConfigRegistry.registerConfig(new VanityConfig());
        ConfigRegistry.registerConfig(new TraceConfig());
        ConfigRegistry.registerConfig(new CreationConfig());
        ConfigRegistry.registerConfig(new ConcertoConfig());
        ConfigRegistry.registerConfig(new PersephoneConfig());
        // TriskelionConfig closes the skill run that began at ChastiefolConfig. The blank line
        // after it starts a block that mixes several packages.
        ConfigRegistry.registerConfig(new TriskelionConfig());

        // This block mixes packages: ability.magic (Ark, MerlinMagic, HellfireArts), ability.skill
        // (Disaster, Chaos, Huntress, SkillStatus, SermonOfSwords), mob, gear (SetBonus) and world
        // (Labyrinth, Dungeon, Spawn, DungeonEp, DungeonBossRules). Within the block, types are
        // registered in the order written, not grouped by package.
        ConfigRegistry.registerConfig(new ArkConfig());
        ConfigRegistry.registerConfig(new MerlinMagicConfig());
        ConfigRegistry.registerConfig(new DisasterConfig());
        // RedDemonConfig, GreyDemonConfig and BarujaConfig are the first mob types registered.
        // More mob types are spread through the rest of this block.
        ConfigRegistry.registerConfig(new RedDemonConfig());
        ConfigRegistry.registerConfig(new GreyDemonConfig());
        ConfigRegistry.registerConfig(new BarujaConfig());
        ConfigRegistry.registerConfig(new SetBonusConfig());
        // LabyrinthConfig, DungeonConfig and SpawnConfig come from config.world. DungeonEpConfig
        // and DungeonBossRulesConfig, from the same package, are registered later in this block,
        // and WorldRaidConfig is registered at the very end.
        ConfigRegistry.registerConfig(new LabyrinthConfig());
        ConfigRegistry.registerConfig(new DungeonConfig());
        ConfigRegistry.registerConfig(new SpawnConfig());
        ConfigRegistry.registerConfig(new AlbionConfig());
        ConfigRegistry.registerConfig(new DragoWardenConfig());
        ConfigRegistry.registerConfig(new LichOfGehennaConfig());
        ConfigRegistry.registerConfig(new HellBossConfig());
        ConfigRegistry.registerConfig(new NetherBossConfig());
        ConfigRegistry.registerConfig(new EndBossConfig());
        ConfigRegistry.registerConfig(new CathPalugConfig());
        ConfigRegistry.registerConfig(new VelgaiaConfig());
        ConfigRegistry.registerConfig(new LightDarkSpiritConfig());
        // ChaosConfig is the ability.skill type. ChaosDragonConfig, registered a few lines below,
        // is a separate mob type.
        ConfigRegistry.registerConfig(new ChaosConfig());
        ConfigRegistry.registerConfig(new HuntressConfig());
        // SkillStatusConfig and SermonOfSwordsConfig are ability.skill imports placed between the
        // mob registrations.
        ConfigRegistry.registerConfig(new SkillStatusConfig());
        ConfigRegistry.registerConfig(new SermonOfSwordsConfig());
        ConfigRegistry.registerConfig(new VoidSerpentConfig());
        ConfigRegistry.registerConfig(new ChaosDragonConfig());
        ConfigRegistry.registerConfig(new NecroUndeadConfig());
        ConfigRegistry.registerConfig(new HendricksonConfig());
        // HellfireArtsConfig is from ability.magic, even though the lines around it register mob
        // types.
        ConfigRegistry.registerConfig(new HellfireArtsConfig());
        ConfigRegistry.registerConfig(new GalandConfig());
        // DungeonEpConfig and DungeonBossRulesConfig are both from config.world and are registered
        // together here. BossFloorConfig, a few lines below, comes from config.mob.
        ConfigRegistry.registerConfig(new DungeonEpConfig());
        ConfigRegistry.registerConfig(new DungeonBossRulesConfig());
        ConfigRegistry.registerConfig(new GrayroadConfig());
        ConfigRegistry.registerConfig(new DroleConfig());
        ConfigRegistry.registerConfig(new BossFloorConfig());
        // The next six mob types are not imported, so each is written with its full config.mob
        // package name. They register exactly like the imported mob types above.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mob.FraudrinConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mob.DerieriConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mob.ZeldrisConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mob.RimuruDemonLordConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mob.GloxiniaConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mob.MonspeetConfig());
        // DemonClanBonusConfig is a different class from the DemonClanConfig registered in the
        // race group. Both are constructed and passed to the registry, the bonus one only after
        // all the mob types above.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanBonusConfig());

        // These two types come from config.cosmetic and are named in full because they are not
        // imported.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.cosmetic.RaceCosmeticConfig());
        // DragonScaleClientConfig goes through the same registerConfig call as every other type.
        // This method does not branch on side or environment, so the client-named types registered
        // elsewhere here (EgoVoice, Deal, Alchemist) are handled the same way.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.cosmetic.DragonScaleClientConfig());

        // NightmareSummoningMagicConfig is an ability.magic type registered here, well after the
        // main magic group.
        ConfigRegistry.registerConfig(new NightmareSummoningMagicConfig());
        // The two battlewill types come from ability.battlewill, which is not used anywhere else
        // in this method.
        ConfigRegistry.registerConfig(new NightmareBattlewillConfig());
        ConfigRegistry.registerConfig(new NightmareBattlewillArtsConfig());
        ConfigRegistry.registerConfig(new NightmareHandlerSkillConfig());
        // GeneralEgoConfig and EgoVoiceClientConfig are imported from config.mechanic.ego.
        // NightmarePersonalityConfig, from the same package, is named in full just below.
        ConfigRegistry.registerConfig(new GeneralEgoConfig());
        ConfigRegistry.registerConfig(new EgoVoiceClientConfig());

        // Not imported, so it is named with its full config.mechanic.ego package. It is registered
        // after the other two ego types.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig());

        // Both axolotlraces types are named in full because that package is not imported. They are
        // registered apart from the other race configs.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.races.axolotlraces.AxolotlConfig());

        // NightmareDarkMagicConfig is a separate class from the NightmareDarknessMagicConfig
        // registered in the main magic group.
        ConfigRegistry.registerConfig(new NightmareDarkMagicConfig());
        ConfigRegistry.registerConfig(new NightmareVoidMagicConfig());
        // The three blood types (Magic, Rite, Technique) are all ability.magic imports and are
        // registered one after another.
        ConfigRegistry.registerConfig(new NightmareBloodMagicConfig());
        ConfigRegistry.registerConfig(new NightmareBloodRiteConfig());
        ConfigRegistry.registerConfig(new NightmareBloodTechniqueConfig());

        // NightmareTrueDragonMagicConfig is the only dragon magic type registered outside the run
        // of six dragon types above.
        ConfigRegistry.registerConfig(new NightmareTrueDragonMagicConfig());

        // DealConfig and DealClientConfig both come from config.deal. No other line registers a
        // deal type.
        ConfigRegistry.registerConfig(new DealConfig());
        ConfigRegistry.registerConfig(new DealClientConfig());

        // GolemancyConfig is the ability.magic type, and GolemancerConfig on the next line is a
        // separate ability.skill type. Both are registered.
        ConfigRegistry.registerConfig(new GolemancyConfig());
        // From here to AlchemistClientConfig, the types are ability.skill imports, with one gear
        // type in between.
        ConfigRegistry.registerConfig(new GolemancerConfig());
        ConfigRegistry.registerConfig(new VentriloquistConfig());
        ConfigRegistry.registerConfig(new ForestGuardianConfig());
        ConfigRegistry.registerConfig(new TuskConfig());
        ConfigRegistry.registerConfig(new NemesisConfig());
        ConfigRegistry.registerConfig(new ReprisalConfig());
        ConfigRegistry.registerConfig(new DivineLightningConfig());
        ConfigRegistry.registerConfig(new ElectromasterConfig());
        ConfigRegistry.registerConfig(new KarmaConfig());
        ConfigRegistry.registerConfig(new MaatConfig());
        ConfigRegistry.registerConfig(new ChromasConfig());
        ConfigRegistry.registerConfig(new DelivererConfig());
        ConfigRegistry.registerConfig(new ZinthosConfig());
        ConfigRegistry.registerConfig(new SleighBeggyConfig());
        ConfigRegistry.registerConfig(new WoeConfig());
        ConfigRegistry.registerConfig(new CurseGathererConfig());
        // LegendGunConfig comes from config.gear, although every type around it is an
        // ability.skill type. LegendStaffConfig and SacredTreasureConfig, from the same gear
        // package, are registered at the end of init.
        ConfigRegistry.registerConfig(new LegendGunConfig());
        ConfigRegistry.registerConfig(new PeliosConfig());
        ConfigRegistry.registerConfig(new GraceConfig());
        ConfigRegistry.registerConfig(new AcceleratorConfig());
        ConfigRegistry.registerConfig(new MeltdownerConfig());
        ConfigRegistry.registerConfig(new DracoConfig());
        // AlchemistConfig, FlameAlchemistConfig and AlchemistClientConfig are three separate
        // ability.skill types registered together.
        ConfigRegistry.registerConfig(new AlchemistConfig());
        ConfigRegistry.registerConfig(new FlameAlchemistConfig());
        ConfigRegistry.registerConfig(new AlchemistClientConfig());

        // SubordinateLifeConfig is a config.mechanic type that is not imported, so it is written
        // with its full package name.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig());

        // NightmareTimeStopConfig and NightmareDamageCapConfig are imported from config.mechanic
        // and are registered as a pair.
        ConfigRegistry.registerConfig(new NightmareTimeStopConfig());
        ConfigRegistry.registerConfig(new NightmareDamageCapConfig());

        // DragonSlayerConfig and SandstormConfig come from config.mechanic. SlayerFuelConfig, from
        // the same package, is named in full just below because it is not imported.
        ConfigRegistry.registerConfig(new DragonSlayerConfig());
        ConfigRegistry.registerConfig(new SandstormConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mechanic.SlayerFuelConfig());
        // Two different classes follow: mechanic.DevilFruitConfig here, named in full, and the
        // imported ability.skill DevilFruitPowerConfig on the next line. Each is constructed and
        // registered on its own.
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.mechanic.DevilFruitConfig());
        ConfigRegistry.registerConfig(new DevilFruitPowerConfig());

        // The closing block mixes config.mechanic (ArcaneSlayer), ability.magic (SlayerArts),
        // config.gear (SacredTreasure and LegendStaff, both named in full) and config.world
        // (WorldRaid).
        ConfigRegistry.registerConfig(new ArcaneSlayerConfig());
        ConfigRegistry.registerConfig(new NightmareSlayerArtsMagicConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.gear.SacredTreasureConfig());
        ConfigRegistry.registerConfig(new com.github.ixrotro.trnightmare.config.gear.LegendStaffConfig());
        // WorldRaidConfig is the last type registered. A line added after it would run only once
        // every registration above has finished without throwing.
        ConfigRegistry.registerConfig(new WorldRaidConfig());

    }
}
