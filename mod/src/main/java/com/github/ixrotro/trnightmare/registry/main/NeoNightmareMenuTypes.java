/*
 * Registers the mod's menu types under the "trnightmare" namespace through an Architectury
 * deferred register. Each public field holds a lazy RegistrySupplier whose factory wraps a menu
 * constructor with MenuRegistry.ofExtended. An extended menu is built from a container id, the
 * player's inventory and a buffer of extra data that the server writes when it opens the screen.
 * Nothing is registered until register() is called, and the suppliers resolve only after that
 * registration has been processed, so any code that opens or binds one of these menus must run
 * later.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.menu.AlternativeGrantMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraEnchantingMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraKilnMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraSkillEngravingMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraStorageMenu;
import com.github.ixrotro.trnightmare.menu.ArtistMenu;
import com.github.ixrotro.trnightmare.menu.ConceptualHostManagementMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreEgoBoostMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreHostManagementMenu;
import com.github.ixrotro.trnightmare.menu.DragonBondMenu;
import com.github.ixrotro.trnightmare.menu.EgoEvolutionMenu;
import com.github.ixrotro.trnightmare.menu.EgoManagementMenu;
import com.github.ixrotro.trnightmare.menu.FaithMenu;
import com.github.ixrotro.trnightmare.menu.FoodChainMenu;
import com.github.ixrotro.trnightmare.menu.FriendshipMenu;
import com.github.ixrotro.trnightmare.menu.GilgameshStorehouseMenu;
import com.github.ixrotro.trnightmare.menu.HandlerMenu;
import com.github.ixrotro.trnightmare.menu.HeroBannerBlessingMenu;
import com.github.ixrotro.trnightmare.menu.ImaginatorMenu;
import com.github.ixrotro.trnightmare.menu.ImitatorMenu;
import com.github.ixrotro.trnightmare.menu.InvestigatorMenu;
import com.github.ixrotro.trnightmare.menu.LeaderAssignJobMenu;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;
import com.github.ixrotro.trnightmare.menu.LeaderGroupManagementMenu;
import com.github.ixrotro.trnightmare.menu.LeadershipMenu;
import com.github.ixrotro.trnightmare.menu.ManufacturerFusionMenu;
import com.github.ixrotro.trnightmare.menu.MimicryMenu;
import com.github.ixrotro.trnightmare.menu.NightmareSkillForgeMenu;
import com.github.ixrotro.trnightmare.menu.NoblePhantasmMenu;
import com.github.ixrotro.trnightmare.menu.OmniscientStarMenu;
import com.github.ixrotro.trnightmare.menu.PazuzuCrystallizeMenu;
import com.github.ixrotro.trnightmare.menu.PazuzuEnterMindMenu;
import com.github.ixrotro.trnightmare.menu.PursuitOfTruthMenu;
import com.github.ixrotro.trnightmare.menu.RaphaelAlterationMenu;
import com.github.ixrotro.trnightmare.menu.RobotnicMenu;
import com.github.ixrotro.trnightmare.menu.SentientBeingMenu;
import com.github.ixrotro.trnightmare.menu.SpellBookMenu;
import com.github.ixrotro.trnightmare.menu.SpellCodexMenu;
import com.github.ixrotro.trnightmare.menu.SummonerMenu;
import com.github.ixrotro.trnightmare.menu.TenebrosumMimicryMenu;
import com.github.ixrotro.trnightmare.menu.TitleManagerMenu;
import com.github.ixrotro.trnightmare.menu.TrueHeroBannerMenu;
import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenu;

import dev.architectury.registry.menu.MenuRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;

public class NeoNightmareMenuTypes {
    /**
     * Declared above every supplier field because static initializers run top to bottom. Each
     * field below calls MENUS.register while the class is being initialised, and that call would
     * hit a null if this line were moved beneath them.
     */
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create("trnightmare", Registries.MENU);

    /**
     * The string becomes the registry id, here "trnightmare:spell_book_menu", and client and
     * server both resolve the menu type by that id. The lambda runs only when the register fires,
     * and SpellBookMenu::new must fit the extended factory shape of id, inventory and buffer
     * rather than a plain two-argument constructor.
     */
    public static final RegistrySupplier<MenuType<SpellBookMenu>> SPELL_BOOK = MENUS.register("spell_book_menu", () -> MenuRegistry.ofExtended(SpellBookMenu::new));

    /**
     * Field name, id and class do not line up: SOUL_MIMICRY registers TenebrosumMimicryMenu under
     * "soul_mimicry_menu", so searching for the class name will not find the id.
     */
    public static final RegistrySupplier<MenuType<TenebrosumMimicryMenu>> SOUL_MIMICRY = MENUS.register("soul_mimicry_menu", () -> MenuRegistry.ofExtended(TenebrosumMimicryMenu::new));

    public static final RegistrySupplier<MenuType<HandlerMenu>> HANDLER = MENUS.register("handler_menu", () -> MenuRegistry.ofExtended(HandlerMenu::new));

    public static final RegistrySupplier<MenuType<RobotnicMenu>> ROBOTNIC = MENUS.register("robotnic_menu", () -> MenuRegistry.ofExtended(RobotnicMenu::new));

    public static final RegistrySupplier<MenuType<RaphaelAlterationMenu>> RAPHAEL_ALTERATION = MENUS.register("raphael_alteration_menu", () -> MenuRegistry.ofExtended(RaphaelAlterationMenu::new));

    /**
     * MIMICRY_MENU is a separate type from SOUL_MIMICRY above, with its own class and id, so
     * opening one never produces the other's menu.
     */
    public static final RegistrySupplier<MenuType<MimicryMenu>> MIMICRY_MENU = MENUS.register("mimicry_menu", () -> MenuRegistry.ofExtended(MimicryMenu::new));

    public static final RegistrySupplier<MenuType<FoodChainMenu>> FOOD_CHAIN = MENUS.register("food_chain_menu", () -> MenuRegistry.ofExtended(FoodChainMenu::new));

    public static final RegistrySupplier<MenuType<AlternativeGrantMenu>> ALTERNATIVE_GRANT_MENU = MENUS.register("alternative_grant_menu", () -> MenuRegistry.ofExtended(AlternativeGrantMenu::new));

    /**
     * Here too the field name and the id differ: the field is SENTIENT_MENU, while the id is
     * "sentient_being_menu".
     */
    public static final RegistrySupplier<MenuType<SentientBeingMenu>> SENTIENT_MENU = MENUS.register("sentient_being_menu", () -> MenuRegistry.ofExtended(SentientBeingMenu::new));

    public static final RegistrySupplier<MenuType<InvestigatorMenu>> INVESTIGATOR_MENU = MENUS.register("investigator_menu", () -> MenuRegistry.ofExtended(InvestigatorMenu::new));

    public static final RegistrySupplier<MenuType<PursuitOfTruthMenu>> PURSUIT_OF_TRUTH_MENU = MENUS.register("pursuit_of_truth_menu", () -> MenuRegistry.ofExtended(PursuitOfTruthMenu::new));

    public static final RegistrySupplier<MenuType<DivineWisdomCoreEgoBoostMenu>> DIVINE_WISDOM_CORE_EGO_BOOST = MENUS.register("divine_wisdom_core_ego_boost_menu", () -> MenuRegistry.ofExtended(DivineWisdomCoreEgoBoostMenu::new));

    /**
     * The four Amatsumara entries each get their own class and id and share no MenuType. On the
     * client, each therefore needs its own screen registered against it before it can be
     * displayed.
     */
    public static final RegistrySupplier<MenuType<AmatsumaraKilnMenu>> AMATSUMARA_KILN = MENUS.register("amatsumara_kiln_menu", () -> MenuRegistry.ofExtended(AmatsumaraKilnMenu::new));

    public static final RegistrySupplier<MenuType<AmatsumaraStorageMenu>> AMATSUMARA_STORAGE = MENUS.register("amatsumara_storage_menu", () -> MenuRegistry.ofExtended(AmatsumaraStorageMenu::new));

    public static final RegistrySupplier<MenuType<AmatsumaraEnchantingMenu>> AMATSUMARA_ENCHANTING = MENUS.register("amatsumara_enchanting_menu", () -> MenuRegistry.ofExtended(AmatsumaraEnchantingMenu::new));

    public static final RegistrySupplier<MenuType<AmatsumaraSkillEngravingMenu>> AMATSUMARA_SKILL_ENGRAVING = MENUS.register("amatsumara_skill_engraving_menu", () -> MenuRegistry.ofExtended(AmatsumaraSkillEngravingMenu::new));

    public static final RegistrySupplier<MenuType<TrueHeroBannerMenu>> TRUE_HERO_BANNER = MENUS.register("true_hero_banner_menu", () -> MenuRegistry.ofExtended(TrueHeroBannerMenu::new));

    public static final RegistrySupplier<MenuType<HeroBannerBlessingMenu>> HERO_BANNER_BLESSING = MENUS.register("hero_banner_blessing_menu", () -> MenuRegistry.ofExtended(HeroBannerBlessingMenu::new));

    public static final RegistrySupplier<MenuType<ImitatorMenu>> IMITATOR_MENU = MENUS.register("imitator_menu", () -> MenuRegistry.ofExtended(ImitatorMenu::new));

    public static final RegistrySupplier<MenuType<TitleManagerMenu>> TITLE_MANAGER = MENUS.register("title_manager_menu", () -> MenuRegistry.ofExtended(TitleManagerMenu::new));

    /**
     * Field names use the _MENU suffix inconsistently (FAITH here, FRIENDSHIP_MENU further down),
     * but every id string ends in "_menu". Go by the id when matching registry keys.
     */
    public static final RegistrySupplier<MenuType<FaithMenu>> FAITH = MENUS.register("faith_menu", () -> MenuRegistry.ofExtended(FaithMenu::new));

    public static final RegistrySupplier<MenuType<NoblePhantasmMenu>> NOBLE_PHANTASM = MENUS.register("noble_phantasm_menu", () -> MenuRegistry.ofExtended(NoblePhantasmMenu::new));

    public static final RegistrySupplier<MenuType<SpellCodexMenu>> SPELL_CODEX = MENUS.register("spell_codex_menu", () -> MenuRegistry.ofExtended(SpellCodexMenu::new));
    public static final RegistrySupplier<MenuType<ArtistMenu>> ARTIST_MENU = MENUS.register("artist_menu", () -> MenuRegistry.ofExtended(ArtistMenu::new));

    public static final RegistrySupplier<MenuType<PazuzuCrystallizeMenu>> PAZUZU_CRYSTALLIZE = MENUS.register("pazuzu_crystallize_menu", () -> MenuRegistry.ofExtended(PazuzuCrystallizeMenu::new));

    public static final RegistrySupplier<MenuType<PazuzuEnterMindMenu>> PAZUZU_ENTER_MIND = MENUS.register("pazuzu_enter_mind_menu", () -> MenuRegistry.ofExtended(PazuzuEnterMindMenu::new));

    /**
     * From here the entries sit on consecutive lines without blank separators. Their order does
     * not matter, because each registration is independent and keyed only by its id string.
     */
    public static final RegistrySupplier<MenuType<FriendshipMenu>> FRIENDSHIP_MENU = MENUS.register("friendship_menu", () -> MenuRegistry.ofExtended(FriendshipMenu::new));
    public static final RegistrySupplier<MenuType<DragonBondMenu>> DRAGON_BOND_MENU = MENUS.register("dragon_bond_menu", () -> MenuRegistry.ofExtended(DragonBondMenu::new));
    public static final RegistrySupplier<MenuType<NightmareSkillForgeMenu>> NIGHTMARE_SKILL_FORGE = MENUS.register("nightmare_skill_forge_menu", () -> MenuRegistry.ofExtended(NightmareSkillForgeMenu::new));
    public static final RegistrySupplier<MenuType<SummonerMenu>> SUMMONER_MENU = MENUS.register("summoner_menu", () -> MenuRegistry.ofExtended(SummonerMenu::new));
    public static final RegistrySupplier<MenuType<EgoManagementMenu>> EGO_MANAGEMENT_MENU = MENUS.register("ego_management_menu", () -> MenuRegistry.ofExtended(EgoManagementMenu::new));
    public static final RegistrySupplier<MenuType<EgoEvolutionMenu>> EGO_EVOLUTION_MENU = MENUS.register("ego_evolution_menu", () -> MenuRegistry.ofExtended(EgoEvolutionMenu::new));
    public static final RegistrySupplier<MenuType<LeadershipMenu>> LEADERSHIP_MENU = MENUS.register("leadership_menu", () -> MenuRegistry.ofExtended(LeadershipMenu::new));
    public static final RegistrySupplier<MenuType<LeaderCommandMenu>> LEADER_COMMAND_MENU = MENUS.register("leader_command_menu", () -> MenuRegistry.ofExtended(LeaderCommandMenu::new));
    public static final RegistrySupplier<MenuType<LeaderAssignJobMenu>> LEADER_ASSIGN_JOB_MENU = MENUS.register("leader_assign_job_menu", () -> MenuRegistry.ofExtended(LeaderAssignJobMenu::new));
    public static final RegistrySupplier<MenuType<LeaderGroupManagementMenu>> LEADER_GROUP_MANAGEMENT_MENU = MENUS.register("leader_group_management_menu", () -> MenuRegistry.ofExtended(LeaderGroupManagementMenu::new));
    public static final RegistrySupplier<MenuType<OmniscientStarMenu>> OMNISCIENT_STAR_MENU = MENUS.register("omniscient_star_menu", () -> MenuRegistry.ofExtended(OmniscientStarMenu::new));

    /**
     * Follows the same pattern. The generic parameter types the supplier as
     * MenuType<GilgameshStorehouseMenu>, so callers get the concrete menu type without a cast.
     */
    public static final RegistrySupplier<MenuType<GilgameshStorehouseMenu>> GILGAMESH_STOREHOUSE = MENUS.register("gilgamesh_storehouse_menu", () -> MenuRegistry.ofExtended(GilgameshStorehouseMenu::new));

    public static final RegistrySupplier<MenuType<UltimateEvolutionMenu>> ULTIMATE_EVOLUTION_MENU = MENUS.register("ultimate_evolution_menu", () -> MenuRegistry.ofExtended(UltimateEvolutionMenu::new));

    public static final RegistrySupplier<MenuType<ImaginatorMenu>> IMAGINATOR_MENU = MENUS.register("imaginator_menu", () -> MenuRegistry.ofExtended(ImaginatorMenu::new));

    /**
     * Two host-management menus with different classes and ids. DIVINE_WISDOM_CORE_HOST_MANAGEMENT
     * is also distinct from the DIVINE_WISDOM_CORE_EGO_BOOST type above, despite the shared
     * prefix.
     */
    public static final RegistrySupplier<MenuType<ConceptualHostManagementMenu>> CONCEPTUAL_HOST_MANAGEMENT = MENUS.register("conceptual_host_management_menu", () -> MenuRegistry.ofExtended(ConceptualHostManagementMenu::new));

    public static final RegistrySupplier<MenuType<DivineWisdomCoreHostManagementMenu>> DIVINE_WISDOM_CORE_HOST_MANAGEMENT = MENUS.register("divine_wisdom_core_host_management_menu", () -> MenuRegistry.ofExtended(DivineWisdomCoreHostManagementMenu::new));

    /**
     * To add a menu, add another static field like this one, so that it is queued while the class
     * loads and before register() is called.
     */
    public static final RegistrySupplier<MenuType<ManufacturerFusionMenu>> MANUFACTURER_FUSION = MENUS.register("manufacturer_fusion_menu", () -> MenuRegistry.ofExtended(ManufacturerFusionMenu::new));

    /**
     * Call this during mod initialisation; until then none of the suppliers has a MenuType to
     * return. Referring to the class here also triggers the static initialisation that queued
     * every entry above.
     */
    public static void register() {
        MENUS.register();
    }
}
