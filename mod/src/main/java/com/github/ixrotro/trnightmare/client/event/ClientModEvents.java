/*
 * Tells the client how to draw this mod's entities and one of its item models, through four static
 * handlers that NeoForge calls on the mod event bus while the client loads and reloads resources.
 * registerEntityRenderers maps each entity type to a factory that builds its renderer.
 * onRegisterLayers supplies the model layer definitions that the entity model set can bake later.
 * onAddLayers fits extra layers onto each player skin renderer, and onModifyBakingResult wraps one
 * baked model. The class keeps no fields, and nothing here calls the handlers directly, so they
 * share no state beyond what the events carry.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.SkillCrystalBakedModel;
import com.github.ixrotro.trnightmare.client.render.AbsoluteEndCrossRenderer;
import com.github.ixrotro.trnightmare.client.render.AlbionShotRenderer;
import com.github.ixrotro.trnightmare.client.render.AstrolabeEngineRenderer;
import com.github.ixrotro.trnightmare.client.render.AstrolabeRingRenderer;
import com.github.ixrotro.trnightmare.client.render.BarujaRenderer;
import com.github.ixrotro.trnightmare.client.render.BarujaRitualRenderer;
import com.github.ixrotro.trnightmare.client.render.BossStatueRenderer;
import com.github.ixrotro.trnightmare.client.render.CathPalugRenderer;
import com.github.ixrotro.trnightmare.client.render.ChaosDragonRenderer;
import com.github.ixrotro.trnightmare.client.render.ChaosSpellRenderer;
import com.github.ixrotro.trnightmare.client.render.ChorusGraftRenderer;
import com.github.ixrotro.trnightmare.client.render.CinderFerrymanRenderer;
import com.github.ixrotro.trnightmare.client.render.CondensedBeadRenderer;
import com.github.ixrotro.trnightmare.client.render.DeadEndRenderer;
import com.github.ixrotro.trnightmare.client.render.DeathKnightRenderer;
import com.github.ixrotro.trnightmare.client.render.DeathReaperRenderer;
import com.github.ixrotro.trnightmare.client.render.DemonBloodAwakeningRenderer;
import com.github.ixrotro.trnightmare.client.render.DemonHeartRenderer;
import com.github.ixrotro.trnightmare.client.render.DerieriRenderer;
import com.github.ixrotro.trnightmare.client.render.DomicileShopkeeperRenderer;
import com.github.ixrotro.trnightmare.client.render.DragoWardenRenderer;
import com.github.ixrotro.trnightmare.client.render.DragoWardenRitualRenderer;
import com.github.ixrotro.trnightmare.client.render.DragonBlastRenderer;
import com.github.ixrotro.trnightmare.client.render.DroleGolemRenderer;
import com.github.ixrotro.trnightmare.client.render.DroleRenderer;
import com.github.ixrotro.trnightmare.client.render.EndFxRenderer;
import com.github.ixrotro.trnightmare.client.render.EssenceOfferingRenderer;
import com.github.ixrotro.trnightmare.client.render.FatAlbionRenderer;
import com.github.ixrotro.trnightmare.client.render.FraudrinRenderer;
import com.github.ixrotro.trnightmare.client.render.GalandRenderer;
import com.github.ixrotro.trnightmare.client.render.GardenerRenderer;
import com.github.ixrotro.trnightmare.client.render.GarrowRenderer;
import com.github.ixrotro.trnightmare.client.render.GatewardenRenderer;
import com.github.ixrotro.trnightmare.client.render.GehennaPhylacteryRenderer;
import com.github.ixrotro.trnightmare.client.render.GokuenchoRenderer;
import com.github.ixrotro.trnightmare.client.render.GrandmawRenderer;
import com.github.ixrotro.trnightmare.client.render.GravityWellRenderer;
import com.github.ixrotro.trnightmare.client.render.GrayroadRenderer;
import com.github.ixrotro.trnightmare.client.render.GrayroadSpawnRenderer;
import com.github.ixrotro.trnightmare.client.render.GreyDemonRenderer;
import com.github.ixrotro.trnightmare.client.render.GreyDemonSpellRenderer;
import com.github.ixrotro.trnightmare.client.render.HellFxRenderer;
import com.github.ixrotro.trnightmare.client.render.HellMothEmpressRenderer;
import com.github.ixrotro.trnightmare.client.render.HendricksonRenderer;
import com.github.ixrotro.trnightmare.client.render.IceDragonRenderer;
import com.github.ixrotro.trnightmare.client.render.IceEagleRenderer;
import com.github.ixrotro.trnightmare.client.render.IceTigerRenderer;
import com.github.ixrotro.trnightmare.client.render.IgnatiaRenderer;
import com.github.ixrotro.trnightmare.client.render.ImitationLichRenderer;
import com.github.ixrotro.trnightmare.client.render.KaedricRenderer;
import com.github.ixrotro.trnightmare.client.render.KaijinryuRenderer;
import com.github.ixrotro.trnightmare.client.render.KythraxRenderer;
import com.github.ixrotro.trnightmare.client.render.LichOfGehennaRenderer;
import com.github.ixrotro.trnightmare.client.render.MagmaAbbotRenderer;
import com.github.ixrotro.trnightmare.client.render.MoldBeastRenderer;
import com.github.ixrotro.trnightmare.client.render.MoltenPlatformRenderer;
import com.github.ixrotro.trnightmare.client.render.MorvaineRenderer;
import com.github.ixrotro.trnightmare.client.render.MothHuskRenderer;
import com.github.ixrotro.trnightmare.client.render.NamelessDukeRenderer;
import com.github.ixrotro.trnightmare.client.render.NetherFxRenderer;
import com.github.ixrotro.trnightmare.client.render.PiercingBloodRenderer;
import com.github.ixrotro.trnightmare.client.render.PlantGolemRenderer;
import com.github.ixrotro.trnightmare.client.render.PromotionMarkRenderer;
import com.github.ixrotro.trnightmare.client.render.PyrrhaxisRenderer;
import com.github.ixrotro.trnightmare.client.render.RedDemonRenderer;
import com.github.ixrotro.trnightmare.client.render.ShadowCloneRenderer;
import com.github.ixrotro.trnightmare.client.render.SilkCocoonRenderer;
import com.github.ixrotro.trnightmare.client.render.SlimAlbionRenderer;
import com.github.ixrotro.trnightmare.client.render.SporeCloneRenderer;
import com.github.ixrotro.trnightmare.client.render.SporekingMycelorRenderer;
import com.github.ixrotro.trnightmare.client.render.StickyChargeRenderer;
import com.github.ixrotro.trnightmare.client.render.UnmadeKingRenderer;
import com.github.ixrotro.trnightmare.client.render.UnmadeShadowRenderer;
import com.github.ixrotro.trnightmare.client.render.VaultKeyRenderer;
import com.github.ixrotro.trnightmare.client.render.VaultLockRenderer;
import com.github.ixrotro.trnightmare.client.render.VelgryndBossRenderer;
import com.github.ixrotro.trnightmare.client.render.VesperineRenderer;
import com.github.ixrotro.trnightmare.client.render.VoidAnchorRenderer;
import com.github.ixrotro.trnightmare.client.render.VoidFxRenderer;
import com.github.ixrotro.trnightmare.client.render.VoidRiftRenderer;
import com.github.ixrotro.trnightmare.client.render.VoidSerpentRenderer;
import com.github.ixrotro.trnightmare.client.render.WildDragonRenderer;
import com.github.ixrotro.trnightmare.client.render.WingedDragonBossRenderer;
import com.github.ixrotro.trnightmare.client.render.WoodCloneRenderer;
import com.github.ixrotro.trnightmare.client.render.WoodenTitanRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.AngelLineRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.BattlewillTraderRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.BeelzebuthBlackHoleRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.BeelzebuthMistRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.CarnationMistRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.DemonMarkRenderLayer;
import com.github.ixrotro.trnightmare.client.render.entity.DisintegrationPillarRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.EgoIncarnateRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.EnkiduChainRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.EvilDragonBeastRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.FreyRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.GateOfBabylonRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.GiiCrimsonRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.GloxiniaRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.JudgmentCutterRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.LightDarkSpiritRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.LimitlessOrbRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.LimitlessVfxRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.LineageRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.MasayuukiRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.MerlinRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.MichaelRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.MindProjectionTintLayer;
import com.github.ixrotro.trnightmare.client.render.entity.MonspeetFlameRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.MonspeetRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.OgreRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.ProjectionAfterimageRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.ProjectionGlassFrameRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.RedSunBeamRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.RimuruAvatarRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.RimuruDemonLordRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.ScavengerMistRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.SleighFamiliarRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.SpellFamiliarRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.SunWheelModels;
import com.github.ixrotro.trnightmare.client.render.entity.SunWheelVfxRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.TrAngelRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.TrNightmareSentientBossRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.TrNightmareSlimSentientBossRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.TrSentientBossMilimWrathRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.TrSentientBossVeldanavaRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.VanityMistRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.WhiteFireBallProjectileRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.WhiteFireProjectileRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.ZeldrisRenderer;
import com.github.ixrotro.trnightmare.client.render.model.DemonMarkModel;
import com.github.ixrotro.trnightmare.client.vfx.DarknessMagicLayer;
import com.github.ixrotro.trnightmare.entity.lineage.LineageTier;
import com.github.ixrotro.trnightmare.modelclasses.NihilisticBanishProjectileRenderer;
import com.github.ixrotro.trnightmare.modelclasses.NihilisticBanishRenderer;
import com.github.ixrotro.trnightmare.registry.entity.AlbionEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.AngelEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.BattlewillTraderRegistration;
import com.github.ixrotro.trnightmare.registry.entity.BloodMagicRegistration;
import com.github.ixrotro.trnightmare.registry.entity.CathPalugRegistration;
import com.github.ixrotro.trnightmare.registry.entity.ChaosDragonRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DerieriRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DisasterEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DragoWardenRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DragonLordRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DroleRegistration;
import com.github.ixrotro.trnightmare.registry.entity.EndBossRegistration;
import com.github.ixrotro.trnightmare.registry.entity.EvilDragonBeastRegistration;
import com.github.ixrotro.trnightmare.registry.entity.ExplosionMagicRegistration;
import com.github.ixrotro.trnightmare.registry.entity.FraudrinRegistration;
import com.github.ixrotro.trnightmare.registry.entity.GalandRegistration;
import com.github.ixrotro.trnightmare.registry.entity.GloxiniaRegistration;
import com.github.ixrotro.trnightmare.registry.entity.GrayroadRegistration;
import com.github.ixrotro.trnightmare.registry.entity.HellBossRegistration;
import com.github.ixrotro.trnightmare.registry.entity.HendricksonRegistration;
import com.github.ixrotro.trnightmare.registry.entity.IceMoldingRegistration;
import com.github.ixrotro.trnightmare.registry.entity.LabyrinthBossRegistration;
import com.github.ixrotro.trnightmare.registry.entity.LichOfGehennaRegistration;
import com.github.ixrotro.trnightmare.registry.entity.LightDarkSpiritRegistration;
import com.github.ixrotro.trnightmare.registry.entity.LineageEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.MerlinRegistration;
import com.github.ixrotro.trnightmare.registry.entity.MonspeetRegistration;
import com.github.ixrotro.trnightmare.registry.entity.NecronomiconRegistration;
import com.github.ixrotro.trnightmare.registry.entity.NetherBossRegistration;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.registry.entity.OgreEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.RimuruAvatarRegistration;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.ShadowMagicRegistration;
import com.github.ixrotro.trnightmare.registry.entity.SleighFamiliarRegistration;
import com.github.ixrotro.trnightmare.registry.entity.SpellFamiliarRegistration;
import com.github.ixrotro.trnightmare.registry.entity.StatueEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;
import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;
import com.github.ixrotro.trnightmare.registry.entity.WoodMagicRegistration;
import com.github.ixrotro.trnightmare.registry.entity.ZeldrisRegistration;

import io.github.manasmods.tensura.client.entity.beam.BeamProjectileRenderer;
import io.github.manasmods.tensura.client.entity.human.CloneRenderer;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Dist.CLIENT keeps this class from being loaded on a dedicated server, where the client renderer
 * and model classes it refers to do not exist. It registers entity renderers, model layer
 * definitions and extra player layers, and it replaces one baked item model.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ClientModEvents {

    /**
     * Every entity type the client may draw needs an entry here. The .get() calls resolve deferred
     * holders, which works because this event fires after the entity types have been registered.
     * Registering a type a second time replaces the factory given earlier.
     */
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each method reference such as JudgmentCutterRenderer::new is an EntityRendererProvider,
        // a factory that takes the renderer context. The constructor does not run at this call. It
        // runs when the client builds its renderers from these providers, which happens again on
        // each resource reload, so a renderer constructor can run more than once in a session.
        event.registerEntityRenderer(NightmareEntityTypes.JUDGMENT_CUTTER.get(), JudgmentCutterRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ABSOLUTE_END_CROSS.get(), AbsoluteEndCrossRenderer::new);
        // This assigns a renderer to an entity type owned by the tensura library rather than by
        // this mod. A later registration for the same type replaces an earlier one, so what shows
        // depends on which registration runs last.
        event.registerEntityRenderer(MiscEntityTypes.DISINTEGRATION.get(), DisintegrationPillarRenderer::new);
        // The white bolt and the white fireball are separate types with separate renderer classes,
        // so changing how one looks leaves the other unchanged.
        event.registerEntityRenderer(NightmareEntityTypes.WHITE_BOLT.get(), WhiteFireProjectileRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.WHITE_FIREBALL.get(), WhiteFireBallProjectileRenderer::new);
        // The fully qualified name is the same BeamProjectileRenderer class that is imported and
        // used by its short name further down.
        event.registerEntityRenderer(NightmareEntityTypes.MELTING_SOLAR_BEAM.get(), io.github.manasmods.tensura.client.entity.beam.BeamProjectileRenderer::new);
        // Three beam types share tensura's BeamProjectileRenderer: MELTING_SOLAR_BEAM above, this
        // one, and ENUMA_ELISH_BEAM further down. No class of this mod draws them, and any
        // difference between the three has to come from the entity each renderer instance draws.
        event.registerEntityRenderer(NightmareEntityTypes.GASTER_RAY.get(), BeamProjectileRenderer::new);
        // NoopRenderer gives the type a registered renderer while drawing nothing. Anything these
        // entities show on screen cannot come from this entry. Putting a real renderer here makes
        // the entity itself visible.
        event.registerEntityRenderer(NightmareEntityTypes.FISSION_BREAK.get(), NoopRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.PLAYER_DRAGON_PART.get(), NoopRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.STASIS_AIR_WALL.get(), NoopRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.BLACK_FLASH.get(), NoopRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.DARK_RAY.get(), NoopRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.DETERMINATION_RAY.get(), NoopRenderer::new);
        // The banish projectile and the banish entity are two types drawn by two different
        // renderer classes. Both classes come from the modelclasses package rather than from the
        // client.render packages used by the rest of this method.
        event.registerEntityRenderer(NightmareEntityTypes.NIHILISTIC_BANISH.get(), NihilisticBanishProjectileRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.NIHILISTIC_BANISH_ENTITY.get(), NihilisticBanishRenderer::new);
        // The glass frame and the afterimage each get a renderer class of their own from the
        // client.render.entity package.
        event.registerEntityRenderer(NightmareEntityTypes.PROJECTION_GLASS_FRAME.get(), ProjectionGlassFrameRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.PROJECTION_AFTERIMAGE.get(), ProjectionAfterimageRenderer::new);
        // The fully qualified name is the same CloneRenderer class that is imported and used by
        // its short name further down.
        event.registerEntityRenderer(NightmareEntityTypes.MIND_PROJECTION_AVATAR.get(), io.github.manasmods.tensura.client.entity.human.CloneRenderer::new);
        // The four mist types here (Beelzebuth, carnation, vanity and scavenger) each have their
        // own renderer class rather than sharing one, unlike the orb, ogre and angel-line groups
        // further down.
        event.registerEntityRenderer(NightmareEntityTypes.BEELZEBUTH_MIST.get(), BeelzebuthMistRenderer::new);
        // BEELZEBUTH_BLACK_HOLE has a renderer of its own, while DARKEST_VOID_BLACK_HOLE further
        // down is drawn with NoopRenderer. The shared wording in their names does not mean a
        // shared renderer.
        event.registerEntityRenderer(NightmareEntityTypes.BEELZEBUTH_BLACK_HOLE.get(), BeelzebuthBlackHoleRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.CARNATION_MIST.get(), CarnationMistRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.VANITY_MIST.get(), VanityMistRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.EGO_INCARNATE.get(), EgoIncarnateRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.SCAVENGER_MIST.get(), ScavengerMistRenderer::new);
        // GATE_OF_BABYLON and ENKIDU_CHAIN have dedicated renderers. ENUMA_ELISH_BEAM, which
        // follows them, is the one in this run that reuses the library beam renderer.
        event.registerEntityRenderer(NightmareEntityTypes.GATE_OF_BABYLON.get(), GateOfBabylonRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ENKIDU_CHAIN.get(), EnkiduChainRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ENUMA_ELISH_BEAM.get(), BeamProjectileRenderer::new);
        // Drawn with nothing, like the other NoopRenderer entries.
        event.registerEntityRenderer(NightmareEntityTypes.DARKEST_VOID_BLACK_HOLE.get(), NoopRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.SPELLCRAFT_PROJECTILE.get(), NoopRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.SPELLCRAFT_FIELD.get(), NoopRenderer::new);
        // SunWheelVfxRenderer sits in the same package as SunWheelModels, whose CRESCENT and BURST
        // layer definitions are registered in onRegisterLayers below. Any renderer that bakes
        // those layers depends on that registration being in place.
        event.registerEntityRenderer(NightmareEntityTypes.SUN_WHEEL_VFX.get(), SunWheelVfxRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.RED_SUN_BEAM.get(), RedSunBeamRenderer::new);
        // One renderer class serves all three orb types. Any difference in their look has to be
        // decided inside the renderer from the entity it draws, because the factory gets no
        // per-type argument.
        event.registerEntityRenderer(NightmareEntityTypes.BOUNDLESS_AO.get(), LimitlessOrbRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.BOUNDLESS_AKA.get(), LimitlessOrbRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.BOUNDLESS_MURASAKI.get(), LimitlessOrbRenderer::new);
        // LIMITLESS_VFX is a separate type from the three orbs and does not use
        // LimitlessOrbRenderer.
        event.registerEntityRenderer(NightmareEntityTypes.LIMITLESS_VFX.get(), LimitlessVfxRenderer::new);
        // Another NoopRenderer entry, listed apart from the first group. Its position in the
        // method changes nothing, because each call is keyed by its own type.
        event.registerEntityRenderer(NightmareEntityTypes.DARKEST_VOID_PROJECTILE.get(), NoopRenderer::new);
        // Several types share this renderer class, but the factory runs once per registered type.
        // Each type therefore gets its own renderer instance, and no renderer state is shared
        // between them.
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_ANCIENT_DAEMON.get(), TrNightmareSentientBossRenderer::new);
        // The sentient boss types are split between two generic renderers,
        // TrNightmareSentientBossRenderer and TrNightmareSlimSentientBossRenderer, and a few
        // bosses such as Michael, Gii Crimson, Frey and Masayuuki get dedicated classes. Moving a
        // boss to the other generic class changes only which renderer is built for that one type.
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON.get(), TrNightmareSentientBossRenderer::new);
        // VERT, BLEU, JAUNE, BLANC and VIOLET, five types, use the slim variant. ANCIENT_DAEMON,
        // PRIMORDIAL_DAEMON and NIOR use the standard one.
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VERT.get(), TrNightmareSlimSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_BLEU.get(), TrNightmareSlimSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_JAUNE.get(), TrNightmareSlimSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_BLANC.get(), TrNightmareSlimSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VIOLET.get(), TrNightmareSlimSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_NIOR.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_MICHAEL_MANAS.get(), MichaelRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_GII_CRIMSON.get(), GiiCrimsonRenderer::new);
        // Zeldris, Gloxinia and Monspeet come from their own registration classes rather than
        // SentientBossEntityRegistration, but they are registered the same way.
        event.registerEntityRenderer(ZeldrisRegistration.ZELDRIS.get(), ZeldrisRenderer::new);
        event.registerEntityRenderer(GloxiniaRegistration.GLOXINIA.get(), GloxiniaRenderer::new);
        event.registerEntityRenderer(MonspeetRegistration.MONSPEET.get(), MonspeetRenderer::new);
        // MONSPEET_FLAME is a second type from the same registration class, and its renderer is
        // separate from the one for MONSPEET.
        event.registerEntityRenderer(MonspeetRegistration.MONSPEET_FLAME.get(), MonspeetFlameRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_YUUKI_DESIRE.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_FREY.get(), FreyRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_KOKUYOU.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_MASAYUUKI.get(), MasayuukiRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_MARIABELL_ROSSO.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_AGERA.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_ARIOS.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_GLENDA.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_LUCIUS.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_RAYMOND.get(), TrNightmareSentientBossRenderer::new);
        // Milim Wrath and Veldanava get dedicated renderer classes, as does the Rimuru demon lord
        // below. The Rimuru avatar is a separate type from RimuruAvatarRegistration with its own
        // renderer.
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_MILIM_WRATH.get(), TrSentientBossMilimWrathRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VELDANAVA.get(),     TrSentientBossVeldanavaRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_RIMURU_DEMON_LORD.get(), RimuruDemonLordRenderer::new);
        event.registerEntityRenderer(RimuruAvatarRegistration.RIMURU_AVATAR.get(), RimuruAvatarRenderer::new);
        // of(...) builds a renderer provider from the int it is given. Each type below gets a
        // provider made with its own value, and changing one number affects only that type.
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA.get(), WingedDragonBossRenderer.of(0));
        // VELDORA_AGAINST is a distinct type from VELDORA and gets a provider made with 21 instead
        // of 0, so one renderer class draws both types from different values.
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA_AGAINST.get(), WingedDragonBossRenderer.of(21));
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD.get(), WingedDragonBossRenderer.of(1));
        // VELGRYND does not go through WingedDragonBossRenderer.of. It uses VelgryndBossRenderer,
        // so a change to of() does not reach it.
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND.get(), VelgryndBossRenderer::new);
        // DRAGON_LORD comes from DragonLordRegistration, not SentientBossEntityRegistration, yet
        // it shares WingedDragonBossRenderer through of(13).
        event.registerEntityRenderer(DragonLordRegistration.DRAGON_LORD.get(), WingedDragonBossRenderer.of(13));
        // CHAOS_DRAGON has a dedicated renderer class rather than a value passed to of().
        event.registerEntityRenderer(ChaosDragonRegistration.CHAOS_DRAGON.get(), ChaosDragonRenderer::new);
        // The three clone types use the generic sentient boss renderer, not the renderers given to
        // VELDORA, VELZARD and VELGRYND above, so each clone is drawn by a different class from
        // the boss it is named after.
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA_CLONE.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD_CLONE.get(), TrNightmareSentientBossRenderer::new);
        event.registerEntityRenderer(SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND_CLONE.get(), TrNightmareSentientBossRenderer::new);
        // These two angel types use TrAngelRenderer, a different class from the AngelLineRenderer
        // shared by the twelve types at the end of this method.
        event.registerEntityRenderer(AngelEntityRegistration.ANGEL_KNIGHT.get(),          TrAngelRenderer::new);
        event.registerEntityRenderer(AngelEntityRegistration.SERAPH.get(),                TrAngelRenderer::new);
        // Each demon type below has its own renderer class. The spell, heart and ritual types are
        // entity types separate from the demons, so each needs an entry of its own.
        event.registerEntityRenderer(DemonEntityRegistration.RED_DEMON.get(),             RedDemonRenderer::new);
        event.registerEntityRenderer(DemonEntityRegistration.GREY_DEMON.get(),            GreyDemonRenderer::new);
        event.registerEntityRenderer(DemonEntityRegistration.GREY_DEMON_SPELL.get(),      GreyDemonSpellRenderer::new);
        event.registerEntityRenderer(DemonEntityRegistration.GOKUENCHO.get(),             GokuenchoRenderer::new);
        event.registerEntityRenderer(DemonEntityRegistration.KAIJINRYU.get(),             KaijinryuRenderer::new);
        event.registerEntityRenderer(DemonEntityRegistration.BARUJA.get(),                BarujaRenderer::new);
        event.registerEntityRenderer(DemonEntityRegistration.DEMON_HEART_ENTITY.get(),    DemonHeartRenderer::new);
        event.registerEntityRenderer(DemonEntityRegistration.BARUJA_RITUAL.get(),          BarujaRitualRenderer::new);
        // ALBION_SHOT is a separate type with its own renderer, registered next to the two Albion
        // bodies.
        event.registerEntityRenderer(AlbionEntityRegistration.FAT_ALBION.get(),           FatAlbionRenderer::new);
        event.registerEntityRenderer(AlbionEntityRegistration.SLIM_ALBION.get(),          SlimAlbionRenderer::new);
        event.registerEntityRenderer(AlbionEntityRegistration.ALBION_SHOT.get(),          AlbionShotRenderer::new);
        event.registerEntityRenderer(WildDragonRegistration.WILD_DRAGON.get(),            WildDragonRenderer::new);
        event.registerEntityRenderer(WildDragonRegistration.DRAGON_BLAST.get(),           DragonBlastRenderer::new);
        // The warden, its ritual and the essence offering are three types from
        // DragoWardenRegistration. Coming from one registration class does not spare any of them
        // its own entry.
        event.registerEntityRenderer(DragoWardenRegistration.DRAGO_WARDEN.get(),          DragoWardenRenderer::new);
        event.registerEntityRenderer(DragoWardenRegistration.DRAGO_WARDEN_RITUAL.get(),   DragoWardenRitualRenderer::new);
        event.registerEntityRenderer(DragoWardenRegistration.ESSENCE_OFFERING.get(),      EssenceOfferingRenderer::new);
        // The phylactery is its own type with its own renderer, so the entry for LICH_OF_GEHENNA
        // does not cover it.
        event.registerEntityRenderer(LichOfGehennaRegistration.LICH_OF_GEHENNA.get(),     LichOfGehennaRenderer::new);
        event.registerEntityRenderer(LichOfGehennaRegistration.PHYLACTERY.get(),          GehennaPhylacteryRenderer::new);
        event.registerEntityRenderer(MerlinRegistration.MERLIN.get(), MerlinRenderer::new);
        event.registerEntityRenderer(BattlewillTraderRegistration.BATTLEWILL_TRADER.get(), BattlewillTraderRenderer::new);
        // TRUE_VOID_SERPENT and VOID_SERPENT share VoidSerpentRenderer. The remaining four types
        // listed from VoidSerpentRegistration each have their own class.
        event.registerEntityRenderer(VoidSerpentRegistration.TRUE_VOID_SERPENT.get(),   VoidSerpentRenderer::new);
        event.registerEntityRenderer(VoidSerpentRegistration.VOID_SERPENT.get(),        VoidSerpentRenderer::new);
        event.registerEntityRenderer(VoidSerpentRegistration.VOID_ANCHOR.get(),         VoidAnchorRenderer::new);
        event.registerEntityRenderer(VoidSerpentRegistration.VOID_RIFT.get(),           VoidRiftRenderer::new);
        event.registerEntityRenderer(VoidSerpentRegistration.GRAVITY_WELL.get(),        GravityWellRenderer::new);
        event.registerEntityRenderer(VoidSerpentRegistration.VOID_FX.get(),             VoidFxRenderer::new);
        // DEATH_KNIGHT comes from NecronomiconRegistration, whose types IMITATION_LICH and
        // DEATH_REAPER are registered further down. Splitting them up has no effect, because each
        // call stands alone.
        event.registerEntityRenderer(NecronomiconRegistration.DEATH_KNIGHT.get(),         DeathKnightRenderer::new);
        // GOREHORN and ASHMANE share GatewardenRenderer. The five labyrinth bosses after them each
        // have a renderer named after them.
        event.registerEntityRenderer(LabyrinthBossRegistration.GOREHORN.get(),              GatewardenRenderer::new);
        event.registerEntityRenderer(LabyrinthBossRegistration.ASHMANE.get(),               GatewardenRenderer::new);
        event.registerEntityRenderer(LabyrinthBossRegistration.VESPERINE.get(),           VesperineRenderer::new);
        event.registerEntityRenderer(LabyrinthBossRegistration.MORVAINE.get(),            MorvaineRenderer::new);
        event.registerEntityRenderer(LabyrinthBossRegistration.KAEDRIC.get(),             KaedricRenderer::new);
        event.registerEntityRenderer(LabyrinthBossRegistration.PYRRHAXIS.get(),           PyrrhaxisRenderer::new);
        event.registerEntityRenderer(LabyrinthBossRegistration.KYTHRAX.get(),             KythraxRenderer::new);
        event.registerEntityRenderer(HellBossRegistration.HELL_MOTH_EMPRESS.get(), HellMothEmpressRenderer::new);
        event.registerEntityRenderer(HellBossRegistration.MOTH_HUSK.get(),         MothHuskRenderer::new);
        event.registerEntityRenderer(HellBossRegistration.SILK_COCOON.get(),       SilkCocoonRenderer::new);
        event.registerEntityRenderer(HellBossRegistration.GRANDMAW.get(),          GrandmawRenderer::new);
        event.registerEntityRenderer(HellBossRegistration.GARROW.get(),            GarrowRenderer::new);
        event.registerEntityRenderer(HellBossRegistration.NAMELESS_DUKE.get(), NamelessDukeRenderer::new);
        // HELL_FX, NETHER_FX and END_FX are three separate types with three separate renderer
        // classes, so a change to one does not carry over to the others.
        event.registerEntityRenderer(HellBossRegistration.HELL_FX.get(), HellFxRenderer::new);
        event.registerEntityRenderer(NetherBossRegistration.CINDER_FERRYMAN.get(), CinderFerrymanRenderer::new);
        event.registerEntityRenderer(NetherBossRegistration.SPOREKING_MYCELOR.get(), SporekingMycelorRenderer::new);
        // SPORE_CLONE is drawn by its own renderer, not by SporekingMycelorRenderer.
        event.registerEntityRenderer(NetherBossRegistration.SPORE_CLONE.get(), SporeCloneRenderer::new);
        event.registerEntityRenderer(NetherBossRegistration.MAGMA_ABBOT.get(), MagmaAbbotRenderer::new);
        event.registerEntityRenderer(NetherBossRegistration.IGNATIA.get(), IgnatiaRenderer::new);
        event.registerEntityRenderer(NetherBossRegistration.MOLTEN_PLATFORM.get(), MoltenPlatformRenderer::new);
        event.registerEntityRenderer(NetherBossRegistration.NETHER_FX.get(), NetherFxRenderer::new);
        // CHORUS_GARDENER is drawn by GardenerRenderer, whose class name drops the CHORUS prefix.
        event.registerEntityRenderer(EndBossRegistration.CHORUS_GARDENER.get(),   GardenerRenderer::new);
        event.registerEntityRenderer(EndBossRegistration.CHORUS_GRAFT.get(),      ChorusGraftRenderer::new);
        event.registerEntityRenderer(EndBossRegistration.VAULT_LOCK.get(),        VaultLockRenderer::new);
        event.registerEntityRenderer(EndBossRegistration.VAULT_KEY.get(),         VaultKeyRenderer::new);
        // The astrolabe engine and ring are separate types with separate renderers. UNMADE_KING
        // and UNMADE_SHADOW below are split the same way.
        event.registerEntityRenderer(EndBossRegistration.ASTROLABE_ENGINE.get(),  AstrolabeEngineRenderer::new);
        event.registerEntityRenderer(EndBossRegistration.ASTROLABE_RING.get(),    AstrolabeRingRenderer::new);
        event.registerEntityRenderer(EndBossRegistration.UNMADE_KING.get(),       UnmadeKingRenderer::new);
        event.registerEntityRenderer(EndBossRegistration.UNMADE_SHADOW.get(),     UnmadeShadowRenderer::new);
        event.registerEntityRenderer(EndBossRegistration.END_FX.get(),            EndFxRenderer::new);
        event.registerEntityRenderer(NecronomiconRegistration.IMITATION_LICH.get(),       ImitationLichRenderer::new);
        event.registerEntityRenderer(NecronomiconRegistration.DEATH_REAPER.get(),         DeathReaperRenderer::new);
        // Each magic registration class contributes its own types. Types from one class, such as
        // WOOD_CLONE and WOODEN_TITAN, still get separate renderers.
        event.registerEntityRenderer(BloodMagicRegistration.PIERCING_BLOOD.get(),         PiercingBloodRenderer::new);
        event.registerEntityRenderer(ExplosionMagicRegistration.STICKY_CHARGE.get(),      StickyChargeRenderer::new);
        event.registerEntityRenderer(WoodMagicRegistration.WOOD_CLONE.get(),              WoodCloneRenderer::new);
        event.registerEntityRenderer(WoodMagicRegistration.WOODEN_TITAN.get(),            WoodenTitanRenderer::new);
        // SHADOW_CLONE uses ShadowCloneRenderer, while STAR_KING_VESSEL and STAGE_CREW further
        // down reuse tensura's CloneRenderer.
        event.registerEntityRenderer(ShadowMagicRegistration.SHADOW_CLONE.get(),          ShadowCloneRenderer::new);
        // Four ice molding types follow, each with its own renderer class.
        event.registerEntityRenderer(IceMoldingRegistration.ICE_EAGLE.get(),              IceEagleRenderer::new);
        event.registerEntityRenderer(IceMoldingRegistration.MOLD_BEAST.get(),             MoldBeastRenderer::new);
        event.registerEntityRenderer(IceMoldingRegistration.ICE_TIGER.get(),             IceTigerRenderer::new);
        event.registerEntityRenderer(IceMoldingRegistration.ICE_DRAGON.get(),            IceDragonRenderer::new);
        event.registerEntityRenderer(HendricksonRegistration.HENDRICKSON.get(),           HendricksonRenderer::new);
        event.registerEntityRenderer(HendricksonRegistration.DEAD_END.get(),              DeadEndRenderer::new);
        // DEAD_END and DEMON_BLOOD_AWAKENING come from HendricksonRegistration, and each has a
        // renderer separate from the one for HENDRICKSON.
        event.registerEntityRenderer(HendricksonRegistration.DEMON_BLOOD_AWAKENING.get(), DemonBloodAwakeningRenderer::new);
        event.registerEntityRenderer(GalandRegistration.GALAND.get(),                     GalandRenderer::new);
        event.registerEntityRenderer(GrayroadRegistration.GRAYROAD.get(),                 GrayroadRenderer::new);
        // GRAYROAD_SPAWN is drawn by GrayroadSpawnRenderer, not by the GrayroadRenderer used for
        // GRAYROAD.
        event.registerEntityRenderer(GrayroadRegistration.GRAYROAD_SPAWN.get(),           GrayroadSpawnRenderer::new);
        event.registerEntityRenderer(DroleRegistration.DROLE.get(),                       DroleRenderer::new);
        // DROLE_GOLEM likewise has a renderer separate from the one for DROLE.
        event.registerEntityRenderer(DroleRegistration.DROLE_GOLEM.get(),                 DroleGolemRenderer::new);
        event.registerEntityRenderer(FraudrinRegistration.FRAUDRIN.get(),                 FraudrinRenderer::new);
        event.registerEntityRenderer(DerieriRegistration.DERIERI.get(),                   DerieriRenderer::new);
        event.registerEntityRenderer(CathPalugRegistration.CATH_PALUG.get(),               CathPalugRenderer::new);
        // CHAOS_SPELL comes from CathPalugRegistration and has a renderer of its own.
        event.registerEntityRenderer(CathPalugRegistration.CHAOS_SPELL.get(),              ChaosSpellRenderer::new);
        // The three DisasterEntityRegistration types each have a dedicated renderer.
        event.registerEntityRenderer(DisasterEntityRegistration.PLANT_GOLEM.get(),         PlantGolemRenderer::new);
        event.registerEntityRenderer(DisasterEntityRegistration.CONDENSED_BEAD.get(),      CondensedBeadRenderer::new);
        event.registerEntityRenderer(DisasterEntityRegistration.PROMOTION_MARK.get(),      PromotionMarkRenderer::new);
        // BOSS_STATUE is the only type registered here from StatueEntityRegistration.
        event.registerEntityRenderer(StatueEntityRegistration.BOSS_STATUE.get(),          BossStatueRenderer::new);
        // Every LineageTier constant gets a renderer, so adding a tier needs no edit here. The
        // rule this relies on is that type(tier) yields a registered entity type for every
        // constant, including new ones.
        for (LineageTier tier : LineageTier.values()) {
            // type(tier) is a plain method call rather than a deferred holder, so no .get()
            // follows it as on the other lines. values() lists the constants in declaration order,
            // so with three constants the loop makes three calls, each pairing that tier's type
            // with LineageRenderer::new.
            event.registerEntityRenderer(LineageEntityRegistration.type(tier), LineageRenderer::new);
        }
        // Single-type registrations resume after the lineage loop. The loop's place in the method
        // does not matter unless it covers a type that another call also registers.
        event.registerEntityRenderer(EvilDragonBeastRegistration.EVIL_DRAGON_BEAST.get(), EvilDragonBeastRenderer::new);
        event.registerEntityRenderer(SpellFamiliarRegistration.FAMILIAR.get(), SpellFamiliarRenderer::new);
        // MEDIUM_LIGHT, MEDIUM_DARK, GREATER_LIGHT and GREATER_DARK, four types, share
        // LightDarkSpiritRenderer.
        event.registerEntityRenderer(LightDarkSpiritRegistration.MEDIUM_LIGHT.get(),   LightDarkSpiritRenderer::new);
        event.registerEntityRenderer(LightDarkSpiritRegistration.MEDIUM_DARK.get(),    LightDarkSpiritRenderer::new);
        event.registerEntityRenderer(LightDarkSpiritRegistration.GREATER_LIGHT.get(),  LightDarkSpiritRenderer::new);
        event.registerEntityRenderer(LightDarkSpiritRegistration.GREATER_DARK.get(),   LightDarkSpiritRenderer::new);
        // RUTH, FIRE_SPIRIT and WYRMLING share SleighFamiliarRenderer, while SpellFamiliarRenderer
        // above serves the single FAMILIAR type.
        event.registerEntityRenderer(SleighFamiliarRegistration.RUTH.get(),        SleighFamiliarRenderer::new);
        event.registerEntityRenderer(SleighFamiliarRegistration.FIRE_SPIRIT.get(), SleighFamiliarRenderer::new);
        event.registerEntityRenderer(SleighFamiliarRegistration.WYRMLING.get(),    SleighFamiliarRenderer::new);
        // All nine ogre-line types use the same renderer class. Per-type differences have to come
        // from the entity being drawn.
        event.registerEntityRenderer(OgreEntityRegistration.OGRE.get(),            OgreRenderer::new);
        event.registerEntityRenderer(OgreEntityRegistration.KIJIN.get(),           OgreRenderer::new);
        event.registerEntityRenderer(OgreEntityRegistration.ENLIGHTENED_OGRE.get(),OgreRenderer::new);
        event.registerEntityRenderer(OgreEntityRegistration.MYSTIC_ONI.get(),      OgreRenderer::new);
        event.registerEntityRenderer(OgreEntityRegistration.WICKED_ONI.get(),      OgreRenderer::new);
        event.registerEntityRenderer(OgreEntityRegistration.SPIRIT_ONI.get(),      OgreRenderer::new);
        event.registerEntityRenderer(OgreEntityRegistration.DEATH_ONI.get(),       OgreRenderer::new);
        event.registerEntityRenderer(OgreEntityRegistration.DIVINE_ONI.get(),      OgreRenderer::new);
        event.registerEntityRenderer(OgreEntityRegistration.DIVINE_FIGHTER.get(),  OgreRenderer::new);
        // A renderer from the tensura library is reused for this mod's types.
        // registerEntityRenderer compiles only if the entity class fits the renderer's entity type
        // parameter, so a mismatch is caught at build time.
        event.registerEntityRenderer(NightmareEntityTypes.STAR_KING_VESSEL.get(), CloneRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.STAGE_CREW.get(),       CloneRenderer::new);
        // DOMICILE_SHOPKEEPER gets its own renderer, unlike the two CloneRenderer types before it.
        event.registerEntityRenderer(NightmareEntityTypes.DOMICILE_SHOPKEEPER.get(), DomicileShopkeeperRenderer::new);
        // Twelve types share AngelLineRenderer. The same rule as the ogre entries applies:
        // per-type looks come from the entity, not from the registration.
        event.registerEntityRenderer(NightmareEntityTypes.LESSER_ANGEL.get(),      AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.GREATER_ANGEL.get(),     AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ARCH_ANGEL.get(),        AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.LESSER_FALLEN.get(),     AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.GREATER_FALLEN.get(),    AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ARCH_FALLEN.get(),       AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.LESSER_PHANTOM.get(),    AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.GREATER_PHANTOM.get(),   AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ARCH_PHANTOM.get(),      AngelLineRenderer::new);
        // CHERUB, FALLEN_CHERUB and STAFF_OFFICER complete the twelve. They do not follow the
        // lesser, greater and arch naming of the first nine, but they still share the renderer.
        event.registerEntityRenderer(NightmareEntityTypes.CHERUB.get(),            AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.FALLEN_CHERUB.get(),     AngelLineRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.STAFF_OFFICER.get(),     AngelLineRenderer::new);
    }

    /**
     * Model layers baked from the entity model set must be registered here first. Baking a layer
     * location that has no definition throws while the renderers are being built, which fails the
     * whole resource load rather than a single entity.
     */
    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each call pairs a model layer location with a supplier of its LayerDefinition. The
        // supplier, here DemonMarkModel::createBodyLayer, is called later, when the game collects
        // the definitions. onAddLayers passes the entity model set to DemonMarkRenderLayer, so any
        // layer that layer bakes from the set has to be registered in this method.
        event.registerLayerDefinition(DemonMarkModel.LAYER_LOCATION, DemonMarkModel::createBodyLayer);
        // CRESCENT and BURST are two locations in SunWheelModels, each with its own creation
        // method, so registering one does not register the other.
        event.registerLayerDefinition(SunWheelModels.CRESCENT, SunWheelModels::createCrescent);
        event.registerLayerDefinition(SunWheelModels.BURST, SunWheelModels::createBurst);
    }

    /**
     * Runs after the player renderers have been built. Each skin's PlayerRenderer gets its own new
     * instances of the three layers, so no layer object is shared between the skin renderers.
     */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // The entity model set is fetched once and handed to every DemonMarkRenderLayer created in
        // the loop. The other two layers are built from the renderer alone.
        var modelSet = event.getEntityModels();
        // Iterate known skin model types; only player renderers are PlayerRenderer instances.
        for (var skin : event.getSkins()) {
            // instanceof is false for null, so a skin name with no renderer is skipped along with
            // any renderer that is not a PlayerRenderer.
            EntityRenderer<? extends Player> raw = event.getSkin(skin);
            // The pattern variable pr is the renderer cast to PlayerRenderer. It is both the
            // parent handed to each new layer and the renderer that receives it.
            if (raw instanceof PlayerRenderer pr) {
                // Layers render in the order they were added to the renderer. The demon mark draws
                // first, then the tint, then the darkness layer, each over the previous one.
                // Reordering these three calls changes which effect ends up on top.
                pr.addLayer(new DemonMarkRenderLayer<>(pr, modelSet));
                // MindProjectionTintLayer receives no model set, only the renderer it belongs to.
                pr.addLayer(new MindProjectionTintLayer<>(pr));
                // DarknessMagicLayer is constructed without the diamond type argument the two
                // layers above use, and it also receives only the renderer.
                pr.addLayer(new DarknessMagicLayer(pr));
            }
        }
    }

    /**
     * Swaps the baked skill crystal model for a SkillCrystalBakedModel that wraps the baked
     * original. The map handed to this event is the result of the current bake, so each resource
     * reload wraps a newly baked model rather than wrapping the previous wrapper again.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Only a model baked as a standalone model is stored under this key. The item's ordinary
        // inventory model sits under a different key, so it is not found or replaced here.
        ModelResourceLocation id = ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "item/skill_crystal"));
        // Map.get returns null when the key is absent, which is the case whenever no standalone
        // model was baked for this location during this bake.
        BakedModel existing = event.getModels().get(id);
        // If nothing was baked under this key, the map is left as it is. The alternative would be
        // wrapping a null model, which would only fail later at render time.
        if (existing != null) {
            // put replaces the value stored under the same key, so later lookups of this id get
            // the wrapper, which holds the baked original.
            event.getModels().put(id, new SkillCrystalBakedModel(existing));
        }
    }
}
