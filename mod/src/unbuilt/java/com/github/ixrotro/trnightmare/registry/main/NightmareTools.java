/*
 * Creates a Forge deferred item register under the "trnightmare" namespace and adds one entry per
 * weapon to it, each built by a supplier from a Tensura tool tier, numeric arguments and an
 * Item.Properties chain. The register only takes effect once register is called with the mod event
 * bus. Forge then runs every supplier during its item registry event and fills the matching
 * RegistryObject field. The class annotation marks it for ManasCore item model generation.
 */
package com.github.ixrotro.trnightmare.registry.main;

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
import com.github.ixrotro.trnightmare.main.weapon.Terrablade;
import com.github.ixrotro.trnightmare.main.weapon.TheAsuraSword;
import com.github.ixrotro.trnightmare.main.weapon.TheWorldSword;
import com.github.ixrotro.trnightmare.main.weapon.ZeldrisSword;
import com.github.ixrotro.trnightmare.main.weapon.ark;
import com.github.manasmods.manascore.api.data.gen.annotation.GenerateItemModels;
import com.github.manasmods.tensura.item.TensuraToolTiers;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@GenerateItemModels
public class NightmareTools {
    /**
     * Hooks the deferred register to the given mod event bus so its entries are created when Forge
     * registers items; without this call none of the fields below would ever be filled.
     */
    public static void register(IEventBus modEventBus) {
        registry.register(modEventBus);
    }

    /**
     * Must stay above the RegistryObject fields, because static fields initialize top to bottom
     * and each of them calls registry.register; declared below them it would still be null and
     * class loading would fail with a NullPointerException.
     */
    private static final DeferredRegister<Item> registry = DeferredRegister.create(ForgeRegistries.ITEMS, "trnightmare");
    /**
     * The handheld texture model marker sits on this field alone, so DRAGON_SEAL is the only entry
     * given that model shape by the generator.
     */
    @GenerateItemModels.SingleHandheldTextureModel
    public static final RegistryObject<DragonSeal> DRAGON_SEAL = registry.register("dragon_seal", () -> new DragonSeal(TensuraToolTiers.LOW_MAGISTEEL, 60, 1.8F, new Item.Properties().m_41487_(1)));
    /**
     * The lambda runs later, inside the registry event, not when this class loads, so the weapon
     * object is built only once Forge asks for it.
     */
    public static final RegistryObject<DivineAxeRhitta> DIVINE_AXE_RHITTA = registry.register("divine_axe_rhitta", () -> new DivineAxeRhitta(TensuraToolTiers.HIHIIROKANE, 120, 1F, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<GalandHalberd> GALAND_HALBERD = registry.register("galand_halberd", () -> new GalandHalberd(TensuraToolTiers.HIHIIROKANE, 99, 1F, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<LostvayneSword> LOSTVAYNE_SWORD = registry.register("lostvayne_sword", () -> new LostvayneSword(TensuraToolTiers.HIHIIROKANE, 100, 3.0F, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<ZeldrisSword> ZELDRIS_SWORD = registry.register("zeldris_sword", () -> new ZeldrisSword(TensuraToolTiers.HIHIIROKANE, 160, 3.0F, new Item.Properties().m_41487_(1)));
    /**
     * Typed as SwordItem rather than Courechouse, so code reading this field sees only SwordItem
     * methods unless it casts.
     */
    public static final RegistryObject<SwordItem> COURECHOUSE = registry.register("courechouse", () -> new Courechouse(TensuraToolTiers.HIHIIROKANE, 160, 3.0F, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<DemonKingSword> DEMON_KING_SWORD = registry.register("demon_king_sword", () -> new DemonKingSword(TensuraToolTiers.HIHIIROKANE, 160, 3.0F, new Item.Properties().m_41487_(1)));
    /**
     * The string is the item id used in saves, commands and resource paths, independent of the
     * Java field name. From here on, constructors take an extra int argument and the properties
     * chain has a second call.
     */
    public static final RegistryObject<TheWorldSword> THE_WORLD_SWORD = registry.register("the_world", () -> new TheWorldSword(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(10000)));
    public static final RegistryObject<TheAsuraSword> THE_ASURA_SWORD = registry.register("the_asura", () -> new TheAsuraSword(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(10000)));
    public static final RegistryObject<Excalibur> EXCALIBURN_SWORD = registry.register("excalibur", () -> new Excalibur(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(10000)));
    public static final RegistryObject<Caliburn> CALIBURN_SWORD = registry.register("caliburn", () -> new Caliburn(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(10000)));
    public static final RegistryObject<NodensScythe> NODENS_SCYTHE = registry.register("nodens_scythe", () -> new NodensScythe(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(2400)));
    public static final RegistryObject<NodensTheWorld> NODENS_WORLD = registry.register("nodens_the_world", () -> new NodensTheWorld(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(100000)));
    public static final RegistryObject<ark> ARK = registry.register("ark", () -> new ark(TensuraToolTiers.HIHIIROKANE, 260, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(10000)));
    /**
     * Locked and unlocked are two separate items with their own ids and differing arguments, so an
     * item of one is never the other.
     */
    public static final RegistryObject<ReinhardtLongSwordLock> REINHARDT_SWORD_LOCKED = registry.register("reinhard_locked", () -> new ReinhardtLongSwordLock(TensuraToolTiers.HIHIIROKANE, 40, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(10000)));
    public static final RegistryObject<ReinhardtLongSwordUnlock> REINHARDT_SWORD_UNLOCKED = registry.register("reinhard_unlocked", () -> new ReinhardtLongSwordUnlock(TensuraToolTiers.HIHIIROKANE, 180, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(2400)));
    /**
     * A new weapon is added as another entry here with its own lowercase id; Forge rejects a name
     * already registered in this register.
     */
    public static final RegistryObject<Terrablade> TERRABLADE = registry.register("terrablade", () -> new Terrablade(TensuraToolTiers.HIHIIROKANE, 70, 3.0F, 5, new Item.Properties().m_41487_(1).m_41503_(100000)));
}
