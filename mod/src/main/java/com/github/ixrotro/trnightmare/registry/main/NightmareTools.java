/*
 * Declares the mod's weapons and one utility item on a single deferred item register and gives
 * each one a typed handle. Each entry pairs a registry path with a supplier. The supplier, and
 * with it the item constructor, only runs when the item registry event fires, which needs register
 * to have attached ITEMS to the mod event bus first. Other code, such as the creative tab in
 * NightmareTabs, reaches the items through each handle's get(), which is only valid once that
 * registration has happened.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.gear.Terrablade;
import com.github.ixrotro.trnightmare.main.item.EvilAttributeStickItem;
import com.github.ixrotro.trnightmare.main.weapon.Caliburn;
import com.github.ixrotro.trnightmare.main.weapon.Courechouse;
import com.github.ixrotro.trnightmare.main.weapon.DemonKingSword;
import com.github.ixrotro.trnightmare.main.weapon.DivineAxeRhitta;
import com.github.ixrotro.trnightmare.main.weapon.DragonSeal;
import com.github.ixrotro.trnightmare.main.weapon.Excalibur;
import com.github.ixrotro.trnightmare.main.weapon.GalandHalberd;
import com.github.ixrotro.trnightmare.main.weapon.LostvayneSword;
import com.github.ixrotro.trnightmare.main.weapon.NodensScythe;
import com.github.ixrotro.trnightmare.main.weapon.NodensTheWorld;
import com.github.ixrotro.trnightmare.main.weapon.ReinhardtLongSwordLock;
import com.github.ixrotro.trnightmare.main.weapon.ReinhardtLongSwordUnlock;
import com.github.ixrotro.trnightmare.main.weapon.TheAsuraSword;
import com.github.ixrotro.trnightmare.main.weapon.TheWorldSword;
import com.github.ixrotro.trnightmare.main.weapon.ZeldrisSword;
import com.github.ixrotro.trnightmare.main.weapon.ark;

import io.github.manasmods.tensura.item.TensuraToolTiers;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registry handles; the handles exist as soon as the class loads, but the items
 * behind them do not.
 */
public class NightmareTools {
    /**
     * Every item id below takes this namespace, so dragon_seal becomes trnightmare:dragon_seal;
     * NightmareTabs and UltimateSkills use the same string for their own registers.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The path string, not the field name, is the item's id, and saved stacks are looked up by
     * that id. Renaming a path therefore orphans items already placed in worlds. The lambda delays
     * construction until registration.
     */
    public static final DeferredItem<DragonSeal> DRAGON_SEAL =
            ITEMS.register(
                    "dragon_seal",
                    () -> new DragonSeal(
                            TensuraToolTiers.LOW_MAGISTEEL, // tier
                            60,                               // base damage
                            1.8f,                             // attack speed
                            new Item.Properties().stacksTo(1)
                    )
            );

    /**
     * Same argument order as DRAGON_SEAL (tier, base damage, attack speed, properties); here that
     * is 120 damage at attack speed 1.
     */
    public static final DeferredItem<DivineAxeRhitta> DIVINE_AXE_RHITTA =
            ITEMS.register(
                    "divine_axe_rhitta",
                    () -> new DivineAxeRhitta(
                            TensuraToolTiers.HIHIIROKANE,
                            120,
                            1f,
                            new Item.Properties().stacksTo(1)
                    )
            );

    public static final DeferredItem<GalandHalberd> GALAND_HALBERD =
            ITEMS.register(
                    "galand_halberd",
                    () -> new GalandHalberd(
                            TensuraToolTiers.HIHIIROKANE,
                            99,
                            1f,
                            new Item.Properties().stacksTo(1)
                    )
            );

    public static final DeferredItem<LostvayneSword> LOSTVAYNE_SWORD =
            ITEMS.register(
                    "lostvayne_sword",
                    () -> new LostvayneSword(
                            TensuraToolTiers.HIHIIROKANE,
                            100,
                            3f,
                            new Item.Properties().stacksTo(1)
                    )
            );

    public static final DeferredItem<ZeldrisSword> ZELDRIS_SWORD =
            ITEMS.register(
                    "zeldris_sword",
                    () -> new ZeldrisSword(
                            TensuraToolTiers.HIHIIROKANE,
                            160,
                            3f,
                            new Item.Properties().stacksTo(1)
                    )
            );

    /**
     * Typed as DeferredItem<SwordItem> even though it builds a Courechouse, so get() returns a
     * SwordItem. Callers need a cast to reach members that only Courechouse has, and Courechouse
     * has to extend SwordItem for this to compile.
     */
    public static final DeferredItem<SwordItem> COURECHOUSE =
            ITEMS.register(
                    "courechouse",
                    () -> new Courechouse(
                            TensuraToolTiers.HIHIIROKANE,
                            160,
                            3f,
                            new Item.Properties().stacksTo(1)
                    )
            );

