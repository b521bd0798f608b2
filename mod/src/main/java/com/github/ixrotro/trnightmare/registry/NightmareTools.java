/*
 * Declares the mod's hand-made items on one deferred item register for the trnightmare namespace
 * and exposes each one as a static holder. Every field initializer queues a supplier on ITEMS. The
 * suppliers only run, building the actual item objects, once the register is attached to the mod
 * event bus through register and the registry event fires. Calling register first loads the class,
 * which runs all field initializers top to bottom, so every entry is queued before the register
 * joins the bus, including the lists returned by ArmoryWeapons. A few legend holders only
 * reference ids and register nothing here.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.gear.ArkSwordItem;
import com.github.ixrotro.trnightmare.gear.ArmoryArmorItem;
import com.github.ixrotro.trnightmare.gear.ArmoryWeaponItem;
import com.github.ixrotro.trnightmare.gear.BaalSwordItem;
import com.github.ixrotro.trnightmare.gear.BakuyaItem;
import com.github.ixrotro.trnightmare.gear.BloodWeaponItem;
import com.github.ixrotro.trnightmare.gear.Caliburn;
import com.github.ixrotro.trnightmare.gear.ChaosBusterItem;
import com.github.ixrotro.trnightmare.gear.ChaosSaberItem;
import com.github.ixrotro.trnightmare.gear.CorruptedGrailItem;
import com.github.ixrotro.trnightmare.gear.CrescentRoseItem;
import com.github.ixrotro.trnightmare.gear.DarrenheartItem;
import com.github.ixrotro.trnightmare.gear.DemonKingSword;
import com.github.ixrotro.trnightmare.gear.DragonSeal;
import com.github.ixrotro.trnightmare.gear.Excalibur;
import com.github.ixrotro.trnightmare.gear.FrozenWeaponItem;
import com.github.ixrotro.trnightmare.gear.GalandHalberd;
import com.github.ixrotro.trnightmare.gear.GenesisSwordItem;
import com.github.ixrotro.trnightmare.gear.GilgameshArmorItem;
import com.github.ixrotro.trnightmare.gear.GilgameshGenesisAxeItem;
import com.github.ixrotro.trnightmare.gear.GilgameshGenesisWeaponItem;
import com.github.ixrotro.trnightmare.gear.HerrittItem;
import com.github.ixrotro.trnightmare.gear.JusticeRevolverItem;
import com.github.ixrotro.trnightmare.gear.KanshouItem;
import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;
import com.github.ixrotro.trnightmare.gear.MemorySwordItem;
import com.github.ixrotro.trnightmare.gear.NightmareToolTiers;
import com.github.ixrotro.trnightmare.gear.NodensScythe;
import com.github.ixrotro.trnightmare.gear.NodensTheWorld;
import com.github.ixrotro.trnightmare.gear.RegaliaArmorItem;
import com.github.ixrotro.trnightmare.gear.ReinhardtLongSwordLock;
import com.github.ixrotro.trnightmare.gear.ReinhardtLongSwordUnlock;
import com.github.ixrotro.trnightmare.gear.SermonSwordItem;
import com.github.ixrotro.trnightmare.gear.Terrablade;
import com.github.ixrotro.trnightmare.gear.TheAsuraSword;
import com.github.ixrotro.trnightmare.gear.TheWorldSword;
import com.github.ixrotro.trnightmare.gear.ZeldrisSword;
import com.github.ixrotro.trnightmare.item.DragonBossCoreItem;
import com.github.ixrotro.trnightmare.item.DragonSeedItem;
import com.github.ixrotro.trnightmare.item.EndingSealedItem;
import com.github.ixrotro.trnightmare.item.EndingUnsealedItem;
import com.github.ixrotro.trnightmare.item.EvilAttributeStickItem;
import com.github.ixrotro.trnightmare.item.HeroicMemoryItem;
import com.github.ixrotro.trnightmare.item.MysticCodeBookItem;
import com.github.ixrotro.trnightmare.item.NucleationCoreItem;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;

import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.item.misc.SmithingSchematicItem;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state. Other code reads items through the holders' get(), which works only
 * after the item registry event has run.
 */
