/*
 * Registers the mod's custom network payloads with NeoForge and provides small static helpers for
 * sending them. registerPayloads runs with the RegisterPayloadHandlersEvent. For each payload it
 * binds the TYPE and STREAM_CODEC to a direction and a handler. Most handlers forward to the
 * payload's own handle method. A few are written inline here and queue their work through the
 * context. Two of the inline server handlers call the private skill helpers further down; these
 * read ManasCore skill storage, change it through the skill classes and trigger a sync. The only
 * shared state written directly in this file is the client's static no-clip flag.
 */
package com.github.ixrotro.trnightmare.network;

import com.github.ixrotro.trnightmare.ability.skill.unique.WitchsGluttonyHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.FlameAlchemyFxPacket;
import com.github.ixrotro.trnightmare.capability.INightmarePlayerCapability;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.feature.family.FamilyMagiculeService;
import com.github.ixrotro.trnightmare.network.play2client.AcceleratorFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.AcnologiaFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ArkFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ArmageddonFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.AsrielFormSyncPayload;
import com.github.ixrotro.trnightmare.network.play2client.AsrielMusicPayload;
import com.github.ixrotro.trnightmare.network.play2client.BattleModeLockPacket;
import com.github.ixrotro.trnightmare.network.play2client.BattlewillArtFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.BelphegorFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.BloodRiteFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.BloodTechniqueFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.BlueprintControlPayload;
import com.github.ixrotro.trnightmare.network.play2client.BlueprintPreviewPayload;
import com.github.ixrotro.trnightmare.network.play2client.BubbleMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.CamaelFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.CardinalCageFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ChironFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ChiseFormPacket;
import com.github.ixrotro.trnightmare.network.play2client.ChromasFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ConcertoFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ConcertoSongPacket;
import com.github.ixrotro.trnightmare.network.play2client.CosmeticDefsPayload;
import com.github.ixrotro.trnightmare.network.play2client.CosmeticSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.CrystalMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DamageCapFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DarknessMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DelivererFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DemonArtFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DemonHeartFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DisintegrationFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DivineLightningFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DracoFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DragonFlightPayload;
import com.github.ixrotro.trnightmare.network.play2client.DragonPosePayload;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.DualDragonFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.EarthstarFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.EgoFormPacket;
import com.github.ixrotro.trnightmare.network.play2client.EgoVoicePacket;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ExplosionMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.FangBiteFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.FireSpiritFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ForbiddenFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ForestGuardianFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.FortunaFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.FutureAttackPredictionTargetPacket;
import com.github.ixrotro.trnightmare.network.play2client.FuturePredictionPacket;
import com.github.ixrotro.trnightmare.network.play2client.GasterBlasterFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.GilgameshFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.GodAwakeningFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.GolemWheelOpenPacket;
import com.github.ixrotro.trnightmare.network.play2client.GraceFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.GravityMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.GreatTombFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.GrimoireFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.HerrittLordFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostControlPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostControllerPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostHiddenPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostStatePacket;
import com.github.ixrotro.trnightmare.network.play2client.HuntressDustOpenPacket;
import com.github.ixrotro.trnightmare.network.play2client.HybridDragonFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ImitatorIdentitySyncPayload;
import com.github.ixrotro.trnightmare.network.play2client.InvasionFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.JuliusMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.KarmaFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.KeyOfDemonsSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.KillingArtsFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.KingInYellowFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.LabyrinthFlightPacket;
import com.github.ixrotro.trnightmare.network.play2client.LabyrinthSigilOpenPacket;
import com.github.ixrotro.trnightmare.network.play2client.LavaMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.LawControlSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.LeaderZonePreviewPacket;
import com.github.ixrotro.trnightmare.network.play2client.LegendGunFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.LifeEmoteFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.LuminMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.MakerMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.MarionetteFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.MeltdownerFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.MerlinFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.MindProjectionSessionPacket;
import com.github.ixrotro.trnightmare.network.play2client.NapalmBurstFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.NationBorderPacket;
import com.github.ixrotro.trnightmare.network.play2client.NemesisCovenantSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.NemesisFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.NovaBreakFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.NuclearFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.OpenAmatsumaraMenuPayload;
import com.github.ixrotro.trnightmare.network.play2client.OpenCodexPayload;
import com.github.ixrotro.trnightmare.network.play2client.OpenHeroBannerMenuPayload;
import com.github.ixrotro.trnightmare.network.play2client.OpenNationBookPayload;
import com.github.ixrotro.trnightmare.network.play2client.OpenNationPanelPayload;
import com.github.ixrotro.trnightmare.network.play2client.OpenTrueHeroMenuPayload;
import com.github.ixrotro.trnightmare.network.play2client.OrpheusFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PaperMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PeliosFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PersephoneFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PetalFormPacket;
import com.github.ixrotro.trnightmare.network.play2client.PietyFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PlayClipPacket;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PuppetCameraPacket;
import com.github.ixrotro.trnightmare.network.play2client.RaceCosmeticSyncPayload;
import com.github.ixrotro.trnightmare.network.play2client.ReprisalFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.RequipMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.RequipWeaponsPacket;
import com.github.ixrotro.trnightmare.network.play2client.RevengeCounterFlashPacket;
import com.github.ixrotro.trnightmare.network.play2client.SandstormPacket;
import com.github.ixrotro.trnightmare.network.play2client.SatanaelFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ScorchFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SermonStatePacket;
import com.github.ixrotro.trnightmare.network.play2client.ShadowDragonFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ShadowMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.ShintoFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SnatchOrganOpenPacket;
import com.github.ixrotro.trnightmare.network.play2client.SolarFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SoulDeathVfxPayload;
import com.github.ixrotro.trnightmare.network.play2client.SpellBeamFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SpellCosmeticSyncPacket;
import com.github.ixrotro.trnightmare.network.play2client.SpiritMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SpiritUnionSyncPayload;
import com.github.ixrotro.trnightmare.network.play2client.StageCrewShapeSyncPayload;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.StellarMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.StopClipPacket;
import com.github.ixrotro.trnightmare.network.play2client.StormFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SubordinateTalkSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.SyncControlDataPacket;
import com.github.ixrotro.trnightmare.network.play2client.SyncManasHostSkinPacket;
import com.github.ixrotro.trnightmare.network.play2client.SyncPlayerCapabilityPacket;
import com.github.ixrotro.trnightmare.network.play2client.SyncSkillEvolutionRecipesPacket;
import com.github.ixrotro.trnightmare.network.play2client.SyncSoulCapabilityPacket;
import com.github.ixrotro.trnightmare.network.play2client.TakeOverFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.TakeOverLookPayload;
import com.github.ixrotro.trnightmare.network.play2client.TimeMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.TimeReserveSyncPacket;
import com.github.ixrotro.trnightmare.network.play2client.TimestopLockPacket;
import com.github.ixrotro.trnightmare.network.play2client.TimestopStatePacket;
import com.github.ixrotro.trnightmare.network.play2client.TimestopSyncPacket;
import com.github.ixrotro.trnightmare.network.play2client.TitleEditorSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.TraceFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.TraceStorageSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.TrillionDarkPacket;
import com.github.ixrotro.trnightmare.network.play2client.TriskelionFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.UltimateEvolutionAnimationPacket;
import com.github.ixrotro.trnightmare.network.play2client.VanityFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.VanitySnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.VidarRivalsOpenPacket;
import com.github.ixrotro.trnightmare.network.play2client.WhiteDragonFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.WindBladeFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.WindSpiritFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.WingSyncPayload;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapChunksPacket;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapOpenPacket;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapWaypointsPacket;
import com.github.ixrotro.trnightmare.network.play2client.ZinthosFxPacket;
import com.github.ixrotro.trnightmare.network.play2server.BlueprintPlacePayload;
import com.github.ixrotro.trnightmare.network.play2server.BlueprintUploadPayload;
import com.github.ixrotro.trnightmare.network.play2server.CosmeticActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.DragonEmotePayload;
import com.github.ixrotro.trnightmare.network.play2server.ElementSkillsRequestPacket;
import com.github.ixrotro.trnightmare.network.play2server.GolemWheelSelectPacket;
import com.github.ixrotro.trnightmare.network.play2server.HolyRayPowerPacket;
import com.github.ixrotro.trnightmare.network.play2server.HostActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.HostInputPacket;
import com.github.ixrotro.trnightmare.network.play2server.HuntressDustSelectPacket;
import com.github.ixrotro.trnightmare.network.play2server.KeyOfDemonsActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.LabyrinthSigilSelectPacket;
import com.github.ixrotro.trnightmare.network.play2server.LawControlActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.ManufacturerFusionActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.NationBookActionPayload;
import com.github.ixrotro.trnightmare.network.play2server.NationPanelActionPayload;
import com.github.ixrotro.trnightmare.network.play2server.NemesisCovenantActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.NightmareLuciferAbilityChangePacket;
import com.github.ixrotro.trnightmare.network.play2server.PuppetInputPacket;
import com.github.ixrotro.trnightmare.network.play2server.RaceCosmeticActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.RadialSelectPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestAmatsumaraSkillEngravingPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestAstraeaAddBlessingPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestDealCreationPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestDesignerMenuPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestEgoBoostSkillPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestFoodChainTransferPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestGiftAddDivineProtectionPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestHostManagementMenuActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestLagunaGrantPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestNodensSkillMenuPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestShubSkillMenuPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestSkillStorageMenuPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestSpellCodexAssignPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestUltimateEvolutionMenuPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestZehireteAddBlessingPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequipArmoryRenamePacket;
import com.github.ixrotro.trnightmare.network.play2server.ShapeshiftSizeAdjustPacket;
import com.github.ixrotro.trnightmare.network.play2server.SkyWalkJumpPacket;
import com.github.ixrotro.trnightmare.network.play2server.SnatchOrganSelectPacket;
import com.github.ixrotro.trnightmare.network.play2server.SubordinateTalkPacket;
import com.github.ixrotro.trnightmare.network.play2server.TailorPacket;
import com.github.ixrotro.trnightmare.network.play2server.TailorStylePacket;
import com.github.ixrotro.trnightmare.network.play2server.TitleEditorActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.TraceStorageActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.VanityActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.VidarRivalPickPacket;
import com.github.ixrotro.trnightmare.network.play2server.WoodTitanActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.WorldMapTeleportPacket;
import com.github.ixrotro.trnightmare.network.play2server.WorldMapWaypointPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Holds only static members and keeps no fields, so each method acts only on its arguments and
 * NeoForge's packet distributor.
 */
