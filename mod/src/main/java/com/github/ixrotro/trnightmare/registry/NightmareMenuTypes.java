/*
 * Declares the mod's menu types and queues each one in a single deferred registry under the
 * "trnightmare" namespace. The game uses these types to build the matching menu object on the
 * client when the server opens a screen. Each public static holder pairs a registry path with a
 * supplier, and that supplier runs only when the menu registry is populated, after register has
 * attached the deferred register to the mod event bus. Every factory receives the window id, the
 * player inventory and a buffer of extra data sent by the server, and the menu constructor reads
 * that buffer. Two helpers build the types, NeoForge's IMenuTypeExtension.create and
 * Architectury's MenuRegistry.ofExtended, and both need a constructor of that three-argument
 * shape. Java code reaches a type through its holder, while the string path forms the id that
 * server and client must agree on.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.emc.pe.gameObjs.container.TransmutationContainer;
import com.github.ixrotro.trnightmare.menu.AkashicRecordsCreationMenu;
import com.github.ixrotro.trnightmare.menu.AlternativeGrantMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraEnchantingMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraForgeMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraKilnMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraSkillEngravingMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraStorageMenu;
import com.github.ixrotro.trnightmare.menu.AmonDupMenu;
import com.github.ixrotro.trnightmare.menu.ArtistMenu;
import com.github.ixrotro.trnightmare.menu.AstralLightCreationMenu;
import com.github.ixrotro.trnightmare.menu.BlessingBestowalMenu;
import com.github.ixrotro.trnightmare.menu.BlessingCreationMenu;
import com.github.ixrotro.trnightmare.menu.BlessingLoadoutMenu;
import com.github.ixrotro.trnightmare.menu.ConceptualHostManagementMenu;
import com.github.ixrotro.trnightmare.menu.ContractBookMenu;
import com.github.ixrotro.trnightmare.menu.CreativeExpanseMenu;
import com.github.ixrotro.trnightmare.menu.DealMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreEgoBoostMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreHostManagementMenu;
import com.github.ixrotro.trnightmare.menu.DragonBondMenu;
import com.github.ixrotro.trnightmare.menu.EgoEvolutionMenu;
import com.github.ixrotro.trnightmare.menu.EgoManagementMenu;
import com.github.ixrotro.trnightmare.menu.ElyonMenu;
import com.github.ixrotro.trnightmare.menu.EndDealMenu;
import com.github.ixrotro.trnightmare.menu.FaithMenu;
import com.github.ixrotro.trnightmare.menu.FoodChainMenu;
import com.github.ixrotro.trnightmare.menu.FoodChainSkillMenu;
import com.github.ixrotro.trnightmare.menu.FriendshipMenu;
import com.github.ixrotro.trnightmare.menu.GiftCreationMenu;
import com.github.ixrotro.trnightmare.menu.GilgameshStorehouseMenu;
import com.github.ixrotro.trnightmare.menu.HandlerMenu;
import com.github.ixrotro.trnightmare.menu.HeroBannerBlessingMenu;
import com.github.ixrotro.trnightmare.menu.ImaginatorMenu;
import com.github.ixrotro.trnightmare.menu.ImitatorMenu;
import com.github.ixrotro.trnightmare.menu.InvestigatorMenu;
import com.github.ixrotro.trnightmare.menu.LagunaGiveMenu;
import com.github.ixrotro.trnightmare.menu.LagunaSelfMenu;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;
import com.github.ixrotro.trnightmare.menu.LuciferMenu2;
import com.github.ixrotro.trnightmare.menu.LuciferMenuArroganz;
import com.github.ixrotro.trnightmare.menu.ManufacturerFusionMenu;
import com.github.ixrotro.trnightmare.menu.MaterialManifestationMenu;
import com.github.ixrotro.trnightmare.menu.MimicryMenu;
import com.github.ixrotro.trnightmare.menu.NightmareSkillForgeMenu;
import com.github.ixrotro.trnightmare.menu.NoblePhantasmMenu;
import com.github.ixrotro.trnightmare.menu.Nodens2Menu;
import com.github.ixrotro.trnightmare.menu.NodensMenu;
import com.github.ixrotro.trnightmare.menu.OmniscientStarMenu;
import com.github.ixrotro.trnightmare.menu.PazuzuCrystallizeMenu;
import com.github.ixrotro.trnightmare.menu.PazuzuEnterMindMenu;
import com.github.ixrotro.trnightmare.menu.PursuitOfTruthMenu;
import com.github.ixrotro.trnightmare.menu.RaphaelAlterationMenu;
import com.github.ixrotro.trnightmare.menu.RequipArmoryMenu;
import com.github.ixrotro.trnightmare.menu.RobotnicMenu;
import com.github.ixrotro.trnightmare.menu.SecretiveMemorialServiceMenu;
import com.github.ixrotro.trnightmare.menu.SentientBeingMenu;
import com.github.ixrotro.trnightmare.menu.SermonMenu;
import com.github.ixrotro.trnightmare.menu.SkillStorageGiveMenu;
import com.github.ixrotro.trnightmare.menu.SkillStorageMenu;
import com.github.ixrotro.trnightmare.menu.SpellBookMenu;
import com.github.ixrotro.trnightmare.menu.SpellCodexMenu;
import com.github.ixrotro.trnightmare.menu.SummonerMenu;
import com.github.ixrotro.trnightmare.menu.TenebrosumMimicryMenu;
import com.github.ixrotro.trnightmare.menu.TitleManagerMenu;
import com.github.ixrotro.trnightmare.menu.TrueHeroBannerMenu;
import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenu;

import dev.architectury.registry.menu.MenuRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The class is final and has a private constructor, so it is a pure static holder. Its static
 * initializers run in textual order on first access, which queues the entries in the order written
 * here.
 */