    public static final DeferredItem<DemonKingSword> DEMON_KING_SWORD =
            ITEMS.register(
                    "demon_king_sword",
                    () -> new DemonKingSword(
                            TensuraToolTiers.HIHIIROKANE,
                            160,
                            3f,
                            new Item.Properties().stacksTo(1)
                    )
            );

    /**
     * From here on the constructors take an extra int between attack speed and properties, and the
     * properties set an explicit durability (10000 here) on top of stacksTo(1). The id is
     * the_world, not the field name.
     */
    public static final DeferredItem<TheWorldSword> THE_WORLD_SWORD =
            ITEMS.register(
                    "the_world",
                    () -> new TheWorldSword(
                            TensuraToolTiers.HIHIIROKANE,
                            260,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(10000)
                    )
            );

    public static final DeferredItem<TheAsuraSword> THE_ASURA_SWORD =
            ITEMS.register(
                    "the_asura",
                    () -> new TheAsuraSword(
                            TensuraToolTiers.HIHIIROKANE,
                            260,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(10000)
                    )
            );

    /**
     * The field says EXCALIBURN but the id is excalibur; Java code refers to the field, while
     * saves and data files refer to the id.
     */
    public static final DeferredItem<Excalibur> EXCALIBURN_SWORD =
            ITEMS.register(
                    "excalibur",
                    () -> new Excalibur(
                            TensuraToolTiers.HIHIIROKANE,
                            260,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(10000)
                    )
            );

    public static final DeferredItem<Caliburn> CALIBURN_SWORD =
            ITEMS.register(
                    "caliburn",
                    () -> new Caliburn(
                            TensuraToolTiers.HIHIIROKANE,
                            260,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(10000)
                    )
            );

    /**
     * This item also provides the tab icon in NightmareTabs; its durability is 2400 rather than
     * 10000.
     */
    public static final DeferredItem<NodensScythe> NODENS_SCYTHE =
            ITEMS.register(
                    "nodens_scythe",
                    () -> new NodensScythe(
                            TensuraToolTiers.HIHIIROKANE,
                            180,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(2400)
                    )
            );

    /**
     * Durability 100000, ten times the 10000 that most entries here use.
     */
    public static final DeferredItem<NodensTheWorld> NODENS_WORLD =
            ITEMS.register(
                    "nodens_the_world",
                    () -> new NodensTheWorld(
                            TensuraToolTiers.HIHIIROKANE,
                            180,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(100000)
                    )
            );

    public static final DeferredItem<ark> ARK =
            ITEMS.register(
                    "ark",
                    () -> new ark(
                            TensuraToolTiers.HIHIIROKANE,
                            260,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(10000)
                    )
            );

    /**
     * The locked and unlocked Reinhardt swords are separate items with separate ids,
     * reinhard_locked and reinhard_unlocked, spelled without the t. The locked one has 40 base
     * damage and durability 10000, against 180 and 2400 for the unlocked one.
     */
    public static final DeferredItem<ReinhardtLongSwordLock> REINHARDT_SWORD_LOCKED =
            ITEMS.register(
                    "reinhard_locked",
                    () -> new ReinhardtLongSwordLock(
                            TensuraToolTiers.HIHIIROKANE,
                            40,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(10000)
                    )
            );

    public static final DeferredItem<ReinhardtLongSwordUnlock> REINHARDT_SWORD_UNLOCKED =
            ITEMS.register(
                    "reinhard_unlocked",
                    () -> new ReinhardtLongSwordUnlock(
                            TensuraToolTiers.HIHIIROKANE,
                            180,
                            3f,
                            5,
                            new Item.Properties().stacksTo(1).durability(2400)
                    )
            );

    /**
     * A constructor reference used as the supplier means Terrablade needs a no-argument
     * constructor.
     */
    public static final DeferredItem<Terrablade> TERRABLADE =
            ITEMS.register(
                    "terrablade",
                    // Terrablade sets its own tier, stack size and durability.
                    Terrablade::new
            );

    /**
     * Uses plain Item.Properties with no stacksTo call, so this item keeps the vanilla default
     * stack size, unlike the other entries here that pass stacksTo(1).
     */
    public static final DeferredItem<EvilAttributeStickItem> EVIL_ATTRIBUTE_STICK =
            ITEMS.register(
                    "evil_attribute_stick",
                    () -> new EvilAttributeStickItem(new Item.Properties())
            );

    /**
     * Attach exactly once, during mod construction; DeferredRegister refuses a second bus, and if
     * this call is skipped the items are never created.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
