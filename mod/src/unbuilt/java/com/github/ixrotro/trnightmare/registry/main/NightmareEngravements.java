/*
 * Registers the mod's engraving enchantments in Forge's enchantment registry under the
 * "trnightmare" namespace, using one deferred register. Each public field is a RegistryObject
 * handle that is queued while the class initializes. Its enchantment is built by the constructor
 * reference only when Forge later fires the registry event, and the handle can be read only after
 * that. init must be called with the mod event bus during mod construction, before that event, or
 * none of these entries reach the registry. Other code reads the enchantments through these
 * handles rather than constructing them.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.enchantment.AegisEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.ArmorBreakerEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.BlackBladeEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.BoonOfTheWorkerEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.CharityEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.CorrosiveWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.DarknessWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.DrillTipEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.ElementalPiercingEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.EnvyEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.FlameWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.GenesisGradeEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.GenesisGuardEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.GluttonyEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.GodGradeEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.GodlyEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.GravityWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.GreedyEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.HopeEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.IceWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.JusticeEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.KnowledgeEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.LifeEaterEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.LightWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.LustEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.NuclearWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.PatienceEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.PrideEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.PurityEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.ReaperEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.ReaverEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.SlothEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.SoulBoundEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.StormWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.StormbringerEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.VowEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.WindWeaponEnchantment;
import com.github.ixrotro.trnightmare.main.enchantment.WrathEnchantment;
import com.github.manasmods.tensura.enchantment.EngravingEnchantment;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NightmareEngravements {
    /**
     * Calling init is what loads this class, so every field initializer below has already queued
     * its entry by the time the register is attached to the bus.
     */
    public static void init(IEventBus modEventBus) {
        registry.register(modEventBus);
    }

    /**
     * Static fields initialize in textual order, so this declaration must stay above every
     * RegistryObject field. If it were moved below them, their initializers would call register on
     * a null reference and class loading would fail. The namespace prefixes every id in this
     * class, so "life_eater" becomes "trnightmare:life_eater".
     */
    private static final DeferredRegister<Enchantment> registry = DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "trnightmare");

    /**
     * The string is the registry id that enchanted items are saved under, so renaming it detaches
     * the enchantment from anything already stored under the old id. Field names are free to
     * differ from ids. The handle is typed as EngravingEnchantment, so callers see only that base
     * type's members unless they cast.
     */
    public static final RegistryObject<EngravingEnchantment> LIFE_EATER =
            registry.register("life_eater", LifeEaterEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> AEGIS =
            registry.register("aegis", AegisEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> REAPER =
            registry.register("reaper", ReaperEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> ELEMENTAL_PIERCE =
            registry.register("elemental_pierce", ElementalPiercingEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> ICE_WEAPON =
            registry.register("ice_weapon", IceWeaponEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> NUCLEAR_WEAPON =
            registry.register("nuclear_weapon", NuclearWeaponEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> REAVER =
            registry.register("reaver", ReaverEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> GREEDY =
            registry.register("greedy", GreedyEnchantment::new);

    /**
     * Registered as "drill_tip" while the field is DRILLTIP, so code that looks this enchantment
     * up by id needs the underscored form.
     */
    public static final RegistryObject<EngravingEnchantment> DRILLTIP =
            registry.register("drill_tip", DrillTipEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> GODLY =
            registry.register("godly", GodlyEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> PRIDE =
            registry.register("pride", PrideEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> ENVY =
            registry.register("envy", EnvyEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> GLUTTONY =
            registry.register("gluttony", GluttonyEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> BLACK_BLADE =
            registry.register("black_blade", BlackBladeEnchantment::new);


    public static final RegistryObject<EngravingEnchantment> SLOTH =
            registry.register("sloth", SlothEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> LUST =
            registry.register("lust", LustEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> WRATH =
            registry.register("wrath", WrathEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> BOON_OF_THE_WORKER =
            registry.register("boon_of_the_worker", BoonOfTheWorkerEnchantment::new);

    /**
     * The id is "vows" although the class is VowEnchantment, and lookups by id must use the id
     * string.
     */
    public static final RegistryObject<EngravingEnchantment> VOWS =
            registry.register("vows", VowEnchantment::new);


    public static final RegistryObject<EngravingEnchantment> KNOWLEDGE =
            registry.register("knowledge", KnowledgeEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> PURITY =
            registry.register("purity", PurityEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> CHARITY =
            registry.register("charity", CharityEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> PATIENCE =
            registry.register("patience", PatienceEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> JUSTICE =
            registry.register("justice", JusticeEnchantment::new);

    public static final RegistryObject<EngravingEnchantment> HOPE =
            registry.register("hope", HopeEnchantment::new);


    /**
     * From here on each handle is typed by its concrete class rather than EngravingEnchantment, so
     * callers can reach that subclass's own methods through get() without a cast. The supplier's
     * product must match the declared type parameter for this to compile.
     */
    public static final RegistryObject<SoulBoundEnchantment> SOUL_BIND =
            registry.register("soul_bind", SoulBoundEnchantment::new);

    public static final RegistryObject<GenesisGradeEnchantment> GENESIS_GRADE =
            registry.register("genesis_grade", GenesisGradeEnchantment::new);

    public static final RegistryObject<ArmorBreakerEnchantment> ARMOR_BREAKER =
	        registry.register("armor_breaker", ArmorBreakerEnchantment::new);
	
	public static final RegistryObject<CorrosiveWeaponEnchantment> CORROSIVE_WEAPON =
	        registry.register("corrosive_weapon", CorrosiveWeaponEnchantment::new);
	
	public static final RegistryObject<DarknessWeaponEnchantment> DARKNESS_WEAPON =
	        registry.register("darkness_weapon", DarknessWeaponEnchantment::new);
	
	public static final RegistryObject<FlameWeaponEnchantment> FLAME_WEAPON =
	        registry.register("flame_weapon", FlameWeaponEnchantment::new);
	
	public static final RegistryObject<GodGradeEnchantment> GOD_GRADE =
	        registry.register("god_grade", GodGradeEnchantment::new);
	
	public static final RegistryObject<GravityWeaponEnchantment> GRAVITY_WEAPON =
	        registry.register("gravity_weapon", GravityWeaponEnchantment::new);
	
	public static final RegistryObject<LightWeaponEnchantment> LIGHT_WEAPON =
	        registry.register("light_weapon", LightWeaponEnchantment::new);
	
	public static final RegistryObject<StormbringerEnchantment> STORMBRINGER =
	        registry.register("stormbringer", StormbringerEnchantment::new);
	
	public static final RegistryObject<StormWeaponEnchantment> STORM_WEAPON =
	        registry.register("storm_weapon", StormWeaponEnchantment::new);
	
	public static final RegistryObject<WindWeaponEnchantment> WIND_WEAPON =
	        registry.register("wind_weapon", WindWeaponEnchantment::new);
	
	/**
	 * Like every field above, this supplier is not called until the registry event, so the
	 * GenesisGuardEnchantment constructor runs then and not at class load.
	 */
	public static final RegistryObject<GenesisGuardEnchantment> GENESIS_GUARD =
	        registry.register("genesis_guard", GenesisGuardEnchantment::new);
}
