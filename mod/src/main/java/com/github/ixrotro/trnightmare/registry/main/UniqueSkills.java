/*
 * Queues the mod's unique and laguna skills into the ManasCore skill registry under the
 * "trnightmare" namespace. Loading the class runs the field initializers, which add one entry per
 * field to SKILLS in text order. init then hooks SKILLS to the mod event bus, so the registry
 * event builds each skill. The public holders are the handles other code uses afterward. Each is
 * typed with its concrete skill class, so get() returns that class without a cast.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.ability.skill.laguna.DurabilitySkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.PhoenixSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.WindEvasionSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.WindReadingSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.GiftSkill;
import com.github.ixrotro.trnightmare.main.laguna.DarkBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.EarthBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.FireBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.FoodLoverSkill;
import com.github.ixrotro.trnightmare.main.laguna.LightBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.SkyEnjoyerSkill;
import com.github.ixrotro.trnightmare.main.laguna.SwordSaintSkill;
import com.github.ixrotro.trnightmare.main.laguna.WaterBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.WindBlessingSkill;
import com.github.ixrotro.trnightmare.main.uniques.CoffinOfDarknessSkill;
import com.github.ixrotro.trnightmare.main.uniques.ElementalistSkill;
import com.github.ixrotro.trnightmare.main.uniques.InfinitySkill;
import com.github.ixrotro.trnightmare.main.uniques.SnatchSkill;
import com.github.ixrotro.trnightmare.main.uniques.StasisSkill;
import com.github.ixrotro.trnightmare.main.uniques.SunshineSkill;
import com.github.ixrotro.trnightmare.main.uniques.VampirismFactionWheelSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A second register on the same skill registry and namespace as UltimateSkills. Ids here must not
 * repeat any id there, or registration fails.
 */
public class UniqueSkills {
    /**
     * Must stay above the fields, which register into it during static initialization in text
     * order.
     */
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    /**
     * Each constructor reference runs once, during registration, so every skill class needs a
     * no-argument constructor. Other code and data find these skills by their id strings. A field
     * may be renamed freely, but its string must stay.
     */
    public static final DeferredHolder<ManasSkill, CoffinOfDarknessSkill> COFFIN_OF_DARKNESS = SKILLS.register("coffin_of_darkness", CoffinOfDarknessSkill::new);
    /**
     * Every id in this list is its field name in lower case (INFINITY becomes "infinity",
     * VAMPIRISM_FACTION_WHEEL becomes "vampirism_faction_wheel"), so a skill's field can be found
     * from its id and the reverse.
     */
    public static final DeferredHolder<ManasSkill, InfinitySkill> INFINITY = SKILLS.register("infinity", InfinitySkill::new);
    public static final DeferredHolder<ManasSkill, SnatchSkill> SNATCH = SKILLS.register("snatch", SnatchSkill::new);
    public static final DeferredHolder<ManasSkill, SunshineSkill> SUNSHINE = SKILLS.register("sunshine", SunshineSkill::new);
    public static final DeferredHolder<ManasSkill, ElementalistSkill> ELEMENTALIST = SKILLS.register("elementalist", ElementalistSkill::new);
    public static final DeferredHolder<ManasSkill, StasisSkill> STASIS = SKILLS.register("stasis", StasisSkill::new);
    /**
     * GIFT's class comes from ability.skill.unique, unlike the unique skills above it, which come
     * from main.uniques.
     */
    public static final DeferredHolder<ManasSkill, GiftSkill> GIFT = SKILLS.register("gift", GiftSkill::new);
    /**
     * The entries from here to PHOENIX come from two packages. The blessings, FOOD_LOVER,
     * SKY_ENJOYER and SWORD_SAINT are in main.laguna, while DURABILITY, WIND_EVASION, WIND_READING
     * and PHOENIX are in ability.skill.laguna. Moving one of these classes means changing its
     * import here.
     */
    public static final DeferredHolder<ManasSkill, DarkBlessingSkill> DARK_BLESSING = SKILLS.register("dark_blessing", DarkBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, DurabilitySkill> DURABILITY = SKILLS.register("durability", DurabilitySkill::new);
    public static final DeferredHolder<ManasSkill, EarthBlessingSkill> EARTH_BLESSING = SKILLS.register("earth_blessing", EarthBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, FireBlessingSkill> FIRE_BLESSING = SKILLS.register("fire_blessing", FireBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, FoodLoverSkill> FOOD_LOVER = SKILLS.register("food_lover", FoodLoverSkill::new);
    public static final DeferredHolder<ManasSkill, LightBlessingSkill> LIGHT_BLESSING = SKILLS.register("light_blessing", LightBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, SkyEnjoyerSkill> SKY_ENJOYER = SKILLS.register("sky_enjoyer", SkyEnjoyerSkill::new);
    public static final DeferredHolder<ManasSkill, WaterBlessingSkill> WATER_BLESSING = SKILLS.register("water_blessing", WaterBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, WindBlessingSkill> WIND_BLESSING = SKILLS.register("wind_blessing", WindBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, WindEvasionSkill> WIND_EVASION = SKILLS.register("wind_evasion", WindEvasionSkill::new);
    public static final DeferredHolder<ManasSkill, WindReadingSkill> WIND_READING = SKILLS.register("wind_reading", WindReadingSkill::new);
    public static final DeferredHolder<ManasSkill, SwordSaintSkill> SWORD_SAINT = SKILLS.register("sword_saint", SwordSaintSkill::new);
    public static final DeferredHolder<ManasSkill, PhoenixSkill> PHOENIX = SKILLS.register("phoenix", PhoenixSkill::new);
    /**
     * Its class sits in main.uniques with the skills at the top, yet it is queued last. Position
     * in this list only changes the order in which entries are added, not the id or the holder.
     */
    public static final DeferredHolder<ManasSkill, VampirismFactionWheelSkill> VAMPIRISM_FACTION_WHEEL = SKILLS.register("vampirism_faction_wheel", VampirismFactionWheelSkill::new);


    /**
     * Unlike UltimateSkills.init, nothing runs before attaching. Call it with the mod event bus
     * during mod construction, or get() on these holders throws.
     */
    public static void init(IEventBus modEventBus) {
        // Attaches SKILLS to the bus so its queued entries are added when the skill registry's
        // registration event fires. NeoForge rejects attaching the same register a second time, so
        // call this only once. Fields declared above are all queued by then, because calling this
        // static method has already loaded the class.
        SKILLS.register(modEventBus);
    }
}