public final class NightmareNetwork {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private NightmareNetwork() {}

    /**
     * Called with NeoForge's payload registration event; a payload type that is not registered
     * here has no codec or handler on either side. Each call names a direction. playToServer
     * handlers take what a client sends, and playToClient handlers take what the server sends. A
     * payload is accepted only in the direction it is given here, so moving a line from one form
     * to the other changes which side may send it.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below shares the registrar version string "1". NeoForge compares this
        // string between the two ends of a connection, so changing it makes the mod's channel
        // incompatible with peers that still use the old value.
        var registrar = event.registrar("1");
        // Client-to-server request to grant a skill by id. The body is deferred with enqueueWork,
        // so the skill storage is touched on the server main thread rather than on the network
        // thread that decoded the packet.
        registrar.playToServer(TrNightmarePayloads.CreateSkill.TYPE, TrNightmarePayloads.CreateSkill.STREAM_CODEC, (payload, ctx) -> {
            ctx.enqueueWork(() -> {
                // For payloads, context player is the sender
                ServerPlayer player = (ServerPlayer) ctx.player(); 
                // A sender below permission level 2 gets neither a skill nor a reply. The check
                // comes before the id is looked at, so the lookup never runs for such senders.
                if (!player.hasPermissions(2)) return;
                
                // The id comes straight from the client and may name a skill that is not
                // registered.
                ResourceLocation skillId = payload.skillId();
                // The compat registry lookup gives null for an unknown id. The null check below
                // then ends the request without a message to the player.
                io.github.manasmods.manascore.skill.api.ManasSkill skill = com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat.get(skillId);
                if (skill != null) {
                    // The skill is learned into the sender's own storage. The confirmation that
                    // follows is sent whenever the id resolved; this handler does not read the
                    // result of learnSkill.
                    io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player).learnSkill(skill);
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Successfully created skill: " + skillId));
                }
            });
        });
        
        // Server-to-client flag. Its enable value is copied into the static
        // ClientEvents.shouldBeNoClip. Queuing the write moves it onto the client main thread
        // instead of the network thread.
        registrar.playToClient(TrNightmarePayloads.SyncNoPhysics.TYPE, TrNightmarePayloads.SyncNoPhysics.STREAM_CODEC, (payload, ctx) -> {
            ctx.enqueueWork(() -> {
                com.github.ixrotro.trnightmare.client.event.ClientEvents.shouldBeNoClip = payload.enable();
            });
        });
        
        // OpenArroganzMenu payload handler
        registrar.playToClient(TrNightmarePayloads.OpenArroganzMenu.TYPE, TrNightmarePayloads.OpenArroganzMenu.STREAM_CODEC, (payload, ctx) -> {
            // Queued so the menu call runs on the client main thread rather than the thread that
            // decoded the payload.
            ctx.enqueueWork(() -> {
                // ClientAccess receives only the entity id and the skill id unpacked from the
                // payload, not the payload or the context.
                com.github.ixrotro.trnightmare.client.ClientAccess.handleOpenArroganzMenu(payload.entityId(), payload.skillId());
            });
        });
        
        // Snapshot payloads hand the whole decoded payload to ClientAccess, unlike the Arroganz
        // handler above, which unpacks fields first. The call is queued onto the client main
        // thread.
        registrar.playToClient(TrNightmarePayloads.FamilySnapshot.TYPE, TrNightmarePayloads.FamilySnapshot.STREAM_CODEC, (payload, ctx) -> {
            ctx.enqueueWork(() -> com.github.ixrotro.trnightmare.client.ClientAccess.handleFamilySnapshot(payload));
        });
        // Same shape as the family snapshot, with the stomach snapshot going to its own
        // ClientAccess entry point.
        registrar.playToClient(TrNightmarePayloads.StomachSnapshot.TYPE, TrNightmarePayloads.StomachSnapshot.STREAM_CODEC, (payload, ctx) -> {
            ctx.enqueueWork(() -> com.github.ixrotro.trnightmare.client.ClientAccess.handleStomachSnapshot(payload));
        });
        // The sender is cast to ServerPlayer, which holds for playToServer handlers because only a
        // server-side connection delivers them. No checks are made here: the raw action and entry
        // go to WitchsGluttonyHelper.handleAction on the server main thread.
        registrar.playToServer(TrNightmarePayloads.StomachAction.TYPE, TrNightmarePayloads.StomachAction.STREAM_CODEC, (payload, ctx) -> {
            ctx.enqueueWork(() -> WitchsGluttonyHelper.handleAction((ServerPlayer) ctx.player(), payload.action(), payload.entry()));
        });
        // Same pattern as the stomach action. The sender, the action and the target pass unchecked
        // to FamilyMagiculeService.handleAction inside a queued task.
        registrar.playToServer(TrNightmarePayloads.FamilyAction.TYPE, TrNightmarePayloads.FamilyAction.STREAM_CODEC, (payload, ctx) -> {
            ctx.enqueueWork(() -> FamilyMagiculeService.handleAction((ServerPlayer) ctx.player(), payload.action(), payload.target()));
        });

        // Request to create an altered skill. Its checks are based on skills rather than
        // permissions, and they live in handleAlterationCreateSkill, which runs inside the queued
        // task on the server main thread.
        registrar.playToServer(RequestAlterationCreateSkillPacket.TYPE, RequestAlterationCreateSkillPacket.STREAM_CODEC, (payload, ctx) -> {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                handleAlterationCreateSkill(payload, player);
            });
        });
        // From here on most lines hand decoding to the payload's STREAM_CODEC and handling to its
        // own handle(ctx). Threading, validation and side effects for those payloads are therefore
        // set inside each payload class, not in this method.
        registrar.playToClient(OrpheusFxPacket.TYPE, OrpheusFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // OrchestraSongPacket and BennuDivePacket are written with fully qualified names because
        // they are not in the import list. They are registered the same way as the imported ones.
        registrar.playToServer(com.github.ixrotro.trnightmare.network.play2server.OrchestraSongPacket.TYPE, com.github.ixrotro.trnightmare.network.play2server.OrchestraSongPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ChironFxPacket.TYPE, ChironFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(com.github.ixrotro.trnightmare.network.play2server.BennuDivePacket.TYPE, com.github.ixrotro.trnightmare.network.play2server.BennuDivePacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Host group: four client-bound packets carrying state, hidden, controller and control
        // data, followed by two server-bound packets for actions and input sent back by the
        // client.
        registrar.playToClient(HostStatePacket.TYPE, HostStatePacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(HostHiddenPacket.TYPE, HostHiddenPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(HostControllerPacket.TYPE, HostControllerPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(HostControlPacket.TYPE, HostControlPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(HostActionPacket.TYPE, HostActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(HostInputPacket.TYPE, HostInputPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));

        // Capability sync group. SyncPlayerCapabilityPacket is the packet that syncCapability
        // below builds and sends, so its codec must match the constructor used there.
        registrar.playToClient(SyncPlayerCapabilityPacket.TYPE, SyncPlayerCapabilityPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SyncSoulCapabilityPacket.TYPE, SyncSoulCapabilityPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SyncControlDataPacket.TYPE, SyncControlDataPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // The Vampirism compat handler ignores the context and receives only the screen id from
        // the packet. It is called directly in the handler lambda rather than through a queued
        // task.
        registrar.playToClient(ClientboundVampirismCompatUiPacket.TYPE, ClientboundVampirismCompatUiPacket.STREAM_CODEC, (pkt, ctx) -> com.github.ixrotro.trnightmare.compat.vampirism.VampirismCompatUiClient.handle(pkt.screenId()));

        // Timestop sync, lock and state are three separate client-bound types, each with its own
        // codec, so the server can send any one of them alone.
        registrar.playToClient(TimestopSyncPacket.TYPE, TimestopSyncPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TimestopLockPacket.TYPE, TimestopLockPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TimestopStatePacket.TYPE, TimestopStatePacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(UltimateEvolutionAnimationPacket.TYPE, UltimateEvolutionAnimationPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(MindProjectionSessionPacket.TYPE, MindProjectionSessionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SyncManasHostSkinPacket.TYPE, SyncManasHostSkinPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(BattleModeLockPacket.TYPE, BattleModeLockPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // The Fx packets in this run are registered client-bound only. The server sends them, and
        // each is decoded and handled on the client by its own handle method.
        registrar.playToClient(StormFxPacket.TYPE, StormFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Skill evolution recipes travel as their own client-bound payload among the effect
        // packets.
        registrar.playToClient(SyncSkillEvolutionRecipesPacket.TYPE, SyncSkillEvolutionRecipesPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ScorchFxPacket.TYPE, ScorchFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(CardinalCageFxPacket.TYPE, CardinalCageFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(LeaderZonePreviewPacket.TYPE, LeaderZonePreviewPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(com.github.ixrotro.trnightmare.network.play2client.NihilisticBanishFxPacket.TYPE, com.github.ixrotro.trnightmare.network.play2client.NihilisticBanishFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(NapalmBurstFxPacket.TYPE, NapalmBurstFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(NovaBreakFxPacket.TYPE, NovaBreakFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(AcnologiaFxPacket.TYPE, AcnologiaFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(WindBladeFxPacket.TYPE, WindBladeFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(EarthstarFxPacket.TYPE, EarthstarFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));

        // ── World map ──────────────────────────────────────────────────────────
        registrar.playToClient(WorldMapOpenPacket.TYPE, WorldMapOpenPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // World map group: open, chunk and waypoint data flow to the client, while a waypoint edit
        // and a teleport request travel back to the server.
        registrar.playToClient(WorldMapChunksPacket.TYPE, WorldMapChunksPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(WorldMapWaypointsPacket.TYPE, WorldMapWaypointsPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Server-bound: no checks are made in this lambda, so any limits on waypoint edits or
        // teleports lie in the payload's handle method.
        registrar.playToServer(WorldMapWaypointPacket.TYPE, WorldMapWaypointPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(WorldMapTeleportPacket.TYPE, WorldMapTeleportPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));

        registrar.playToClient(KillingArtsFxPacket.TYPE, KillingArtsFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ForbiddenFxPacket.TYPE, ForbiddenFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(NuclearFxPacket.TYPE, NuclearFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SolarFxPacket.TYPE, SolarFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(GodAwakeningFxPacket.TYPE, GodAwakeningFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SpellCosmeticSyncPacket.TYPE, SpellCosmeticSyncPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(FireSpiritFxPacket.TYPE, FireSpiritFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ExplosionMagicFxPacket.TYPE, ExplosionMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ChiseFormPacket.TYPE, ChiseFormPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(GrimoireFxPacket.TYPE, GrimoireFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(GreatTombFxPacket.TYPE, GreatTombFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DarknessMagicFxPacket.TYPE, DarknessMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(StellarMagicFxPacket.TYPE, StellarMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(CrystalMagicFxPacket.TYPE, CrystalMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(LuminMagicFxPacket.TYPE, LuminMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(GravityMagicFxPacket.TYPE, GravityMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(LavaMagicFxPacket.TYPE, LavaMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(BubbleMagicFxPacket.TYPE, BubbleMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ShadowMagicFxPacket.TYPE, ShadowMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ShadowDragonFxPacket.TYPE, ShadowDragonFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(WhiteDragonFxPacket.TYPE, WhiteDragonFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TimeMagicFxPacket.TYPE, TimeMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(JuliusMagicFxPacket.TYPE, JuliusMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TimeReserveSyncPacket.TYPE, TimeReserveSyncPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(WoodMagicFxPacket.TYPE, WoodMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // WoodTitanActionPacket is the one server-bound entry in this run of magic effect packets.
        // The client sends it, unlike its neighbours.
        registrar.playToServer(WoodTitanActionPacket.TYPE, WoodTitanActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SteelMagicFxPacket.TYPE, SteelMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DragonSlayerFxPacket.TYPE, DragonSlayerFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(FruitFxPacket.TYPE, FruitFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SandstormPacket.TYPE, SandstormPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ArcaneSlayerFxPacket.TYPE, ArcaneSlayerFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(HybridDragonFxPacket.TYPE, HybridDragonFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DualDragonFxPacket.TYPE, DualDragonFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(BloodRiteFxPacket.TYPE, BloodRiteFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DamageCapFxPacket.TYPE, DamageCapFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(BloodTechniqueFxPacket.TYPE, BloodTechniqueFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(MakerMagicFxPacket.TYPE, MakerMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(PoisonMagicFxPacket.TYPE, PoisonMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(RequipMagicFxPacket.TYPE, RequipMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // RequipWeaponsPacket carries data to the client alongside the requip effect packet,
        // registered as a separate type.
        registrar.playToClient(RequipWeaponsPacket.TYPE, RequipWeaponsPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(PaperMagicFxPacket.TYPE, PaperMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TakeOverFxPacket.TYPE, TakeOverFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TakeOverLookPayload.TYPE, TakeOverLookPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(FangBiteFxPacket.TYPE, FangBiteFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(PietyFxPacket.TYPE, PietyFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SpiritMagicFxPacket.TYPE, SpiritMagicFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(WindSpiritFxPacket.TYPE, WindSpiritFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // SpellcraftFxPayload is written fully qualified, like other payloads in the play2client
        // package that are not imported.
        registrar.playToClient(com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload.TYPE, com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DemonArtFxPacket.TYPE, DemonArtFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Racial progression pairs a client-bound sync payload with a server-bound action payload
        // on the next line.
        registrar.playToClient(com.github.ixrotro.trnightmare.network.play2client.RacialProgressionSyncPayload.TYPE, com.github.ixrotro.trnightmare.network.play2client.RacialProgressionSyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(com.github.ixrotro.trnightmare.network.play2server.RacialProgressionActionPayload.TYPE, com.github.ixrotro.trnightmare.network.play2server.RacialProgressionActionPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Spellcraft follows the same pairing: sync to the client, action to the server.
        registrar.playToClient(com.github.ixrotro.trnightmare.network.play2client.SpellcraftSyncPayload.TYPE, com.github.ixrotro.trnightmare.network.play2client.SpellcraftSyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(com.github.ixrotro.trnightmare.network.play2server.SpellcraftActionPayload.TYPE, com.github.ixrotro.trnightmare.network.play2server.SpellcraftActionPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SpellBeamFxPacket.TYPE, SpellBeamFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ArkFxPacket.TYPE, ArkFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(KingInYellowFxPacket.TYPE, KingInYellowFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(MerlinFxPacket.TYPE, MerlinFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // HolyRayPowerPacket is server-bound, set among client effect packets; the client sends it
        // to the server.
        registrar.playToServer(HolyRayPowerPacket.TYPE, HolyRayPowerPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(CamaelFxPacket.TYPE, CamaelFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(FortunaFxPacket.TYPE, FortunaFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TrillionDarkPacket.TYPE, TrillionDarkPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(RevengeCounterFlashPacket.TYPE, RevengeCounterFlashPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(EgoVoicePacket.TYPE, EgoVoicePacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DisintegrationFxPacket.TYPE, DisintegrationFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ShintoFxPacket.TYPE, ShintoFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(GilgameshFxPacket.TYPE, GilgameshFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(BelphegorFxPacket.TYPE, BelphegorFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SatanaelFxPacket.TYPE, SatanaelFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ArmageddonFxPacket.TYPE, ArmageddonFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(FuturePredictionPacket.TYPE, FuturePredictionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // PunitiveDominationGlowPacket is handled through a static handle(pkt, ctx) rather than an
        // instance method. It resolves from this package because it is not imported, as do
        // TrNightmarePayloads and ClientboundVampirismCompatUiPacket.
        registrar.playToClient(PunitiveDominationGlowPacket.TYPE, PunitiveDominationGlowPacket.STREAM_CODEC, (pkt, ctx) -> PunitiveDominationGlowPacket.handle(pkt, ctx));
        // Server-bound request group: the client asks for menus, grants, blessings or transfers,
        // and all work and checking for each happens in its own handle method.
        registrar.playToServer(ElementSkillsRequestPacket.TYPE, ElementSkillsRequestPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestGiftAddDivineProtectionPacket.TYPE, RequestGiftAddDivineProtectionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestAstraeaAddBlessingPacket.TYPE, RequestAstraeaAddBlessingPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestZehireteAddBlessingPacket.TYPE, RequestZehireteAddBlessingPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestLagunaGrantPacket.TYPE, RequestLagunaGrantPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestFoodChainTransferPacket.TYPE, RequestFoodChainTransferPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestSkillStorageMenuPacket.TYPE, RequestSkillStorageMenuPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestShubSkillMenuPacket.TYPE, RequestShubSkillMenuPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestNodensSkillMenuPacket.TYPE, RequestNodensSkillMenuPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestDesignerMenuPacket.TYPE, RequestDesignerMenuPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Host management menu actions arrive here, separate from the host action and input
        // packets registered earlier.
        registrar.playToServer(RequestHostManagementMenuActionPacket.TYPE, RequestHostManagementMenuActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Nation and blueprint group: book actions, blueprint upload and placement go to the
        // server, while the preview and control payloads and the nation border go to the client.
        registrar.playToServer(NationBookActionPayload.TYPE, NationBookActionPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(BlueprintUploadPayload.TYPE, BlueprintUploadPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(BlueprintPlacePayload.TYPE, BlueprintPlacePayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(BlueprintPreviewPayload.TYPE, BlueprintPreviewPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(BlueprintControlPayload.TYPE, BlueprintControlPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(NationBorderPacket.TYPE, NationBorderPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // The nation book and nation panel are opened by client-bound payloads. Their actions
        // return through NationBookActionPayload above and NationPanelActionPayload just below.
        registrar.playToClient(OpenNationBookPayload.TYPE, OpenNationBookPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(OpenNationPanelPayload.TYPE, OpenNationPanelPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(NationPanelActionPayload.TYPE, NationPanelActionPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Deal creation, ego boost and ultimate evolution menu requests are server-bound, each
        // handled by its own packet.
        registrar.playToServer(RequestDealCreationPacket.TYPE, RequestDealCreationPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestEgoBoostSkillPacket.TYPE, RequestEgoBoostSkillPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestUltimateEvolutionMenuPacket.TYPE, RequestUltimateEvolutionMenuPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Menu-opening payloads sent to the client, followed by identity, shape and
        // attack-prediction sync payloads.
        registrar.playToClient(OpenAmatsumaraMenuPayload.TYPE, OpenAmatsumaraMenuPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(OpenTrueHeroMenuPayload.TYPE, OpenTrueHeroMenuPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(OpenHeroBannerMenuPayload.TYPE, OpenHeroBannerMenuPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ImitatorIdentitySyncPayload.TYPE, ImitatorIdentitySyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(StageCrewShapeSyncPayload.TYPE, StageCrewShapeSyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(FutureAttackPredictionTargetPacket.TYPE, FutureAttackPredictionTargetPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Server-bound replies for engraving, spell codex assignment and Lucifer ability changes.
        registrar.playToServer(RequestAmatsumaraSkillEngravingPacket.TYPE, RequestAmatsumaraSkillEngravingPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequestSpellCodexAssignPacket.TYPE, RequestSpellCodexAssignPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(NightmareLuciferAbilityChangePacket.TYPE, NightmareLuciferAbilityChangePacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));

        // Lucifer copy request. The client supplies a target entity id and a skill.
        // handleLuciferCopySkill checks both against the server world and the sender's own skills
        // before anything is copied, and it runs inside a queued task on the server main thread.
        registrar.playToServer(TrNightmarePayloads.LuciferCopySkill.TYPE, TrNightmarePayloads.LuciferCopySkill.STREAM_CODEC, (payload, ctx) -> {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                handleLuciferCopySkill(payload, player);
            });
        });
        // Written across two lines but otherwise the same form, delegating to the payload's
        // handle(ctx).
        registrar.playToServer(ShapeshiftSizeAdjustPacket.TYPE, ShapeshiftSizeAdjustPacket.STREAM_CODEC,
                (payload, ctx) -> payload.handle(ctx));
        // Manufacturer fusion actions reach the server through the same delegate form.
        registrar.playToServer(ManufacturerFusionActionPacket.TYPE, ManufacturerFusionActionPacket.STREAM_CODEC,
                (payload, ctx) -> payload.handle(ctx));
        // Soul death visuals, Asriel form and music, spirit union, dragon flight and wing sync are
        // all client-bound.
        registrar.playToClient(SoulDeathVfxPayload.TYPE, SoulDeathVfxPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(AsrielFormSyncPayload.TYPE, AsrielFormSyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(AsrielMusicPayload.TYPE, AsrielMusicPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SpiritUnionSyncPayload.TYPE, SpiritUnionSyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DragonFlightPayload.TYPE, DragonFlightPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(WingSyncPayload.TYPE, WingSyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DemonHeartFxPacket.TYPE, DemonHeartFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // The cosmetic snapshot goes to the client, and the cosmetic action on the next line comes
        // back to the server, forming a round trip.
        registrar.playToClient(CosmeticSnapshotPacket.TYPE, CosmeticSnapshotPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(CosmeticActionPacket.TYPE, CosmeticActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Law control follows the same round trip. The snapshot is client-bound here, and the
        // action is server-bound two lines down after the ego form packet.
        registrar.playToClient(LawControlSnapshotPacket.TYPE, LawControlSnapshotPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(EgoFormPacket.TYPE, EgoFormPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(LawControlActionPacket.TYPE, LawControlActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Vanity and trace storage each have a client-bound snapshot and effect packet here. Their
        // server-bound actions are registered further down.
        registrar.playToClient(VanitySnapshotPacket.TYPE, VanitySnapshotPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(VanityFxPacket.TYPE, VanityFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TraceStorageSnapshotPacket.TYPE, TraceStorageSnapshotPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TraceFxPacket.TYPE, TraceFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(InvasionFxPacket.TYPE, InvasionFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(HerrittLordFxPacket.TYPE, HerrittLordFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(CreationFxPacket.TYPE, CreationFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(GraceFxPacket.TYPE, GraceFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ConcertoFxPacket.TYPE, ConcertoFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // TailorStylePacket is server-bound and sits among client effect packets. The separate
        // TailorPacket is registered later.
        registrar.playToServer(TailorStylePacket.TYPE, TailorStylePacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(LegendGunFxPacket.TYPE, LegendGunFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ConcertoSongPacket.TYPE, ConcertoSongPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(PersephoneFxPacket.TYPE, PersephoneFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TriskelionFxPacket.TYPE, TriskelionFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ForestGuardianFxPacket.TYPE, ForestGuardianFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Nemesis has an effect packet and a covenant snapshot sent to the client, with the
        // covenant action returning to the server on the line after.
        registrar.playToClient(NemesisFxPacket.TYPE, NemesisFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(NemesisCovenantSnapshotPacket.TYPE, NemesisCovenantSnapshotPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(NemesisCovenantActionPacket.TYPE, NemesisCovenantActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ReprisalFxPacket.TYPE, ReprisalFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DracoFxPacket.TYPE, DracoFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ElectromasterFxPacket.TYPE, ElectromasterFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(KarmaFxPacket.TYPE, KarmaFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(GasterBlasterFxPacket.TYPE, GasterBlasterFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ChromasFxPacket.TYPE, ChromasFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DelivererFxPacket.TYPE, DelivererFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(ZinthosFxPacket.TYPE, ZinthosFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(PeliosFxPacket.TYPE, PeliosFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(AcceleratorFxPacket.TYPE, AcceleratorFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(MeltdownerFxPacket.TYPE, MeltdownerFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(AlchemistFxPacket.TYPE, AlchemistFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // RadialSelectPacket carries a radial selection from the client to the server.
        registrar.playToServer(RadialSelectPacket.TYPE, RadialSelectPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // FlameAlchemyFxPacket comes from the ability package rather than the network package, yet
        // it is registered the same way as the other client effect packets.
        registrar.playToClient(FlameAlchemyFxPacket.TYPE, FlameAlchemyFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Server-bound actions for the vanity and trace storage snapshots registered earlier.
        registrar.playToServer(VanityActionPacket.TYPE, VanityActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(TraceStorageActionPacket.TYPE, TraceStorageActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // The Key of Demons snapshot is client-bound. Its matching action packet is registered
        // later as server-bound.
        registrar.playToClient(KeyOfDemonsSnapshotPacket.TYPE, KeyOfDemonsSnapshotPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(PetalFormPacket.TYPE, PetalFormPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DivineLightningFxPacket.TYPE, DivineLightningFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SermonStatePacket.TYPE, SermonStatePacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Open-and-select pairs start here. A client-bound Open packet is followed by a
        // server-bound Select packet for the huntress dust and the golem wheel, and later for the
        // labyrinth sigil, the snatch organ and the rival pick.
        registrar.playToClient(HuntressDustOpenPacket.TYPE, HuntressDustOpenPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(HuntressDustSelectPacket.TYPE, HuntressDustSelectPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(GolemWheelOpenPacket.TYPE, GolemWheelOpenPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(GolemWheelSelectPacket.TYPE, GolemWheelSelectPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // The puppet camera goes to the client, and puppet input comes back to the server.
        registrar.playToClient(PuppetCameraPacket.TYPE, PuppetCameraPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(PuppetInputPacket.TYPE, PuppetInputPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(MarionetteFxPacket.TYPE, MarionetteFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(LabyrinthSigilOpenPacket.TYPE, LabyrinthSigilOpenPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(LabyrinthSigilSelectPacket.TYPE, LabyrinthSigilSelectPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // LabyrinthFlightPacket is client-bound and lies between the sigil select and the Key of
        // Demons action.
        registrar.playToClient(LabyrinthFlightPacket.TYPE, LabyrinthFlightPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(KeyOfDemonsActionPacket.TYPE, KeyOfDemonsActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Cosmetic definitions and race cosmetic state are client-bound. The race cosmetic action
        // returns through RaceCosmeticActionPacket a few lines below.
        registrar.playToClient(CosmeticDefsPayload.TYPE, CosmeticDefsPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(RaceCosmeticSyncPayload.TYPE, RaceCosmeticSyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // BodySyncPayload and DragonScaleSyncPayload are written fully qualified because they are
        // not imported.
        registrar.playToClient(com.github.ixrotro.trnightmare.network.play2client.BodySyncPayload.TYPE, com.github.ixrotro.trnightmare.network.play2client.BodySyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(com.github.ixrotro.trnightmare.network.play2client.DragonScaleSyncPayload.TYPE, com.github.ixrotro.trnightmare.network.play2client.DragonScaleSyncPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Server-bound cosmetic, tailoring, armory rename and dragon emote requests. Any checks
        // are made in each packet's handle.
        registrar.playToServer(RaceCosmeticActionPacket.TYPE, RaceCosmeticActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(TailorPacket.TYPE, TailorPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(RequipArmoryRenamePacket.TYPE, RequipArmoryRenamePacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(DragonEmotePayload.TYPE, DragonEmotePayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Codex opening and dragon pose are sent to the client.
        registrar.playToClient(OpenCodexPayload.TYPE, OpenCodexPayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(DragonPosePayload.TYPE, DragonPosePayload.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // The title editor and subordinate talk each pair a server-bound action with a
        // client-bound snapshot.
        registrar.playToServer(TitleEditorActionPacket.TYPE, TitleEditorActionPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(TitleEditorSnapshotPacket.TYPE, TitleEditorSnapshotPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(SubordinateTalkPacket.TYPE, SubordinateTalkPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(SubordinateTalkSnapshotPacket.TYPE, SubordinateTalkSnapshotPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(LifeEmoteFxPacket.TYPE, LifeEmoteFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // Clip playback is split into separate play and stop types, so the server can end a clip
        // without resending its data.
        registrar.playToClient(PlayClipPacket.TYPE, PlayClipPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(StopClipPacket.TYPE, StopClipPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(BattlewillArtFxPacket.TYPE, BattlewillArtFxPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // SkyWalkJumpPacket is a server-bound input from the client.
        registrar.playToServer(SkyWalkJumpPacket.TYPE, SkyWalkJumpPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        // The last open-and-select pairs: snatch organ and rival pick, each with the open going to
        // the client and the choice going to the server.
        registrar.playToClient(SnatchOrganOpenPacket.TYPE, SnatchOrganOpenPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(SnatchOrganSelectPacket.TYPE, SnatchOrganSelectPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToClient(VidarRivalsOpenPacket.TYPE, VidarRivalsOpenPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
        registrar.playToServer(VidarRivalPickPacket.TYPE, VidarRivalPickPacket.STREAM_CODEC, (pkt, ctx) -> pkt.handle(ctx));
    }

    /**
     * Used from client-side code to send to the connected server. The payload must be registered
     * playToServer above for the server to accept it.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /**
     * Sends to one player. Any target that is not a ServerPlayer, such as a mob or a client-side
     * player object, is skipped without error, so callers may pass any LivingEntity.
     */
    public static void sendTo(CustomPacketPayload packet, net.minecraft.world.entity.LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    /**
     * Sends to every player tracking the entity and also to the entity itself when it is a
     * ServerPlayer. A non-player entity's packet reaches only its trackers.
     */
    public static void sendToAllTrackingAndSelf(CustomPacketPayload packet, net.minecraft.world.entity.LivingEntity tracked) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(tracked, packet);
    }

