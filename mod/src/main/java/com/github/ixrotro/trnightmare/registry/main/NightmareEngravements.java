/*
 * Gives the mod's code handles to enchantments by key instead of registering any. Each public
 * constant comes from holder(), which pairs the trnightmare namespace with the given path in the
 * enchantment registry, so the constant points at whatever enchantment the loaded data defines
 * under that key. init() ignores the event bus it is given. It walks a fixed list of enchantment
 * classes and forces each one's static initialization in list order, which also loads this class,
 * so every holder exists once it returns. The class list and the holder list do not pair up one to
 * one.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.enchantment.*;

import java.lang.invoke.MethodHandles;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;

@SuppressWarnings("unused")
public class NightmareEngravements {

    /**
     * Nothing is registered, so calling this only forces the class to load and its holders to be
     * created, and the engraving classes to load so their static blocks register their on-hit
     * behaviours. Every enchantment named below must come from data under the trnightmare namespace.
     */
    public static void init(IEventBus modEventBus) {
        // Nothing is registered here; the holders below only look up existing enchantments.
        for (Class<?> engraving : List.of(
                LifeEaterEnchantment.class, AegisEnchantment.class, ReaperEnchantment.class,
                ElementalPiercingEnchantment.class, IceWeaponEnchantment.class, NuclearWeaponEnchantment.class,
                ReaverEnchantment.class, GreedyEnchantment.class, DrillTipEnchantment.class, GodlyEnchantment.class,
                PrideEnchantment.class, EnvyEnchantment.class, GluttonyEnchantment.class,
                BlackBladeEnchantment.class, SlothEnchantment.class, LustEnchantment.class, WrathEnchantment.class,
                BoonOfTheWorkerEnchantment.class, KnowledgeEnchantment.class, PurityEnchantment.class,
                CharityEnchantment.class, PatienceEnchantment.class, JusticeEnchantment.class, HopeEnchantment.class,
                ArmorBreakerEnchantment.class, CorrosiveWeaponEnchantment.class, DarknessWeaponEnchantment.class,
                FlameWeaponEnchantment.class, GravityWeaponEnchantment.class, LightWeaponEnchantment.class,
                StormbringerEnchantment.class, StormWeaponEnchantment.class, WindWeaponEnchantment.class,
                ArroganteEnchantment.class)) {
            // ensureInitialized runs a class's static initializer only the first time, so a second
            // init() call repeats no work. An exception thrown inside a static initializer arrives
            // as an unchecked ExceptionInInitializerError, is not caught here, and stops the loop
            // at that class.
            try {
                MethodHandles.lookup().ensureInitialized(engraving);
            } catch (IllegalAccessException e) {
                // The lookup belongs to this class, and IllegalAccessException means it cannot
                // reach the target class; rethrowing unchecked halts setup rather than quietly
                // skipping that class.
                throw new IllegalStateException(e);
            }
        }
    }


    // Example of engravement holder registration, Namespace should be the mod id you are trying to register and the Registries.Enchantment is used to get to the
    // correct registry.


    public static final DeferredHolder<Enchantment, Enchantment> LIFE_EATER = holder("life_eater");
    /**
     * A holder only names a key, for example AEGIS points at trnightmare:aegis. The data file's
     * path must equal the string passed in, whatever the constant is called.
     */
    public static final DeferredHolder<Enchantment, Enchantment> AEGIS = holder("aegis");
    public static final DeferredHolder<Enchantment, Enchantment> REAPER = holder("reaper");
    /**
     * The key is elemental_pierce even though the class loaded in init() is
     * ElementalPiercingEnchantment; the data must use this shorter path.
     */
    public static final DeferredHolder<Enchantment, Enchantment> ELEMENTAL_PIERCE = holder("elemental_pierce");
    public static final DeferredHolder<Enchantment, Enchantment> ICE_WEAPON = holder("ice_weapon");
    public static final DeferredHolder<Enchantment, Enchantment> NUCLEAR_WEAPON = holder("nuclear_weapon");
    public static final DeferredHolder<Enchantment, Enchantment> REAVER = holder("reaver");
    public static final DeferredHolder<Enchantment, Enchantment> GREEDY = holder("greedy");

    /**
     * The constant is DRILLTIP but the key is trnightmare:drill_tip, with the underscore.
     */
    public static final DeferredHolder<Enchantment, Enchantment> DRILLTIP = holder("drill_tip");
    public static final DeferredHolder<Enchantment, Enchantment> GODLY = holder("godly");

    //Sin sets
    public static final DeferredHolder<Enchantment, Enchantment> PRIDE = holder("pride");
    public static final DeferredHolder<Enchantment, Enchantment> ENVY = holder("envy");
    public static final DeferredHolder<Enchantment, Enchantment> GLUTTONY = holder("gluttony");
    public static final DeferredHolder<Enchantment, Enchantment> BLACK_BLADE = holder("black_blade");
    public static final DeferredHolder<Enchantment, Enchantment> SLOTH = holder("sloth");
    public static final DeferredHolder<Enchantment, Enchantment> LUST = holder("lust");
    public static final DeferredHolder<Enchantment, Enchantment> WRATH = holder("wrath");


    //Temperance sets
    public static final DeferredHolder<Enchantment, Enchantment> BOON_OF_THE_WORKER = holder("boon_of_the_worker");
    /**
     * vows has no class in the init() list, so init() loads nothing for it; the holder still works
     * by key alone.
     */
    public static final DeferredHolder<Enchantment, Enchantment> VOWS = holder("vows");
    public static final DeferredHolder<Enchantment, Enchantment> KNOWLEDGE = holder("knowledge");
    public static final DeferredHolder<Enchantment, Enchantment> PURITY = holder("purity");
    public static final DeferredHolder<Enchantment, Enchantment> CHARITY = holder("charity");
    public static final DeferredHolder<Enchantment, Enchantment> PATIENCE = holder("patience");
    public static final DeferredHolder<Enchantment, Enchantment> JUSTICE = holder("justice");
    public static final DeferredHolder<Enchantment, Enchantment> HOPE = holder("hope");

    /**
     * Like vows, soul_bind and genesis_grade below have no class in the init() list.
     */
    public static final DeferredHolder<Enchantment, Enchantment> SOUL_BIND = holder("soul_bind");

    //Grades
    public static final DeferredHolder<Enchantment, Enchantment> GENESIS_GRADE = holder("genesis_grade");

    //grand torment
    public static final DeferredHolder<Enchantment, Enchantment> ARMOR_BREAKER = holder("armor_breaker");
    public static final DeferredHolder<Enchantment, Enchantment> CORROSIVE_WEAPON = holder("corrosive_weapon");
    public static final DeferredHolder<Enchantment, Enchantment> DARKNESS_WEAPON = holder("darkness_weapon");
    public static final DeferredHolder<Enchantment, Enchantment> FLAME_WEAPON = holder("flame_weapon");
    /**
     * god_grade sits among the grand torment keys but also has no class in the init() list.
     */
    public static final DeferredHolder<Enchantment, Enchantment> GOD_GRADE = holder("god_grade");
    public static final DeferredHolder<Enchantment, Enchantment> GRAVITY_WEAPON = holder("gravity_weapon");
    public static final DeferredHolder<Enchantment, Enchantment> LIGHT_WEAPON = holder("light_weapon");
    public static final DeferredHolder<Enchantment, Enchantment> STORMBRINGER = holder("stormbringer");
    public static final DeferredHolder<Enchantment, Enchantment> STORM_WEAPON = holder("storm_weapon");
    public static final DeferredHolder<Enchantment, Enchantment> WIND_WEAPON = holder("wind_weapon");

    public static final DeferredHolder<Enchantment, Enchantment> GENESIS_GUARD = holder("genesis_guard");
    /**
     * arrogante is the last class init() loads; genesis_guard above and the two partial
     * transformation keys below have none.
     */
    public static final DeferredHolder<Enchantment, Enchantment> ARROGANTE = holder("arrogante");
    public static final DeferredHolder<Enchantment, Enchantment> PARTIAL_MAGISTEEL_TRANSFORMATION = holder("partial_magisteel_transformation");
    public static final DeferredHolder<Enchantment, Enchantment> PARTIAL_MITHRIL_TRANSFORMATION = holder("partial_mithril_transformation");


    /**
     * Runs once per constant during this class's static initialization. fromNamespaceAndPath
     * rejects paths with characters outside lowercase letters, digits and _ - . /, which would
     * fail class loading, so init() or the first read of any constant would throw. Two constants
     * with one id would just be two holders for the same key, since nothing is registered.
     */
    private static DeferredHolder<Enchantment, Enchantment> holder(String id) {
        return DeferredHolder.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("trnightmare", id));
    }


}