public class NightmareTools {
    /**
     * Must stay the first static field, because every initializer below calls ITEMS.register and
     * static initializers run in textual order; moved lower, those calls would see null.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * Call this once, from mod construction. Invoking it forces class initialization, so all the
     * holders below are queued before ITEMS is attached to the bus.
     */
    public static void register(IEventBus modEventBus) {
        // NeoForge rejects attaching the same deferred register to a bus twice, and it rejects
        // adding entries once the registry event has fired.
        ITEMS.register(modEventBus);
    }

    //?Epic Items
    public static final DeferredItem<DragonSeal> DRAGON_SEAL =
            ITEMS.register("dragon_seal", DragonSeal::new);
    /**
     * The boss entity type is looked up inside the supplier, so the entity holder is resolved only
     * when this item is built, not at class load. The raw EntityType cast matches the
     * constructor's parameter.
     */
    public static final DeferredItem<DragonBossCoreItem> STORM_DRAGON_CORE =
            ITEMS.register("storm_dragon_core",
                    () -> new DragonBossCoreItem((EntityType) SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA.get()));
    /**
     * Same pattern as the storm core; the id and the boss registration are the only things that
     * change.
     */
    public static final DeferredItem<DragonBossCoreItem> ICE_DRAGON_CORE =
            ITEMS.register("ice_dragon_core",
                    () -> new DragonBossCoreItem((EntityType) SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD.get()));
    public static final DeferredItem<DragonBossCoreItem> SCORCH_DRAGON_CORE =
            ITEMS.register("scorch_dragon_core",
                    () -> new DragonBossCoreItem((EntityType) SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND.get()));
    /**
     * Takes its entity from VoidSerpentRegistration instead of the sentient boss registrations the
     * other three cores use.
     */
    public static final DeferredItem<DragonBossCoreItem> VOID_DRAGON_CORE =
            ITEMS.register("void_dragon_core",
                    () -> new DragonBossCoreItem((EntityType) VoidSerpentRegistration.TRUE_VOID_SERPENT.get()));

    //?Dragonoids Items
    public static final DeferredItem<NucleationCoreItem> STORM_NUCLEATION_CORE =
            ITEMS.register("storm_nucleation_core",
                    () -> new NucleationCoreItem(DragonType.VELDORA));
    /**
     * Each nucleation core is bound to one DragonType constant, given at construction.
     */
    public static final DeferredItem<NucleationCoreItem> SCORCH_NUCLEATION_CORE =
            ITEMS.register("scorch_nucleation_core",
                    () -> new NucleationCoreItem(DragonType.VELGRYND));
    public static final DeferredItem<NucleationCoreItem> FROST_NUCLEATION_CORE =
            ITEMS.register("frost_nucleation_core",
                    () -> new NucleationCoreItem(DragonType.VELZARD));
    /**
     * VELGAIA gets a nucleation core here but no dragon seed below; only three seeds are
     * registered.
     */
    public static final DeferredItem<NucleationCoreItem> EARTH_NUCLEATION_CORE =
            ITEMS.register("earth_nucleation_core",
                    () -> new NucleationCoreItem(DragonType.VELGAIA));

    public static final DeferredItem<DragonSeedItem> STORM_DRAGON_SEED =
            ITEMS.register("storm_dragon_seed", () -> new DragonSeedItem(DragonType.VELDORA));
    /**
     * The registry id is frost_dragon_seed even though the field says ICE, so saves, recipes and
     * commands must use the frost id.
     */
    public static final DeferredItem<DragonSeedItem> ICE_DRAGON_SEED =
            ITEMS.register("frost_dragon_seed", () -> new DragonSeedItem(DragonType.VELZARD));
    public static final DeferredItem<DragonSeedItem> SCORCH_DRAGON_SEED =
            ITEMS.register("scorch_dragon_seed", () -> new DragonSeedItem(DragonType.VELGRYND));