    /**
     * Sends the capability only to the player who owns it. The packet constructor is given the
     * capability, the player's registry access and the player's entity id.
     */
    public static void syncCapability(ServerPlayer player,
                                      INightmarePlayerCapability cap) {
        PacketDistributor.sendToPlayer(player,
                new SyncPlayerCapabilityPacket(cap, player.registryAccess(), player.getId()));
    }

    /**
     * Handles a client request to copy a skill from another entity into the sender's Lucifer
     * skill. It runs through a chain of guards, each of which ends silently with no reply to the
     * client. Then it picks a copy chance and hands off to LuciferSkill.
     */
    private static void handleLuciferCopySkill(TrNightmarePayloads.LuciferCopySkill msg, ServerPlayer player) {
        // The target is looked up in the sender's own level, so an id for an entity in another
        // dimension or one that is gone yields nothing.
        net.minecraft.world.entity.Entity e = player.level().getEntity(msg.targetId());
        // A missing or non-living entity ends the request.
        if (!(e instanceof LivingEntity target)) return;

        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        // The target must actually hold the skill named in the payload. A skill the target lacks
        // gives an empty Optional and ends the request.
        java.util.Optional<ManasSkillInstance> targetInstOpt = targetSkills.getSkill(msg.skill());
        if (targetInstOpt.isEmpty()) return;

        ManasSkillInstance targetInst = targetInstOpt.get();
        ManasSkill copiedSkill = targetInst.getSkill();
        // The target's active mode is read through the compat helper and then bounded by the next
        // two lines.
        int copiedMode = SkillInstanceCompat.getActiveMode(target, targetInst);
        // getModes can report zero. Math.max raises the bound to at least 1, so mode 0 always
        // passes the range check.
        int maxMode = Math.max(1, targetInst.getModes());
        // An out-of-range mode falls back to 0. For example, a skill reporting 3 modes with active
        // mode 5 gives maxMode 3, so 5 fails and mode 0 is copied. A skill reporting 0 modes gives
        // maxMode 1, and any mode other than 0 becomes 0.
        if (copiedMode < 0 || copiedMode >= maxMode) copiedMode = 0;

        SkillStorage playerSkills = SkillAPI.getSkillsFrom(player);
        // The sender must hold the Lucifer ultimate skill, looked up from the mod's registry.
        // Without it the request ends.
        java.util.Optional<ManasSkillInstance> luciferOpt = playerSkills.getSkill(com.github.ixrotro.trnightmare.registry.UltimateSkills.LUCIFER.get());
        if (luciferOpt.isEmpty()) return;

        ManasSkillInstance lucifer = luciferOpt.get();
        // The held instance's skill must be a LuciferSkill so its copy methods can be called. Any
        // other skill object under that entry ends the request.
        if (!(lucifer.getSkill() instanceof com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferSkill sk)) return;
        // isInSlot must report true for slot 0 on this instance; otherwise nothing is copied.
        if (!sk.isInSlot(player, lucifer, 0)) return;

        // copyOnDamage is called with a generic damage source from the sender, and its return
        // value is used as the base chance for this target skill. A result of 0.0 or less refuses
        // the copy.
        double baseChance = sk.copyOnDamage(player, lucifer, targetInst, player.damageSources().generic());
        if (baseChance <= 0.0) return;

        // Whether the target is the sender's subordinate decides between the base chance and a
        // fixed value.
        boolean isSubordinate = SubordinateHelper.isSubordinate(player, target);
        // For example, with a base chance of 25.0 a subordinate target is copied with 100.0, and
        // any other target keeps 25.0. A base of 0.0 never reaches this line because of the
        // earlier return.
        double chance = isSubordinate ? 100.0 : baseChance;

        // Passes the sender's Lucifer instance, the target's skill object, the clamped mode and
        // the chosen chance. The storage sync on the next line runs after this call whatever it
        // did, since its result is not read.
        sk.copySkillIgnoringStandaloneOwnership(lucifer, player, copiedSkill, copiedMode, chance);
        ((StorageHolder) player).manasCore$sync(player);
    }

