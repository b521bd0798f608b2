/*
 * Runs the mod's one-time common setup by handing two work blocks to the lifecycle event's
 * deferred queue. The first block gives dyeable regalia a water-cauldron washing interaction and
 * registers the skill, mechanic, compat and race configs with the config registry. It then runs
 * race and battlewill injection, game-rule registration and three skill compat bridges, and only
 * after those queues the evolution-condition build. The second block wires up the skill, race and
 * gear event hooks. The class holds no state, and all of its work lives in onCommonSetup.
 */
package com.github.ixrotro.trnightmare.setup;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.skill.extra.RebirthHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.PatienceHelper;
import com.github.ixrotro.trnightmare.compat.nightmareutils.FireSlimeSkillCompat;
import com.github.ixrotro.trnightmare.compat.nightmareutils.PackWolfSkillCompat;
import com.github.ixrotro.trnightmare.compat.nightmareutils.RaphaelBodySkillCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraReincarnationConfigInjector;
import com.github.ixrotro.trnightmare.config.BattlewillManualConfigHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareCommonSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareResistanceSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.config.compat.TensuraCompatConfig;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareSoulConfig;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.AxolotlConfig;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.config.races.canonraces.GodManRaceConfig;
import com.github.ixrotro.trnightmare.config.races.canonraces.MysticFoxConfig;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.FairyClanConfig;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.config.races.noncanonraces.ChimeraConfig;
import com.github.ixrotro.trnightmare.config.races.noncanonraces.VScholarConfig;
import com.github.ixrotro.trnightmare.event.AkashicRecordsHandler;
import com.github.ixrotro.trnightmare.event.AlternativeCooldownHandler;
import com.github.ixrotro.trnightmare.event.CNPCLockSkillEvents;
import com.github.ixrotro.trnightmare.event.CadenceWhiteLockSkillHook;
import com.github.ixrotro.trnightmare.event.CastleGuardSkillHook;
import com.github.ixrotro.trnightmare.event.DirectiveImprintCooldownHandler;
import com.github.ixrotro.trnightmare.event.FraudrinSelflessnessHandler;
import com.github.ixrotro.trnightmare.event.GenesisGearEventHandler;
import com.github.ixrotro.trnightmare.event.KingInYellowHandler;
import com.github.ixrotro.trnightmare.event.NightmareRaceResetHooks;
import com.github.ixrotro.trnightmare.event.SarielSuperiorLifeHandler;
import com.github.ixrotro.trnightmare.event.SoulProtectHandler;
import com.github.ixrotro.trnightmare.event.UltimateAuthorityHandler;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorHandler;
import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionBodyHelper;
import com.github.ixrotro.trnightmare.gear.Tailoring;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.util.KingsAuthorityHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;

