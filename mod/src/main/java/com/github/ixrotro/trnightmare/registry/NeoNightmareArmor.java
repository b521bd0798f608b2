/*
 * Registers twelve armor items through its own item register in the "trnightmare" namespace: four
 * pieces each for the beater, cliche and crimson sets. Every piece gets the same HIHIIROKANE
 * material from the Tensura armor materials, a stack limit of one and the value 45, so the sets
 * differ only in the classes constructed. Nothing is registered until register attaches the
 * register to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.item.armor.beater.BeaterBoots;
import com.github.ixrotro.trnightmare.item.armor.beater.BeaterChest;
import com.github.ixrotro.trnightmare.item.armor.beater.BeaterHelm;
import com.github.ixrotro.trnightmare.item.armor.beater.BeaterLeggings;
import com.github.ixrotro.trnightmare.item.armor.cliche.ClicheBoots;
import com.github.ixrotro.trnightmare.item.armor.cliche.ClicheChest;
import com.github.ixrotro.trnightmare.item.armor.cliche.ClicheHelm;
import com.github.ixrotro.trnightmare.item.armor.cliche.ClicheLeggings;
import com.github.ixrotro.trnightmare.item.armor.crimson.CrimsonBoots;
import com.github.ixrotro.trnightmare.item.armor.crimson.CrimsonChest;
import com.github.ixrotro.trnightmare.item.armor.crimson.CrimsonHelm;
import com.github.ixrotro.trnightmare.item.armor.crimson.CrimsonLeggings;

import io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NeoNightmareArmor {

	/**
	 * Public and separate from any other item register in this namespace; NeoForge accepts several
	 * registers for one namespace, but an id registered twice across them fails registration.
	 */
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");
	
	/**
	 * Each supplier builds a fresh Item.Properties and runs only while the item registry is being
	 * populated, so the armor classes are not constructed when this class loads.
	 */
	public static final DeferredItem<BeaterBoots> BEATER_BOOTS = ITEMS.register("beater_boots",
            () -> new BeaterBoots(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<BeaterLeggings> BEATER_LEGGINGS = ITEMS.register("beater_leggings",
            () -> new BeaterLeggings(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<BeaterChest> BEATER_CHESTPLATE = ITEMS.register("beater_chestplate",
            () -> new BeaterChest(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	/**
	 * Field names use HELM and CHESTPLATE, while the registered ids spell out "helmet" and
	 * "chestplate"; lookups by id must use the id strings, not the field names.
	 */
	public static final DeferredItem<BeaterHelm> BEATER_HELM = ITEMS.register("beater_helmet",
            () -> new BeaterHelm(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<ClicheBoots> CLICHE_BOOTS = ITEMS.register("cliche_boots",
            () -> new ClicheBoots(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<ClicheLeggings> CLICHE_LEGGINGS = ITEMS.register("cliche_leggings",
            () -> new ClicheLeggings(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<ClicheChest> CLICHE_CHESTPLATE = ITEMS.register("cliche_chestplate",
            () -> new ClicheChest(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<ClicheHelm> CLICHE_HELM = ITEMS.register("cliche_helmet",
            () -> new ClicheHelm(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
	
	public static final DeferredItem<CrimsonBoots> CRIMSON_BOOTS = ITEMS.register("crimson_boots",
            () -> new CrimsonBoots(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<CrimsonLeggings> CRIMSON_LEGGINGS = ITEMS.register("crimson_leggings",
            () -> new CrimsonLeggings(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<CrimsonChest> CRIMSON_CHESTPLATE = ITEMS.register("crimson_chestplate",
            () -> new CrimsonChest(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
	public static final DeferredItem<CrimsonHelm> CRIMSON_HELM = ITEMS.register("crimson_helmet",
            () -> new CrimsonHelm(TensuraArmorMaterials.HIHIIROKANE, new Item.Properties().stacksTo(1), 45));
    
    
    /**
     * Must be called on the mod event bus during mod construction, before the item registry event,
     * or every DeferredItem here stays unbound and get on it fails.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
	}
}