    /**
     * Handles a request to create an altered skill through the sender's Raphael knowledge
     * instance. Each guard that fails before the requirement check returns silently. A failed
     * requirement check and the final attempt both send the player a message.
     */
    private static void handleAlterationCreateSkill(RequestAlterationCreateSkillPacket msg, ServerPlayer player) {
        // The id from the client is resolved through the compat registry. An unknown id gives null
        // and ends the request.
        io.github.manasmods.manascore.skill.api.ManasSkill altered = com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat.get(msg.skillId());
        if (altered == null) return;
        SkillStorage storage = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player);
        // The sender must hold the Raphael knowledge ultimate, looked up from the mod's registry.
        // The altered skill is created through that instance.
        java.util.Optional<io.github.manasmods.manascore.skill.api.ManasSkillInstance> opt = storage.getSkill(com.github.ixrotro.trnightmare.registry.UltimateSkills.RAPHAEL_KNOWLEDGE.get());
        if (opt.isEmpty()) return;
        io.github.manasmods.manascore.skill.api.ManasSkillInstance inst = opt.get();
        io.github.manasmods.manascore.skill.api.ManasSkill skill = inst.getSkill();
        // A skill object of any type other than RaphaelSkill under that entry ends the request
        // silently.
        if (!(skill instanceof com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill)) return;
        // This is the first rejection that tells the player why. The earlier early returns send
        // nothing.
        if (!com.github.ixrotro.trnightmare.ability.skill.extra.AlterationSkill.canAlterSkill(player, inst, altered)) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("You do not meet the requirements to create this skill."));
            return;
        }
        // tryCreateAlteredSkill performs the creation and reports whether it worked. The storage
        // sync below runs only when it returns true.
        boolean success = com.github.ixrotro.trnightmare.ability.skill.extra.AlterationSkill.tryCreateAlteredSkill(player, inst, altered);
        if (success) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Successfully created skill: " + msg.skillId()));
            ((io.github.manasmods.manascore.storage.api.StorageHolder) player).manasCore$sync(player);
        } else {
            // On failure the player gets a message, but no sync is triggered.
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Failed to create skill: " + msg.skillId()));
        }
    }

    /**
     * Server-bound payload nested in this class that carries a single skill id. It is registered
     * in registerPayloads with a handler that calls handleAlterationCreateSkill.
     */
    public record RequestAlterationCreateSkillPacket(net.minecraft.resources.ResourceLocation skillId) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        /**
         * The type id is trnightmare:alteration_create_skill. Both sides look the payload up by
         * this id, so renaming it breaks communication with peers that use the old id.
         */
        public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<RequestAlterationCreateSkillPacket> TYPE = new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "alteration_create_skill"));
        /**
         * A composite codec with one field. The id is written with ResourceLocation's codec and
         * read back into the record constructor, so the wire form is just the id.
         */
        public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, RequestAlterationCreateSkillPacket> STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
                net.minecraft.resources.ResourceLocation.STREAM_CODEC,
                RequestAlterationCreateSkillPacket::skillId,
                RequestAlterationCreateSkillPacket::new
        );
        /**
         * type() returns the shared TYPE, which NeoForge uses to match this payload with the codec
         * and handler registered above.
         */
        @Override
        public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() { return TYPE; }
    }
}