import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.stats.Stats;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class NightmareCommonSetup {
    /**
     * A static holder only; the private constructor blocks instances.
     */
    private NightmareCommonSetup() {}

    /**
     * Does nothing itself except enqueue work: enqueueWork defers each block to run serially on
     * the main thread instead of in the parallel mod-setup phase. That matters because the block
     * writes to the shared vanilla cauldron interaction map and to global registries.
     */
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // Dyeable regalia armor can be washed in a water cauldron: using it there
            // clears all of its tailoring, lowers the water level by one and awards
            // the clean-armor stat.
            NightmareTools.REGALIA.forEach(regalia -> {
                // Non-dyeable pieces get no water-cauldron entry, so the cauldron keeps its
                // default behaviour for them.
                if (regalia.get().regalia().dyeable()) {
                    // The map is keyed by the regalia item itself, so this put replaces any
                    // water-cauldron entry that item already had. The lambda receives the cauldron
                    // state, level, position, player, hand and held stack.
                    CauldronInteraction.WATER.map().put(regalia.get(), (state, lvl, pos, player, hand, stack) -> {
                        // An untailored piece has nothing to wash, so the cauldron falls back to
                        // its default handling and no water is used.
                        if (!Tailoring.hasAny(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
                        // Only the server mutates anything. The client skips the clear, the water
                        // drain and the stat, but still reports success below, so the change is
                        // not applied twice.
                        if (!lvl.isClientSide()) {
                            Tailoring.clear(stack);
                            LayeredCauldronBlock.lowerFillLevel(state, lvl, pos);
                            player.awardStat(Stats.CLEAN_ARMOR);
                        }
                        // Gives SUCCESS on the client, which plays the hand swing, and CONSUME on
                        // the server.
                        return ItemInteractionResult.sidedSuccess(lvl.isClientSide());
                    });
                }
            });
            // Config objects are created and registered inside the queued work rather than at
            // class load. The unique-skill config is the only one here that is handed a fresh
            // ModConfigSpec.Builder.
            ConfigRegistry.registerConfig(new NightmareUniqueSkillConfig(new ModConfigSpec.Builder()));
            ConfigRegistry.registerConfig(new NightmareResistanceSkillConfig());
            ConfigRegistry.registerConfig(new NightmareIntrinsicSkillConfig());
            ConfigRegistry.registerConfig(new NightmareExtraSkillConfig());
            ConfigRegistry.registerConfig(new NightmareCommonSkillConfig());
            ConfigRegistry.registerConfig(new NightmareUltSkillConfig());
            ConfigRegistry.registerConfig(new NightmareSoulConfig());
            ConfigRegistry.registerConfig(new TensuraCompatConfig());
            ConfigRegistry.registerConfig(new DemonClanConfig());
            ConfigRegistry.registerConfig(new ChimeraConfig());
            ConfigRegistry.registerConfig(new AxolotlConfig());
            ConfigRegistry.registerConfig(new SalamanderConfig());
            ConfigRegistry.registerConfig(new DragonConfig());
            ConfigRegistry.registerConfig(new GodManRaceConfig());
            ConfigRegistry.registerConfig(new MysticFoxConfig());
            ConfigRegistry.registerConfig(new FairyClanConfig());
            ConfigRegistry.registerConfig(new GiantClanConfig());
            ConfigRegistry.registerConfig(new GoddessClanConfig());
            ConfigRegistry.registerConfig(new VScholarConfig());
            // Register Nightmare races at runtime
            TensuraReincarnationConfigInjector.inject();
            // Battlewill injection, game-rule registration and the three compat bridges all run
            // after every config above has been registered in this same block.
            BattlewillManualConfigHelper.injectNightmareBattlewills();
            TRNightmareGamerules.registryGameRules();
            RaphaelBodySkillCompat.register();
            PackWolfSkillCompat.register();
            FireSlimeSkillCompat.register();
            TRNightmare.LOGGER.info("TR: Nightmare common setup (gamerules + Raphael NM Utils bridge).");
            // Queued from inside the running block rather than called directly, so the
            // evolution-condition build is submitted only once the configs, injected races and
            // compat bridges above have been set up.
            event.enqueueWork(EvolutionConditions::build);
        });
        // Hook registrations go in their own queued block, which is submitted after the first.
        // Each call here runs once per setup event.
        event.enqueueWork(() -> {
            CNPCLockSkillEvents.register();
            MindProjectionBodyHelper.register();
            CadenceWhiteLockSkillHook.register();
            CastleGuardSkillHook.register();
            PatienceHelper.register();
            FraudrinSelflessnessHandler.register();
            KingInYellowHandler.register();
            KingsAuthorityHelper.registerNamingHook();
            AlternativeCooldownHandler.register();
            DirectiveImprintCooldownHandler.register();
            AkashicRecordsHandler.register();
            SarielSuperiorLifeHandler.register();
            SoulProtectHandler.register();
            RebirthHelper.register();
            UltimateAuthorityHandler.register();
            ImitatorHandler.register();
            // Gear events are started through bootstrap rather than register, and the naming hook
            // comes from the helper class instead of a dedicated handler.
            GenesisGearEventHandler.bootstrap();
            NightmareRaceResetHooks.register();
            TRNightmare.LOGGER.info("TR: Nightmare Manas bindings registered (payloads via RegisterPayloadHandlersEvent).");
        });
    }
}
