/*
 * Hands the mod event bus to each content holder in a fixed sequence: skills, tools, races,
 * effects, menus, entities, items, blocks, sounds, recipes, world codecs and structures, then one
 * spell holder per magic school. The single method keeps no state of its own, so all of its effect
 * lies in the called init and register methods. Every call passes the bus except
 * NeoNightmareAttributes.init and EgoData.init, which take no argument.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.compat.vampirism.TRMinionTasks;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.registry.magic.*;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonRegistry;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthStructures;
import com.github.ixrotro.trnightmare.world.structure.castle.CastleStructures;
import com.github.ixrotro.trnightmare.world.structure.nest.DragonNestStructures;

import net.neoforged.bus.api.IEventBus;

/**
 * Has no fields; its only member is the static register method.
 */
public class NightmareRegistry {
    /**
     * The skill registers shown attach to the bus here and create their entries only when the bus
     * fires its registration events, so this must run during mod construction.
     */
    public static void register(IEventBus mod){
        {
            // The calls run one after another on the calling thread, and reading another holder's
            // static field loads that holder on demand, so a holder's place in this list is not
            // what makes its fields readable.
            UniqueSkills.init(mod);
            UltimateSkills.init(mod);
            NightmareTools.register(mod);
            // Runs before NeoNightmareRaces.init, whose field initializers read race ids from
            // NightmareRaces; because reading a static field loads its class anyway, this position
            // is not what makes those ids available.
            NightmareRaces.init(mod);
            IntrinsicSkills.register(mod);
            NightmareMobEffects.register(mod);
            NightmareMenuTypes.register(mod);
            NightmareEntityTypes.register(mod);
            ExtraSkills.init(mod);
            NightmareMobDrops.register(mod);
            NightmareEngravements.init(mod);
            NightmareTabs.register(mod);
            // NeoNightmareRaces.init registers nothing itself; the call forces the class to load
            // so its static fields queue the races.
            NeoNightmareRaces.init(mod);
            TRMinionTasks.register(mod);
            NightmareParticles.init(mod);
            NightmareAspectualMagics.init(mod);
            // One of the two calls here that receive no bus, so nothing it sets up can attach to
            // the mod bus through this method's argument.
            NeoNightmareAttributes.init();
            NightmareAttachments.register(mod);
            NightmareBlocks.register(mod);
            NightmareSounds.register(mod);
            NoblePhantasmItems.register(mod);
            PersonalityRegistry.register(mod);
            EgoData.init();
            TrnRecipes.register(mod);
            NightmareWorldCodecs.register(mod);
            NationBlocks.register(mod);
            NationSiegeRegistry.register(mod);
            NeoNightmareArmor.register(mod);
            GolemancyRegistry.register(mod);
            ArcaneSlayerRegistry.register(mod);
            CommonSkills.init(mod);
            BattlewillArts.init(mod);
            DungeonRegistry.register(mod);
            LabyrinthStructures.register(mod);
            CastleStructures.register(mod);
            DragonNestStructures.register(mod);
            // One spell register per magic school.
            ArkMagics.init(mod); BloodMagics.init(mod); BubbleMagics.init(mod); CrystalMagics.init(mod);
            // Each school is listed by hand, so a new school's spells exist only after its own
            // init call is added to this list.
            CustomSpellMagics.init(mod); DarkMagics.init(mod); DemonMagics.init(mod); DualDragonMagics.init(mod);
            EarthMagics.init(mod); EarthstarMagics.init(mod); FireDragonMagics.init(mod); FireMagics.init(mod);
            FrostMagics.init(mod); GravityMagics.init(mod); GreatTombMagics.init(mod); GrimoireMagics.init(mod);
            HeadwindMagics.init(mod); HolyMagics.init(mod); LavaMagics.init(mod); LightDarkSpiritMagics.init(mod);
            LightningDragonMagics.init(mod); LuminMagics.init(mod); MakerMagics.init(mod); MentalMagics.init(mod);
            MerlinMagics.init(mod); MiscMagics.init(mod); NecromancyMagics.init(mod); NuclearMagics.init(mod);
            PaperMagics.init(mod); PoisonMagics.init(mod); RequipMagics.init(mod); ScorchMagics.init(mod);
            ShadowDragonMagics.init(mod); ShadowMagics.init(mod); SkyDragonMagics.init(mod); StarMagics.init(mod);
            StellarMagics.init(mod); StormMagics.init(mod); SummoningMagics.init(mod); TakeOverMagics.init(mod);
            TimeMagics.init(mod); VoidMagics.init(mod); WaterMagics.init(mod); WhiteDragonMagics.init(mod);
            WindMagics.init(mod);
        }
    }
}