public final class NightmareMenuTypes {
    /**
     * This is the one deferred register for the vanilla menu registry key, and every holder below
     * is created through it. Each id therefore has the form trnightmare:<path>. Entries can be
     * added only before the register sees its registry event. Because they are static
     * initializers, they are queued as soon as the class loads, which happens no later than the
     * call to register.
     */
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, "trnightmare");

    /**
     * The explicit lambda forwards the three factory arguments to the constructor, which has the
     * same effect as the constructor references used further down. The path "arroganz_creation"
     * does not match the class name LuciferMenuArroganz, and only the path becomes the id.
     * Renaming a path changes the id, so a client and a server built with different paths would
     * not agree on this menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LuciferMenuArroganz>> ARROGANZ_CREATION = MENU_TYPES.register("arroganz_creation",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new LuciferMenuArroganz(windowId, inv, buf)));

    /**
     * The holder's first type argument is the registry's element type, MenuType<?>. The second is
     * the concrete MenuType<GiftCreationMenu>, so reading the holder yields a typed menu type
     * without a cast.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GiftCreationMenu>> GIFT_CREATION = MENU_TYPES.register("gift_creation",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new GiftCreationMenu(windowId, inv, buf)));

    /**
     * Paths must stay unique within this register. Reusing one, for example a second "lucifer2",
     * makes DeferredRegister.register throw during static initialization, so class loading fails
     * before any menu is registered.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LuciferMenu2>> LUCIFER2 = MENU_TYPES.register("lucifer2",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new LuciferMenu2(windowId, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<ElyonMenu>> ELYON = MENU_TYPES.register("elyon",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new ElyonMenu(windowId, inv, buf)));

    /**
     * NODENS and NODENS2 are separate menu types with separate ids. Anything keyed by menu type,
     * such as a client screen binding, has to be set up for each one on its own.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NodensMenu>> NODENS = MENU_TYPES.register("nodens",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new NodensMenu(windowId, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<Nodens2Menu>> NODENS2 = MENU_TYPES.register("nodens2",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new Nodens2Menu(windowId, inv, buf)));

    /**
     * The supplier only builds the MenuType at registry time. The LagunaSelfMenu constructor runs
     * later, on the client, each time the server opens this menu, and it reads its extra data from
     * buf at that point.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LagunaSelfMenu>> LAGUNA_SELF = MENU_TYPES.register("laguna_self",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new LagunaSelfMenu(windowId, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<LagunaGiveMenu>> LAGUNA_GIVE = MENU_TYPES.register("laguna_give",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new LagunaGiveMenu(windowId, inv, buf)));

    /**
     * Some paths repeat the field name and some add a "_menu" suffix. Copy an existing path
     * exactly rather than deriving it from the field name.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AmonDupMenu>> AMON_DUP_MENU = MENU_TYPES.register("amon_dup_menu",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new AmonDupMenu(windowId, inv, buf)));

    /**
     * This constructor reference compiles only if BlessingBestowalMenu has a constructor taking
     * the window id, the inventory and the buffer in that order. The lambda form above performs
     * the same check written out.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BlessingBestowalMenu>> BLESSING_BESTOWAL = MENU_TYPES.register("blessing_bestowal",
            () -> IMenuTypeExtension.create(BlessingBestowalMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<BlessingLoadoutMenu>> BLESSING_LOADOUT = MENU_TYPES.register("blessing_loadout",
            () -> IMenuTypeExtension.create(BlessingLoadoutMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<BlessingCreationMenu>> BLESSING_CREATION = MENU_TYPES.register("blessing_creation",
            () -> IMenuTypeExtension.create(BlessingCreationMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AstralLightCreationMenu>> ASTRAL_LIGHT_CREATION = MENU_TYPES.register("astral_light_creation",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new AstralLightCreationMenu(windowId, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<AkashicRecordsCreationMenu>> AKASHIC_RECORDS_CREATION = MENU_TYPES.register("akashic_records_creation",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new AkashicRecordsCreationMenu(windowId, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<SecretiveMemorialServiceMenu>> SECRETIVE_MEMORIAL_SERVICE = MENU_TYPES.register("secretive_memorial_service",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new SecretiveMemorialServiceMenu(windowId, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<FoodChainSkillMenu>> FOOD_CHAIN_SKILL = MENU_TYPES.register("food_chain_skill",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new FoodChainSkillMenu(windowId, inv, buf)));

    /**
     * SKILL_STORAGE and SKILL_STORAGE_GIVE below have distinct ids. The buffer each constructor
     * reads must contain the same fields, in the same order, that the server writes when it opens
     * that specific menu. A mismatch misreads data on the client.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SkillStorageMenu>> SKILL_STORAGE = MENU_TYPES.register("skill_storage",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new SkillStorageMenu(windowId, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<SkillStorageGiveMenu>> SKILL_STORAGE_GIVE = MENU_TYPES.register("skill_storage_give",
            () -> IMenuTypeExtension.create((windowId, inv, buf) -> new SkillStorageGiveMenu(windowId, inv, buf)));

    /**
     * DEAL_MENU, CONTRACT_BOOK_MENU and END_DEAL_MENU use the NeoForge helper with constructor
     * references. Each class must therefore match the same three-argument factory shape as the
     * lambda entries above.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DealMenu>> DEAL_MENU = MENU_TYPES.register("deal_menu",
            () -> IMenuTypeExtension.create(DealMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ContractBookMenu>> CONTRACT_BOOK_MENU = MENU_TYPES.register("contract_book_menu",
            () -> IMenuTypeExtension.create(ContractBookMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EndDealMenu>> END_DEAL_MENU = MENU_TYPES.register("end_deal_menu",
            () -> IMenuTypeExtension.create(EndDealMenu::new));

    /**
     * From here on, most entries use Architectury's MenuRegistry.ofExtended instead of the
     * NeoForge helper. The resulting MenuType is still stored through the same NeoForge register,
     * so registration timing is unchanged. The field SPELL_BOOK maps to the path
     * "spell_book_menu".
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SpellBookMenu>> SPELL_BOOK = MENU_TYPES.register("spell_book_menu",
            () -> MenuRegistry.ofExtended(SpellBookMenu::new));

    /**
     * The field name SOUL_MIMICRY, the class TenebrosumMimicryMenu and the path
     * "soul_mimicry_menu" all differ, so refer to this menu by its holder or by this exact path.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TenebrosumMimicryMenu>> SOUL_MIMICRY = MENU_TYPES.register("soul_mimicry_menu",
            () -> MenuRegistry.ofExtended(TenebrosumMimicryMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<HandlerMenu>> HANDLER = MENU_TYPES.register("handler_menu",
            () -> MenuRegistry.ofExtended(HandlerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<RobotnicMenu>> ROBOTNIC = MENU_TYPES.register("robotnic_menu",
            () -> MenuRegistry.ofExtended(RobotnicMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<RaphaelAlterationMenu>> RAPHAEL_ALTERATION = MENU_TYPES.register("raphael_alteration_menu",
            () -> MenuRegistry.ofExtended(RaphaelAlterationMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<MaterialManifestationMenu>> MATERIAL_MANIFESTATION = MENU_TYPES.register("material_manifestation_menu",
            () -> MenuRegistry.ofExtended(MaterialManifestationMenu::new));

    /**
     * MIMICRY_MENU is a different menu type from SOUL_MIMICRY above and has its own id, even
     * though the names overlap.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MimicryMenu>> MIMICRY_MENU = MENU_TYPES.register("mimicry_menu",
            () -> MenuRegistry.ofExtended(MimicryMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<FoodChainMenu>> FOOD_CHAIN = MENU_TYPES.register("food_chain_menu",
            () -> MenuRegistry.ofExtended(FoodChainMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AlternativeGrantMenu>> ALTERNATIVE_GRANT_MENU = MENU_TYPES.register("alternative_grant_menu",
            () -> MenuRegistry.ofExtended(AlternativeGrantMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SentientBeingMenu>> SENTIENT_MENU = MENU_TYPES.register("sentient_being_menu",
            () -> MenuRegistry.ofExtended(SentientBeingMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<InvestigatorMenu>> INVESTIGATOR_MENU = MENU_TYPES.register("investigator_menu",
            () -> MenuRegistry.ofExtended(InvestigatorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PursuitOfTruthMenu>> PURSUIT_OF_TRUTH_MENU = MENU_TYPES.register("pursuit_of_truth_menu",
            () -> MenuRegistry.ofExtended(PursuitOfTruthMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DivineWisdomCoreEgoBoostMenu>> DIVINE_WISDOM_CORE_EGO_BOOST = MENU_TYPES.register("divine_wisdom_core_ego_boost_menu",
            () -> MenuRegistry.ofExtended(DivineWisdomCoreEgoBoostMenu::new));

    /**
     * The entries from AMATSUMARA_KILN to AMATSUMARA_FORGE are five independent menu types. Each
     * is registered on its own and can be opened without the others.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AmatsumaraKilnMenu>> AMATSUMARA_KILN = MENU_TYPES.register("amatsumara_kiln_menu",
            () -> MenuRegistry.ofExtended(AmatsumaraKilnMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AmatsumaraStorageMenu>> AMATSUMARA_STORAGE = MENU_TYPES.register("amatsumara_storage_menu",
            () -> MenuRegistry.ofExtended(AmatsumaraStorageMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AmatsumaraEnchantingMenu>> AMATSUMARA_ENCHANTING = MENU_TYPES.register("amatsumara_enchanting_menu",
            () -> MenuRegistry.ofExtended(AmatsumaraEnchantingMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AmatsumaraSkillEngravingMenu>> AMATSUMARA_SKILL_ENGRAVING = MENU_TYPES.register("amatsumara_skill_engraving_menu",
            () -> MenuRegistry.ofExtended(AmatsumaraSkillEngravingMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AmatsumaraForgeMenu>> AMATSUMARA_FORGE = MENU_TYPES.register("amatsumara_forge_menu",
            () -> MenuRegistry.ofExtended(AmatsumaraForgeMenu::new));

    /**
     * The menu class from the emc package is registered here under this mod's namespace, so its id
     * is trnightmare:transmutation_menu rather than an id in another namespace.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TransmutationContainer>> TRANSMUTATION = MENU_TYPES.register("transmutation_menu",
            () -> MenuRegistry.ofExtended(TransmutationContainer::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TrueHeroBannerMenu>> TRUE_HERO_BANNER = MENU_TYPES.register("true_hero_banner_menu",
            () -> MenuRegistry.ofExtended(TrueHeroBannerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<HeroBannerBlessingMenu>> HERO_BANNER_BLESSING = MENU_TYPES.register("hero_banner_blessing_menu",
            () -> MenuRegistry.ofExtended(HeroBannerBlessingMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ImitatorMenu>> IMITATOR_MENU = MENU_TYPES.register("imitator_menu",
            () -> MenuRegistry.ofExtended(ImitatorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SermonMenu>> SERMON_OF_SWORDS = MENU_TYPES.register("sermon_of_swords_menu",
            () -> MenuRegistry.ofExtended(SermonMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TitleManagerMenu>> TITLE_MANAGER = MENU_TYPES.register("title_manager_menu",
            () -> MenuRegistry.ofExtended(TitleManagerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<FaithMenu>> FAITH = MENU_TYPES.register("faith_menu",
            () -> MenuRegistry.ofExtended(FaithMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<NoblePhantasmMenu>> NOBLE_PHANTASM = MENU_TYPES.register("noble_phantasm_menu",
            () -> MenuRegistry.ofExtended(NoblePhantasmMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SpellCodexMenu>> SPELL_CODEX = MENU_TYPES.register("spell_codex_menu",
            () -> MenuRegistry.ofExtended(SpellCodexMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ArtistMenu>> ARTIST_MENU = MENU_TYPES.register("artist_menu",
            () -> MenuRegistry.ofExtended(ArtistMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PazuzuCrystallizeMenu>> PAZUZU_CRYSTALLIZE = MENU_TYPES.register("pazuzu_crystallize_menu",
            () -> MenuRegistry.ofExtended(PazuzuCrystallizeMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PazuzuEnterMindMenu>> PAZUZU_ENTER_MIND = MENU_TYPES.register("pazuzu_enter_mind_menu",
            () -> MenuRegistry.ofExtended(PazuzuEnterMindMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<FriendshipMenu>> FRIENDSHIP_MENU = MENU_TYPES.register("friendship_menu",
            () -> MenuRegistry.ofExtended(FriendshipMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DragonBondMenu>> DRAGON_BOND_MENU = MENU_TYPES.register("dragon_bond_menu",
            () -> MenuRegistry.ofExtended(DragonBondMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<NightmareSkillForgeMenu>> NIGHTMARE_SKILL_FORGE = MENU_TYPES.register("nightmare_skill_forge_menu",
            () -> MenuRegistry.ofExtended(NightmareSkillForgeMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<CreativeExpanseMenu>> CREATIVE_EXPANSE = MENU_TYPES.register("creative_expanse_menu",
            () -> MenuRegistry.ofExtended(CreativeExpanseMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SummonerMenu>> SUMMONER_MENU = MENU_TYPES.register("summoner_menu",
            () -> MenuRegistry.ofExtended(SummonerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EgoManagementMenu>> EGO_MANAGEMENT_MENU = MENU_TYPES.register("ego_management_menu",
            () -> MenuRegistry.ofExtended(EgoManagementMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EgoEvolutionMenu>> EGO_EVOLUTION_MENU = MENU_TYPES.register("ego_evolution_menu",
            () -> MenuRegistry.ofExtended(EgoEvolutionMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<LeaderCommandMenu>> LEADER_COMMAND_MENU = MENU_TYPES.register("leader_command_menu",
            () -> MenuRegistry.ofExtended(LeaderCommandMenu::new));
    /**
     * These entries name their classes fully qualified instead of importing them, which behaves
     * exactly like the imported entries. LEADERSHIP_MENU, LEADER_ASSIGN_JOB_MENU and
     * LEADER_GROUP_MANAGEMENT_MENU continue the leader block started by LEADER_COMMAND_MENU.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<com.github.ixrotro.trnightmare.menu.LeadershipMenu>> LEADERSHIP_MENU = MENU_TYPES.register("leadership_menu",
            () -> MenuRegistry.ofExtended(com.github.ixrotro.trnightmare.menu.LeadershipMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<com.github.ixrotro.trnightmare.menu.LeaderAssignJobMenu>> LEADER_ASSIGN_JOB_MENU = MENU_TYPES.register("leader_assign_job_menu",
            () -> MenuRegistry.ofExtended(com.github.ixrotro.trnightmare.menu.LeaderAssignJobMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<com.github.ixrotro.trnightmare.menu.LeaderGroupManagementMenu>> LEADER_GROUP_MANAGEMENT_MENU = MENU_TYPES.register("leader_group_management_menu",
            () -> MenuRegistry.ofExtended(com.github.ixrotro.trnightmare.menu.LeaderGroupManagementMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<OmniscientStarMenu>> OMNISCIENT_STAR_MENU = MENU_TYPES.register("omniscient_star_menu",
            () -> MenuRegistry.ofExtended(OmniscientStarMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<GilgameshStorehouseMenu>> GILGAMESH_STOREHOUSE = MENU_TYPES.register("gilgamesh_storehouse_menu",
            () -> MenuRegistry.ofExtended(GilgameshStorehouseMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<UltimateEvolutionMenu>> ULTIMATE_EVOLUTION_MENU = MENU_TYPES.register("ultimate_evolution_menu",
            () -> MenuRegistry.ofExtended(UltimateEvolutionMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ImaginatorMenu>> IMAGINATOR_MENU = MENU_TYPES.register("imaginator_menu",
            () -> MenuRegistry.ofExtended(ImaginatorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ConceptualHostManagementMenu>> CONCEPTUAL_HOST_MANAGEMENT = MENU_TYPES.register("conceptual_host_management_menu",
            () -> MenuRegistry.ofExtended(ConceptualHostManagementMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DivineWisdomCoreHostManagementMenu>> DIVINE_WISDOM_CORE_HOST_MANAGEMENT = MENU_TYPES.register("divine_wisdom_core_host_management_menu",
            () -> MenuRegistry.ofExtended(DivineWisdomCoreHostManagementMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ManufacturerFusionMenu>> MANUFACTURER_FUSION = MENU_TYPES.register("manufacturer_fusion_menu",
            () -> MenuRegistry.ofExtended(ManufacturerFusionMenu::new));

    /**
     * The last entry switches back to the NeoForge helper. As with the earlier IMenuTypeExtension
     * entries, RequipArmoryMenu needs a constructor taking the window id, the inventory and the
     * buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RequipArmoryMenu>> REQUIP_ARMORY = MENU_TYPES.register("requip_armory_menu",
            () -> IMenuTypeExtension.create(RequipArmoryMenu::new));

    /**
     * Blocks instantiation, since every member is static.
     */
    private NightmareMenuTypes() {
    }

    /**
     * Attaches MENU_TYPES to the mod event bus so its queued entries are added when the menu
     * registry fires its registration event. Call it once, during mod construction, before that
     * event runs. A NeoForge DeferredRegister refuses to be attached to a second bus, and a holder
     * read before the event has no value bound yet.
     */
    public static void register(IEventBus modEventBus) {
        // Calling this static method first initializes the class, so every holder above is queued
        // before the register is attached to the bus.
        MENU_TYPES.register(modEventBus);
    }
}