    //?Legends
    public static final DeferredItem<LegendWeaponItem> DIVINE_AXE_RHITTA = DeferredItem.createItem(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_axe_rhitta")
    );

    /**
     * Shares the DEMON_TREASURES tier with the Zeldris sword, but passes 99 and 1.0f instead of
     * 160 and 3.0f. stacksTo(1) makes it unstackable.
     */
    public static final DeferredItem<GalandHalberd> GALAND_HALBERD =
            ITEMS.register("galand_halberd", () -> new GalandHalberd(NightmareToolTiers.DEMON_TREASURES, 99, 1.0f, new Item.Properties().stacksTo(1)));

    /**
     * createItem builds a holder that only points at trnightmare:lostvayne_sword and registers
     * nothing. Its get() succeeds only if something registers that id, and since it takes no slot
     * on ITEMS it cannot collide with such a registration.
     */
    public static final DeferredItem<LegendWeaponItem> LOSTVAYNE_SWORD = DeferredItem.createItem(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "lostvayne_sword")
    );

    public static final DeferredItem<ZeldrisSword> ZELDRIS_SWORD =
            ITEMS.register("zeldris_sword", () -> new ZeldrisSword(NightmareToolTiers.DEMON_TREASURES, 160, 3.0f, new Item.Properties().stacksTo(1)));

    /**
     * Another id-only holder like the one above. Calling get() before an item exists under
     * trnightmare:courechouse fails.
     */
    public static final DeferredItem<LegendWeaponItem> COURECHOUSE = DeferredItem.createItem(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "courechouse")
    );

    /**
     * Uses the Tensura HIHIIROKANE tier rather than a NightmareToolTiers one, with the same 160
     * and 3.0f numbers as the Zeldris sword.
     */
    public static final DeferredItem<DemonKingSword> DEMON_KING_SWORD =
            ITEMS.register("demon_king_sword", () -> new DemonKingSword(TensuraToolTiers.HIHIIROKANE, 160, 3.0f, new Item.Properties().stacksTo(1)));
    
	/**
	 * Registered under the id the_world; the field name carries the extra _SWORD. It shares tier,
	 * numbers and a 10000 durability with the_asura.
	 */
	public static final DeferredItem<TheWorldSword> THE_WORLD_SWORD =
			ITEMS.register("the_world", () -> new TheWorldSword(NightmareToolTiers.DIVINE_TOOLS, 103, -2.5F, new Item.Properties().stacksTo(1).durability(10000)));
    
	public static final DeferredItem<TheAsuraSword> THE_ASURA_SWORD =
			ITEMS.register("the_asura", () -> new TheAsuraSword(NightmareToolTiers.DIVINE_TOOLS, 103, -2.5F, new Item.Properties().stacksTo(1).durability(10000)));
    
	/**
	 * The id is excalibur even though the field is spelled EXCALIBURN_SWORD.
	 */
	public static final DeferredItem<Excalibur> EXCALIBURN_SWORD =
			ITEMS.register("excalibur", () -> new Excalibur(NightmareToolTiers.DIVINE_TOOLS, 260, 3.0F, new Item.Properties().stacksTo(1).durability(10000)));
    
	public static final DeferredItem<Caliburn> CALIBURN_SWORD =
			ITEMS.register("caliburn", () -> new Caliburn(NightmareToolTiers.DIVINE_TOOLS, 260, 3.0F, new Item.Properties().stacksTo(1).durability(10000)));
    
	/**
	 * This constructor takes an extra int (5) after the float, unlike the four-argument swords
	 * above.
	 */
	public static final DeferredItem<NodensScythe> NODENS_SCYTHE =
			ITEMS.register("nodens_scythe", () -> new NodensScythe(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5, new Item.Properties().stacksTo(1).durability(2400)));
    
	/**
	 * Same arguments as the scythe except durability, which is 100000 against the scythe's 2400.
	 */
	public static final DeferredItem<NodensTheWorld> NODENS_WORLD =
			ITEMS.register("nodens_the_world", () -> new NodensTheWorld(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5, new Item.Properties().stacksTo(1).durability(100000)));


	//?FateItems
	public static final DeferredItem<ArkSwordItem> ARK =
			ITEMS.register("ark", ArkSwordItem::new);
    
	/**
	 * Items registered with a constructor reference build all their settings inside their own
	 * class, so nothing about them is configured here.
	 */
	public static final DeferredItem<MemorySwordItem> MEMORY =
			ITEMS.register("memory", MemorySwordItem::new);
    /**
     * Same pattern: tier and properties come from CrescentRoseItem's no-argument constructor.
     */
    public static final DeferredItem<CrescentRoseItem> CRESCENT_ROSE =
			ITEMS.register("crescent_rose", CrescentRoseItem::new);
    
	/**
	 * The bow Invasion summons; Herritt looks it up by this id.
	 */
	public static final DeferredItem<HerrittItem> HERRITT =
			ITEMS.register("herritt", () -> new HerrittItem());
    
	/**
	 * Registered by constructor reference, so its settings live in BaalSwordItem.
	 */
	public static final DeferredItem<BaalSwordItem> BAAL_SWORD =
			ITEMS.register("baal_sword", BaalSwordItem::new);
    
	/**
	 * Same no-argument pattern for the corrupted grail.
	 */
	public static final DeferredItem<CorruptedGrailItem> CORRUPTED_GRAIL =
			ITEMS.register("corrupted_grail", CorruptedGrailItem::new);
    
	/**
	 * This and the next four ids each get a separate GenesisSwordItem instance from the same
	 * no-argument constructor; here they differ only by registry id.
	 */
	public static final DeferredItem<GenesisSwordItem> DHARMA =
			ITEMS.register("dharma", GenesisSwordItem::new);
    
	/**
	 * Second of the five GenesisSwordItem ids.
	 */
	public static final DeferredItem<GenesisSwordItem> ARTHA_CANE =
			ITEMS.register("artha_cane", GenesisSwordItem::new);
    
	/**
	 * Third of the five; it sits next to artha_cane, but nothing here links the two.
	 */
	public static final DeferredItem<GenesisSwordItem> ARTHA_SWORD =
			ITEMS.register("artha_sword", GenesisSwordItem::new);
    
	/**
	 * Fourth of the five GenesisSwordItem ids.
	 */
	public static final DeferredItem<GenesisSwordItem> DEVA =
			ITEMS.register("deva", GenesisSwordItem::new);
    
	/**
	 * Last of the five.
	 */
	public static final DeferredItem<GenesisSwordItem> KAMA =
			ITEMS.register("kama", GenesisSwordItem::new);
    
	/**
	 * The ids are spelled reinhard_ without the t. The locked form is a separate item with 40 and
	 * 10000 durability.
	 */
	public static final DeferredItem<ReinhardtLongSwordLock> REINHARDT_SWORD_LOCKED =
			ITEMS.register("reinhard_locked", () -> new ReinhardtLongSwordLock(TensuraToolTiers.HIHIIROKANE, 40, 3.0F, 5, new Item.Properties().stacksTo(1).durability(10000)));
    
	/**
	 * The unlocked form passes 180 and 2400 durability, so a swap between the two items changes
	 * both numbers.
	 */
	public static final DeferredItem<ReinhardtLongSwordUnlock> REINHARDT_SWORD_UNLOCKED =
			ITEMS.register("reinhard_unlocked", () -> new ReinhardtLongSwordUnlock(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5, new Item.Properties().stacksTo(1).durability(2400)));
    
	/**
	 * Settings come from Terrablade's own constructor.
	 */
	public static final DeferredItem<Terrablade> TERRABLADE =
			ITEMS.register("terrablade", Terrablade::new);
    
	/**
	 * Sealed and unsealed are two distinct items with their own ids.
	 */
	public static final DeferredItem<EndingSealedItem> ENDING_SEALED =
			ITEMS.register("ending_sealed_sword", EndingSealedItem::new);
    
	/**
	 * Counterpart of the sealed sword, again built with no arguments.
	 */
	public static final DeferredItem<EndingUnsealedItem> ENDING_UNSEALED =
			ITEMS.register("ending_unsealed_sword", EndingUnsealedItem::new);
    
	/**
	 * Kanshou and Bakuya are registered as two separate items.
	 */
	public static final DeferredItem<KanshouItem> KANSHOU =
			ITEMS.register("kanshou", KanshouItem::new);
    
	/**
	 * The partner item of kanshou, also built with no arguments.
	 */
	public static final DeferredItem<BakuyaItem> BAKUYA =
			ITEMS.register("bakuya", BakuyaItem::new);
	
	/**
	 * Built with default Item.Properties, so unlike most entries here it keeps the default stack
	 * size.
	 */
	public static final DeferredItem<EvilAttributeStickItem> EVIL_ATTRIBUTE_STICK =
            ITEMS.register("evil_attribute_stick",
					() -> new EvilAttributeStickItem(new Item.Properties()));

	/**
	 * Limited to one per stack.
	 */
	public static final DeferredItem<HeroicMemoryItem> HEROIC_MEMORY =
            ITEMS.register("heroic_memory",
					() -> new HeroicMemoryItem(new Item.Properties().stacksTo(1)));

	// Gilgamesh set
	public static final DeferredItem<GilgameshGenesisWeaponItem> GILGAMESH_EA =
			ITEMS.register("gilgamesh_ea", GilgameshGenesisWeaponItem::new);

	/**
	 * Uses its own class, GilgameshGenesisAxeItem, separate from the EA weapon's class.
	 */
	public static final DeferredItem<GilgameshGenesisAxeItem> GILGAMESH_MARDUK_AXE =
			ITEMS.register("gilgamesh_marduk_axe", GilgameshGenesisAxeItem::new);

	/**
	 * Registered among the Gilgamesh set but built from MysticCodeBookItem's no-argument
	 * constructor.
	 */
	public static final DeferredItem<MysticCodeBookItem> MYSTIC_CODE_BOOK =
			ITEMS.register("mystic_code_book", MysticCodeBookItem::new);

	/**
	 * The four armor pieces share one class and differ only by the ArmorItem.Type slot passed in.
	 */
	public static final DeferredItem<GilgameshArmorItem> GILGAMESH_HELMET =
			ITEMS.register("gilgamesh_helmet", () -> new GilgameshArmorItem(ArmorItem.Type.HELMET));
	/**
	 * Chestplate slot.
	 */
	public static final DeferredItem<GilgameshArmorItem> GILGAMESH_CHESTPLATE =
			ITEMS.register("gilgamesh_chestplate", () -> new GilgameshArmorItem(ArmorItem.Type.CHESTPLATE));
	/**
	 * Leggings slot.
	 */
	public static final DeferredItem<GilgameshArmorItem> GILGAMESH_LEGGINGS =
			ITEMS.register("gilgamesh_leggings", () -> new GilgameshArmorItem(ArmorItem.Type.LEGGINGS));
	/**
	 * Boots slot, the last of the four.
	 */
	public static final DeferredItem<GilgameshArmorItem> GILGAMESH_BOOTS =
			ITEMS.register("gilgamesh_boots", () -> new GilgameshArmorItem(ArmorItem.Type.BOOTS));

    /**
     * Settings come from JusticeRevolverItem's own constructor.
     */
    public static final DeferredItem<JusticeRevolverItem> JUSTICE_REVOLVER =
            ITEMS.register("justice_revolver", JusticeRevolverItem::new);

    /**
     * Settings come from ChaosSaberItem's own constructor.
     */
    public static final DeferredItem<ChaosSaberItem> CHAOS_SABER =
            ITEMS.register("chaos_saber", ChaosSaberItem::new);

    /**
     * One class serves the whole frozen family, and the Kind constant picks the form.
     */
    public static final DeferredItem<FrozenWeaponItem> FROZEN_SCYTHE =
            ITEMS.register("frozen_scythe", () -> new FrozenWeaponItem(FrozenWeaponItem.Kind.SCYTHE));
    /**
     * Gauntlets form of the frozen family.
     */
    public static final DeferredItem<FrozenWeaponItem> FROZEN_GAUNTLETS =
            ITEMS.register("frozen_gauntlets", () -> new FrozenWeaponItem(FrozenWeaponItem.Kind.GAUNTLETS));
    /**
     * Longsword form of the frozen family.
     */
    public static final DeferredItem<FrozenWeaponItem> FROZEN_LONGSWORD =
            ITEMS.register("frozen_longsword", () -> new FrozenWeaponItem(FrozenWeaponItem.Kind.LONGSWORD));
    /**
     * The blood family follows the same single-class, Kind-per-item pattern with four forms.
     */
    public static final DeferredItem<BloodWeaponItem> BLOOD_SCYTHE =
			ITEMS.register("blood_scythe", () -> new BloodWeaponItem(BloodWeaponItem.Kind.SCYTHE));
    /**
     * Spear form.
     */
    public static final DeferredItem<BloodWeaponItem> BLOOD_SPEAR =
			ITEMS.register("blood_spear", () -> new BloodWeaponItem(BloodWeaponItem.Kind.SPEAR));
    /**
     * Daggers form.
     */
    public static final DeferredItem<BloodWeaponItem> BLOOD_DAGGERS =
			ITEMS.register("blood_daggers", () -> new BloodWeaponItem(BloodWeaponItem.Kind.DAGGERS));
    /**
     * Greatsword form, the last of the four blood items.
     */
    public static final DeferredItem<BloodWeaponItem> BLOOD_GREATSWORD =
			ITEMS.register("blood_greatsword", () -> new BloodWeaponItem(BloodWeaponItem.Kind.GREATSWORD));

    /**
     * Settings come from ChaosBusterItem's own constructor.
     */
    public static final DeferredItem<ChaosBusterItem> CHAOS_BUSTER =
            ITEMS.register("chaos_buster", ChaosBusterItem::new);

    /**
     * Settings come from DarrenheartItem's own constructor.
     */
    public static final DeferredItem<DarrenheartItem> DARRENHEART =
            ITEMS.register("darrenheart", DarrenheartItem::new);



    //?Fandom Armory Weapons
    public static final List<DeferredItem<ArmoryWeaponItem>> ARMORY = ArmoryWeapons.register(ITEMS);
	/**
	 * These helpers add entries straight onto ITEMS while the class initializes, so their ids
	 * share the namespace and must not repeat any id registered above; a deferred register rejects
	 * duplicate names.
	 */
	public static final List<DeferredItem<LegendWeaponItem>> LEGENDS = ArmoryWeapons.registerLegends(ITEMS);
	/**
	 * Runs after the two lists above, in field order, and also registers onto the shared ITEMS.
	 */
	public static final List<DeferredItem<ArmoryArmorItem>> ARMORY_ARMOR = ArmoryWeapons.registerArmor(ITEMS);
	/**
	 * Each returned list holds the holders in the order the helper registered them.
	 */
	public static final List<DeferredItem<RegaliaArmorItem>> REGALIA = ArmoryWeapons.registerRegalia(ITEMS);
	/**
	 * Still part of class initialization, so these entries are queued before register attaches
	 * ITEMS to the bus.
	 */
	public static final List<DeferredItem<SermonSwordItem>> SERMON_SWORDS =
			ArmoryWeapons.registerSermon(ITEMS);
	/** The smithing schematics for the fandom armory gear. */
	public static final List<DeferredItem<SmithingSchematicItem>> GEAR_SCHEMATICS =
			ArmoryWeapons.registerSchematics(ITEMS);
}
