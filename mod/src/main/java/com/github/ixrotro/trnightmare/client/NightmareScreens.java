/*
 * Binds the mod's menu types to client screen constructors when NeoForge fires
 * RegisterMenuScreensEvent on the mod event bus. Each menu type is looked up with get() when the
 * event fires, not when the class loads, and is paired with a constructor reference that the
 * client uses to build the screen when a menu of that type opens. Most types get their own screen
 * class, but some share one, and one generic screen serves two menu types. Menu types missing from
 * this handler have no screen bound here.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.client.screen.*;
import com.github.ixrotro.trnightmare.menu.ConceptualHostManagementMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreHostManagementMenu;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Subscribes on the client side only, so this class and the screen it references load only on the
 * client.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NightmareScreens {
    /**
     * Private so that no instance is made; the annotation registers the class's static handler,
     * not an object.
     */
    private NightmareScreens() {}

    /**
     * The handler must stay static, because the subscriber annotation hooks up the class's static
     * methods.
     */
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Without this binding, opening the gift creation menu has no screen to show on the
        // client.
        event.register(NightmareMenuTypes.GIFT_CREATION.get(), GiftCreationScreen::new);
        // Every other menu type with a screen class is bound the same way.
        event.register(NightmareMenuTypes.BLESSING_LOADOUT.get(), BlessingLoadoutScreen::new);
        // Each line follows one pattern, a resolved menu type and a constructor reference, which
        // compiles only when the screen's constructor accepts that type's menu.
        event.register(NightmareMenuTypes.ASTRAL_LIGHT_CREATION.get(), AstralLightCreationScreen::new);
        event.register(NightmareMenuTypes.AKASHIC_RECORDS_CREATION.get(), AkashicRecordsCreationScreen::new);
        event.register(NightmareMenuTypes.SECRETIVE_MEMORIAL_SERVICE.get(), SecretiveMemorialServiceScreen::new);
        event.register(NightmareMenuTypes.FOOD_CHAIN_SKILL.get(), FoodChainSkillScreen::new);
        // The plain and give variants of skill storage are separate menu types, each bound to its
        // own screen.
        event.register(NightmareMenuTypes.SKILL_STORAGE.get(), SkillStorageScreen::new);
        event.register(NightmareMenuTypes.SKILL_STORAGE_GIVE.get(), SkillStorageGiveScreen::new);
        event.register(NightmareMenuTypes.DEAL_MENU.get(), DealScreen::new);
        event.register(NightmareMenuTypes.RAPHAEL_ALTERATION.get(), RaphaelAlterationScreen::new);
        event.register(NightmareMenuTypes.MATERIAL_MANIFESTATION.get(), MaterialManifestationScreen::new);
        event.register(NightmareMenuTypes.MIMICRY_MENU.get(), MimicryScreen::new);
        // FOOD_CHAIN opens MichaelGrantScreen, while FOOD_CHAIN_SKILL above opens
        // FoodChainSkillScreen, so the two types lead to different screens.
        event.register(NightmareMenuTypes.FOOD_CHAIN.get(), MichaelGrantScreen::new);
        event.register(NightmareMenuTypes.ALTERNATIVE_GRANT_MENU.get(), AlternativeGrantScreen::new);
        event.register(NightmareMenuTypes.SENTIENT_MENU.get(), SentientBeingScreen::new);
        event.register(NightmareMenuTypes.PURSUIT_OF_TRUTH_MENU.get(), PursuitOfTruthScreen::new);
        event.register(NightmareMenuTypes.AMATSUMARA_KILN.get(), AmatsumaraKilnScreen::new);
        event.register(NightmareMenuTypes.AMATSUMARA_STORAGE.get(), AmatsumaraStorageScreen::new);
        event.register(NightmareMenuTypes.TRUE_HERO_BANNER.get(), TrueHeroBannerScreen::new);
        event.register(NightmareMenuTypes.HERO_BANNER_BLESSING.get(), HeroBannerBlessingScreen::new);
        event.register(NightmareMenuTypes.IMITATOR_MENU.get(), ImitatorScreen::new);
        event.register(NightmareMenuTypes.SERMON_OF_SWORDS.get(), SermonScreen::new);
        event.register(NightmareMenuTypes.TITLE_MANAGER.get(), TitleManagerScreen::new);
        event.register(NightmareMenuTypes.FAITH.get(), FaithScreen::new);
        event.register(NightmareMenuTypes.NOBLE_PHANTASM.get(), NoblePhantasmScreen::new);
        event.register(NightmareMenuTypes.SPELL_CODEX.get(), SpellCodexScreen::new);
        event.register(NightmareMenuTypes.PAZUZU_ENTER_MIND.get(), PazuzuEnterMindScreen::new);
        event.register(NightmareMenuTypes.NIGHTMARE_SKILL_FORGE.get(), NightmareSkillForgeScreen::new);
        event.register(NightmareMenuTypes.SUMMONER_MENU.get(), SummonerScreen::new);
        event.register(NightmareMenuTypes.EGO_MANAGEMENT_MENU.get(), EgoManagementScreen::new);
        event.register(NightmareMenuTypes.EGO_EVOLUTION_MENU.get(), EgoEvolutionScreen::new);
        // These four leader menu types each have their own screen class.
        event.register(NightmareMenuTypes.LEADER_COMMAND_MENU.get(), LeaderCommandScreen::new);
        event.register(NightmareMenuTypes.LEADERSHIP_MENU.get(), LeadershipScreen::new);
        event.register(NightmareMenuTypes.LEADER_ASSIGN_JOB_MENU.get(), LeaderAssignJobScreen::new);
        event.register(NightmareMenuTypes.LEADER_GROUP_MANAGEMENT_MENU.get(), LeaderGroupManagementScreen::new);
        event.register(NightmareMenuTypes.OMNISCIENT_STAR_MENU.get(), OmniscientStarScreen::new);
        event.register(NightmareMenuTypes.GILGAMESH_STOREHOUSE.get(), GilgameshStorehouseScreen::new);
        event.register(NightmareMenuTypes.ULTIMATE_EVOLUTION_MENU.get(), UltimateEvolutionScreen::new);
        event.register(NightmareMenuTypes.IMAGINATOR_MENU.get(), ImaginatorScreen::new);
        event.register(NightmareMenuTypes.MANUFACTURER_FUSION.get(), ManufacturerFusionScreen::new);
        event.register(NightmareMenuTypes.REQUIP_ARMORY.get(), RequipArmoryScreen::new);
        event.register(NightmareMenuTypes.ARTIST_MENU.get(), ArtistScreen::new);
        // The explicit type argument picks the menu class, so the constructor reference fits this
        // menu type.
        event.register(NightmareMenuTypes.CONCEPTUAL_HOST_MANAGEMENT.get(), ConceptualHostManagementScreen<ConceptualHostManagementMenu>::new);
        // The same generic screen class is bound a second time, here with the divine wisdom core
        // menu as its type argument.
        event.register(NightmareMenuTypes.DIVINE_WISDOM_CORE_HOST_MANAGEMENT.get(), ConceptualHostManagementScreen<DivineWisdomCoreHostManagementMenu>::new);
        // These two types get different screen classes even though their names share a prefix.
        event.register(NightmareMenuTypes.LAGUNA_SELF.get(), OddLagunaSelfScreen::new);
        event.register(NightmareMenuTypes.LAGUNA_GIVE.get(), OddLagunaGiveScreen::new);
        event.register(NightmareMenuTypes.ELYON.get(), ElyonScreen::new);
        event.register(NightmareMenuTypes.BLESSING_BESTOWAL.get(), BlessingBestowalScreen::new);
        event.register(NightmareMenuTypes.CONTRACT_BOOK_MENU.get(), ContractBookScreen::new);
        event.register(NightmareMenuTypes.END_DEAL_MENU.get(), EndDealScreen::new);
        event.register(NightmareMenuTypes.SPELL_BOOK.get(), SpellBookScreen::new);
        event.register(NightmareMenuTypes.SOUL_MIMICRY.get(), SoulMimicryScreen::new);
        event.register(NightmareMenuTypes.PAZUZU_CRYSTALLIZE.get(), PazuzuCrystallizeScreen::new);
        event.register(NightmareMenuTypes.HANDLER.get(), HandlerScreen::new);
        event.register(NightmareMenuTypes.ROBOTNIC.get(), RobotnicScreen::new);
        event.register(NightmareMenuTypes.INVESTIGATOR_MENU.get(), InvestigatorScreen::new);
        // This divine wisdom core type has its own screen, unlike the host management type above
        // that shares the generic screen.
        event.register(NightmareMenuTypes.DIVINE_WISDOM_CORE_EGO_BOOST.get(), DivineWisdomCoreEgoBoostScreen::new);
        event.register(NightmareMenuTypes.FRIENDSHIP_MENU.get(), FriendshipScreen::new);
        event.register(NightmareMenuTypes.DRAGON_BOND_MENU.get(), DragonBondScreen::new);
        // CREATIVE_EXPANSE reuses RaphaelAlterationScreen, the same constructor bound to
        // RAPHAEL_ALTERATION above, so both menu types open the same screen class.
        // OcularAnalysisScreen is not in this list, since it extends Screen directly, has no menu,
        // and is opened without a binding.
        event.register(NightmareMenuTypes.CREATIVE_EXPANSE.get(), RaphaelAlterationScreen::new);
    }
}
