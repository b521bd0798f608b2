/*
 * Declares the mod's weapon items through one DeferredRegister under the trnightmare namespace.
 * Each RegistryObject holds a supplier that builds its weapon only when Forge fires item
 * registration. ITEMS therefore has to be registered on the mod event bus before then, and the
 * fields can be resolved only afterwards. Every entry passes 1 to m_41487_ and uses
 * NIGHTMARE_WEAPONS_TAB. The first group of constructors takes a tier, an int and a float, while
 * the later group adds a fifth argument of 5 and also sets m_41503_.
 */
package com.github.ixrotro.trnightmare.main.items;

import com.github.ixrotro.trnightmare.TRNightmare;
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
import com.github.ixrotro.trnightmare.main.weapon.Terrablade;
import com.github.ixrotro.trnightmare.main.weapon.TheAsuraSword;
import com.github.ixrotro.trnightmare.main.weapon.TheWorldSword;
import com.github.ixrotro.trnightmare.main.weapon.ZeldrisSword;
import com.github.ixrotro.trnightmare.main.weapon.ark;
import com.github.manasmods.tensura.item.TensuraToolTiers;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NightmareWeapons {
    /**
     * Every name registered below becomes trnightmare:<name>, the id that saved worlds and
     * resource files use to find the item, so changing a name string changes the item's id.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "trnightmare");

    /**
     * This is the only weapon built on TensuraToolTiers.LOW_MAGISTEEL; every other entry uses
     * HIHIIROKANE.
     */
    public static final RegistryObject<Item> DRAGON_SEAL = ITEMS.register("dragon_seal",
            () -> new DragonSeal(TensuraToolTiers.LOW_MAGISTEEL, 60, 1.8F,
                    new Item.Properties().m_41487_(1).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));

    /**
     * These two entries take a float of 1.0F instead of the later entries' 3.0F, and differ from
     * each other only in the int argument, 120 here and 99 for the halberd.
     */
    public static final RegistryObject<Item> DIVINE_AXE_RHITTA = ITEMS.register("divine_axe_rhitta",
            () -> new DivineAxeRhitta(TensuraToolTiers.HIHIIROKANE, 120, 1.0F,
                    new Item.Properties().m_41487_(1).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    public static final RegistryObject<Item> GALAND_HALBERD = ITEMS.register("galand_halberd",
            () -> new GalandHalberd(TensuraToolTiers.HIHIIROKANE, 99, 1.0F,
                    new Item.Properties().m_41487_(1).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));

    /**
     * LOSTVAYNE_SWORD passes 100, while the next three share 160 and 3.0F, so those three are
     * identical apart from their item class and path.
     */
    public static final RegistryObject<Item> LOSTVAYNE_SWORD = ITEMS.register("lostvayne_sword",
            () -> new LostvayneSword(TensuraToolTiers.HIHIIROKANE, 100, 3.0F,
                    new Item.Properties().m_41487_(1).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    public static final RegistryObject<Item> ZELDRIS_SWORD = ITEMS.register("zeldris_sword",
            () -> new ZeldrisSword(TensuraToolTiers.HIHIIROKANE, 160, 3.0F,
                    new Item.Properties().m_41487_(1).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    public static final RegistryObject<Item> COURECHOUSE = ITEMS.register("courechouse",
            () -> new Courechouse(TensuraToolTiers.HIHIIROKANE, 160, 3.0F,
                    new Item.Properties().m_41487_(1).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    public static final RegistryObject<Item> DEMON_KING_SWORD = ITEMS.register("demon_king_sword",
            () -> new DemonKingSword(TensuraToolTiers.HIHIIROKANE, 160, 3.0F,
                    new Item.Properties().m_41487_(1).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));

    /**
     * From here on, each constructor takes an extra 5 and the properties add m_41503_. Field names
     * and registry paths can differ, as with THE_WORLD_SWORD registered as "the_world", so code
     * looks an item up by field while data files use the path.
     */
    public static final RegistryObject<Item> THE_WORLD_SWORD = ITEMS.register("the_world",
            () -> new TheWorldSword(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(10000).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    public static final RegistryObject<Item> THE_ASURA_SWORD = ITEMS.register("the_asura",
            () -> new TheAsuraSword(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(10000).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    /**
     * The field is EXCALIBURN_SWORD but the path is "excalibur", and only the path affects the id.
     */
    public static final RegistryObject<Item> EXCALIBURN_SWORD = ITEMS.register("excalibur",
            () -> new Excalibur(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(10000).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    public static final RegistryObject<Item> CALIBURN_SWORD = ITEMS.register("caliburn",
            () -> new Caliburn(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(10000).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    /**
     * NODENS_SCYTHE pairs 180 with m_41503_(2400), where NODENS_WORLD and TERRABLADE pass 100000
     * with the same 180.
     */
    public static final RegistryObject<Item> NODENS_SCYTHE = ITEMS.register("nodens_scythe",
            () -> new NodensScythe(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(2400).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    public static final RegistryObject<Item> NODENS_WORLD = ITEMS.register("nodens_the_world",
            () -> new NodensTheWorld(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(100000).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    /**
     * The class ark is named in lowercase and is used here as it stands.
     */
    public static final RegistryObject<Item> ARK = ITEMS.register("ark",
            () -> new ark(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(10000).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    /**
     * The registry path is "reinhard_locked", spelled differently from the field and class name,
     * so any reference to the item id must use the path exactly as written.
     */
    public static final RegistryObject<Item> REINHARDT_SWORD_LOCKED = ITEMS.register("reinhard_locked",
            () -> new ReinhardtLongSwordLock(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(10000).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
    /**
     * TERRABLADE repeats NODENS_WORLD's 180, 3.0F, 5 and m_41503_(100000), and differs only in
     * class and path.
     */
    public static final RegistryObject<Item> TERRABLADE = ITEMS.register("terrablade",
            () -> new Terrablade(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5,
                    new Item.Properties().m_41487_(1).m_41503_(100000).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB)));
}
