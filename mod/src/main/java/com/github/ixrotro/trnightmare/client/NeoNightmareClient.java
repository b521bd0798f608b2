/*
 * Client entry point that wires this mod's client features into two buses. The first is the mod
 * event bus passed to init, which gets registration listeners such as render types, key mappings
 * and item colors. The second is NeoForge.EVENT_BUS, which gets client-tick and in-game handlers.
 * init first binds the mod's entity types to renderers, then registers each feature. Keybind
 * features are registered as a pair: a key-mapping listener on the mod bus plus a client-tick
 * listener on the game bus. Some sky and black-hole features take both buses and split their own
 * listeners between them.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.client.event.CarcosaSkyClient;
import com.github.ixrotro.trnightmare.client.event.ImaginarySpaceSkyClient;
import com.github.ixrotro.trnightmare.client.event.NihilisticVisionClient;
import com.github.ixrotro.trnightmare.client.event.PrideManasAssessClient;
import com.github.ixrotro.trnightmare.client.event.RevengeCounterClient;
import com.github.ixrotro.trnightmare.client.event.SoulGluttonyShaders;
import com.github.ixrotro.trnightmare.client.event.TimestopClientHandler;
import com.github.ixrotro.trnightmare.client.event.UltimateEvolutionAnimationClient;
import com.github.ixrotro.trnightmare.client.event.UnlimitedVoidClient;
import com.github.ixrotro.trnightmare.client.render.BasquiasRenderer;
import com.github.ixrotro.trnightmare.client.render.ChastiefolRenderer;
import com.github.ixrotro.trnightmare.client.render.CleaveSlashRenderer;
import com.github.ixrotro.trnightmare.client.render.DarrenheartRenderer;
import com.github.ixrotro.trnightmare.client.render.DeathStreakRenderer;
import com.github.ixrotro.trnightmare.client.render.DragoNovaBeamRenderer;
import com.github.ixrotro.trnightmare.client.render.DragonBreakBeamRenderer;
import com.github.ixrotro.trnightmare.client.render.DragonHakiRenderer;
import com.github.ixrotro.trnightmare.client.render.GravityCollapseRenderer;
import com.github.ixrotro.trnightmare.client.render.HellHoundRenderer;
import com.github.ixrotro.trnightmare.client.render.LimitEndRenderer;
import com.github.ixrotro.trnightmare.client.render.TuskNailRenderer;
import com.github.ixrotro.trnightmare.client.render.TuskStandRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.ForbiddenRenderer;
import com.github.ixrotro.trnightmare.client.render.entity.NightmareFlyingWeaponProjectileRenderer;
import com.github.ixrotro.trnightmare.client.renderer.DrillBreakRenderer;
import com.github.ixrotro.trnightmare.client.shader.BattleModeLockRenderTypes;
import com.github.ixrotro.trnightmare.client.shader.StatueRenderTypes;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import dev.architectury.registry.client.level.entity.EntityRendererRegistry;

import io.github.manasmods.tensura.client.entity.beam.BeamProjectileRenderer;
import io.github.manasmods.tensura.client.entity.projectile.magic.AuraBulletRenderer;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

public class NeoNightmareClient {
    /**
     * eventBus is expected to be the mod bus, since only registration-time listeners are added to
     * it. Tick and gameplay handlers are sent to NeoForge.EVENT_BUS explicitly.
     */
    public static void init(IEventBus eventBus) {
        // Renderers are bound through Architectury's EntityRendererRegistry rather than a listener
        // on either bus, so they are set up by this direct call.
        entityRenders();

        // BattleModeLockRenderTypes and StatueRenderTypes, like SoulGluttonyShaders and the
        // mod-bus part of UnlimitedVoidClient, take only the mod bus.
        BattleModeLockRenderTypes.register(eventBus);
        UnlimitedVoidClient.registerModBus(eventBus);
        // These two sky handlers, like VoidBlackHoleClient below, receive both buses and divide
        // their own listeners between them.
        ImaginarySpaceSkyClient.register(eventBus, NeoForge.EVENT_BUS);
        CarcosaSkyClient.register(eventBus, NeoForge.EVENT_BUS);
        SoulGluttonyShaders.registerModBus(eventBus);
        // Referenced by its full name instead of an import; it also takes both buses.
        com.github.ixrotro.trnightmare.client.blackhole.VoidBlackHoleClient.init(eventBus, NeoForge.EVENT_BUS);
        StatueRenderTypes.register(eventBus);
        // Each keybind class is registered as a pair: registerKeyMappings on the mod bus and
        // onClientTick on the game bus. Keep both halves together when adding or removing one.
        eventBus.addListener(UltimateEvolutionKeybinds::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(UltimateEvolutionKeybinds::onClientTick);
        eventBus.addListener(CosmeticKeybinds::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(CosmeticKeybinds::onClientTick);
        // The client-tick half of this pair is registered just below the item-color listener
        // rather than next to it.
        eventBus.addListener(RacialProgressionKeybinds::registerKeyMappings);
        // Dragon slayer item colors
        eventBus.addListener(DragonSlayerItemColors::onItemColors);
        NeoForge.EVENT_BUS.addListener(RacialProgressionKeybinds::onClientTick);
        eventBus.addListener(SubordinateTalkKeybinds::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(SubordinateTalkKeybinds::onClientTick);

        // Client-side game event handlers
        NihilisticVisionClient.register(NeoForge.EVENT_BUS);
        // These handlers register only on the game bus and have no registration-time part.
        PrideManasAssessClient.register(NeoForge.EVENT_BUS);
        // Timestop client handling (see TimestopClientHandler)
        TimestopClientHandler.register(NeoForge.EVENT_BUS);
        // Ultimate Evolution animation (see UltimateEvolutionAnimationClient)
        UltimateEvolutionAnimationClient.register(NeoForge.EVENT_BUS);
        RevengeCounterClient.register(NeoForge.EVENT_BUS);
        // Lower the GUI scale for this mod's screens that would otherwise overflow the
        // window (see GuiScaleFit).
        GuiScaleFit.register(NeoForge.EVENT_BUS);
    }

    /**
     * Binds each listed NightmareEntityTypes entry to a renderer factory that takes the renderer
     * context. Three kinds are used: Tensura's shared renderers (BeamProjectileRenderer for three
     * cannon and strike types, AuraBulletRenderer), this mod's own renderer classes, and
     * NoopRenderer for entities that exist without any visual. A type left out of this method gets
     * no renderer bound here.
     */
    public static void entityRenders(){
        // Register Holy Cannon renderer
        EntityRendererRegistry.register(NightmareEntityTypes.HOLY_CANNON,
                BeamProjectileRenderer::new);
        // Register Darkness Cannon renderer
        EntityRendererRegistry.register(NightmareEntityTypes.DARKNESS_CANNON,
                BeamProjectileRenderer::new);
        // Register Melt Strike renderer
        EntityRendererRegistry.register(NightmareEntityTypes.MELT_STRIKE,
                BeamProjectileRenderer::new);
        // Register Dragon Break Beam renderer
        EntityRendererRegistry.register(NightmareEntityTypes.DRAGON_BREAK_BEAM,
                (context) -> new DragonBreakBeamRenderer(context));
        // Register Drago Nova Beam renderer
        EntityRendererRegistry.register(NightmareEntityTypes.DRAGO_NOVA_BEAM,
                (context) -> new DragoNovaBeamRenderer(context));
        // Register Drill Break renderer
        EntityRendererRegistry.register(NightmareEntityTypes.DRILL_BREAK,
                (context) -> new DrillBreakRenderer(context));
        // Register Cleave Slash renderer
        EntityRendererRegistry.register(NightmareEntityTypes.CLEAVE_SLASH,
                (context) -> new CleaveSlashRenderer(context));
        // Register Death Streak renderer
        EntityRendererRegistry.register(NightmareEntityTypes.DEATH_STREAK,
                (context) -> new DeathStreakRenderer(context));
        // Register Gravity Collapse renderer
        EntityRendererRegistry.register(NightmareEntityTypes.GRAVITY_COLLAPSE,
                (context) -> new GravityCollapseRenderer(context));
        // Register Hell Hound renderer
        EntityRendererRegistry.register(NightmareEntityTypes.HELL_HOUND,
                (context) -> new HellHoundRenderer(context));
        // Register Chastiefol renderer
        EntityRendererRegistry.register(NightmareEntityTypes.CHASTIEFOL,
                (context) -> new ChastiefolRenderer(context));
        // Register Tusk Stand renderer
        EntityRendererRegistry.register(NightmareEntityTypes.TUSK_STAND,
                (context) -> new TuskStandRenderer(context));
        // Register Tusk Nail renderer
        EntityRendererRegistry.register(NightmareEntityTypes.TUSK_NAIL,
                (context) -> new TuskNailRenderer(context));
        // Register Darrenheart renderer
        EntityRendererRegistry.register(NightmareEntityTypes.DARRENHEART,
                (context) -> new DarrenheartRenderer(context));
        // Register Basquias renderer
        EntityRendererRegistry.register(NightmareEntityTypes.BASQUIAS,
                (context) -> new BasquiasRenderer(context));
        // Register Limit End renderer
        EntityRendererRegistry.register(NightmareEntityTypes.LIMIT_END,
                (context) -> new LimitEndRenderer(context));
        // Register Dragon Haki Field renderer
        EntityRendererRegistry.register(NightmareEntityTypes.DRAGON_HAKI_FIELD,
                (context) -> new DragonHakiRenderer(context));
        // Register Judge Pillar renderer (draws nothing)
        EntityRendererRegistry.register(NightmareEntityTypes.JUDGE_PILLAR,
                NoopRenderer::new);
        // Nuclear flame entities draw nothing
        EntityRendererRegistry.register(NightmareEntityTypes.NUCLEAR_FLAME,
                NoopRenderer::new);
        EntityRendererRegistry.register(NightmareEntityTypes.NUCLEAR_FLAME_EFFECT,
                NoopRenderer::new);
        // Nightmare Flying Weapon projectile
        EntityRendererRegistry.register(NightmareEntityTypes.NIGHTMARE_FLYING_WEAPON_PROJECTILE,
                (context) -> new NightmareFlyingWeaponProjectileRenderer(context));
        // Zombie breath draws nothing
        EntityRendererRegistry.register(NightmareEntityTypes.ZOMBIE_BREATH,
                NoopRenderer::new);
        // Forbidden Blast projectile
        EntityRendererRegistry.register(NightmareEntityTypes.FORBIDDEN_BLAST,
                ForbiddenRenderer::new);
        // Bouncing aura bullets use Tensura's AuraBulletRenderer
        EntityRendererRegistry.register(NightmareEntityTypes.BOUNCING_AURA_BULLET,
                AuraBulletRenderer::new);
    }
}
