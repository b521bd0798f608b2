/*
 * Registers the grimoire spell skills in the ManasCore skill registry under the "trnightmare"
 * namespace. Every entry is a nested class of GrimoireSpells created through its no-argument
 * constructor. The static holders queue these factories on one DeferredRegister when the class
 * initializes. init attaches the register to the mod event bus so the instances are built during
 * the registry event, and spells() returns the whole queued set.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.grimoire.GrimoireSpells;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class GrimoireMagics {
    /**
     * This register is separate from the others in this package but targets the same skill
     * registry and namespace, so an id string reused across these classes would collide there. It
     * must precede the holder fields, since they call register during static initialization.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Returns every holder queued on this register. This is the only way to reach them as a group,
     * because the register field itself is private.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(){
        return SPELLS.getEntries();
    }

    /**
     * The holder's second type parameter is the concrete nested class, so get() returns that type
     * without a cast. Calling get() before the registry event has bound the holder throws instead
     * of returning a value.
     */
    public static final DeferredHolder<ManasSkill, GrimoireSpells.SpatialAnchor> SPATIAL_ANCHOR =
            SPELLS.register("spatial_anchor", GrimoireSpells.SpatialAnchor::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.RaiseTheFallen> RAISE_THE_FALLEN =
            SPELLS.register("raise_the_fallen", GrimoireSpells.RaiseTheFallen::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.DanseMacabre> DANSE_MACABRE =
            SPELLS.register("danse_macabre", GrimoireSpells.DanseMacabre::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.CorpseBloom> CORPSE_BLOOM =
            SPELLS.register("corpse_bloom", GrimoireSpells.CorpseBloom::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.SoulToll> SOUL_TOLL =
            SPELLS.register("soul_toll", GrimoireSpells.SoulToll::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.Silence> SILENCE =
            SPELLS.register("silence", GrimoireSpells.Silence::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.ShatterNote> SHATTER_NOTE =
            SPELLS.register("shatter_note", GrimoireSpells.ShatterNote::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.Resonance> RESONANCE =
            SPELLS.register("resonance", GrimoireSpells.Resonance::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.GlacialCoffin> GLACIAL_COFFIN =
            SPELLS.register("glacial_coffin", GrimoireSpells.GlacialCoffin::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.AbsoluteZero> ABSOLUTE_ZERO =
            SPELLS.register("absolute_zero", GrimoireSpells.AbsoluteZero::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.Zoltraak> ZOLTRAAK =
            SPELLS.register("zoltraak", GrimoireSpells.Zoltraak::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.FieldOfFlowers> FIELD_OF_FLOWERS =
            SPELLS.register("field_of_flowers", GrimoireSpells.FieldOfFlowers::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.Vollzanbel> VOLLZANBEL =
            SPELLS.register("vollzanbel", GrimoireSpells.Vollzanbel::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.Judradjim> JUDRADJIM =
            SPELLS.register("judradjim", GrimoireSpells.Judradjim::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.FrostNova> FROST_NOVA =
            SPELLS.register("frost_nova", GrimoireSpells.FrostNova::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.CometAzur> COMET_AZUR =
            SPELLS.register("comet_azur", GrimoireSpells.CometAzur::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.DarkMoon> DARK_MOON =
            SPELLS.register("dark_moon", GrimoireSpells.DarkMoon::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.AncientDeathRancor> ANCIENT_DEATH_RANCOR =
            SPELLS.register("ancient_death_rancor", GrimoireSpells.AncientDeathRancor::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.SwarmOfFlies> SWARM_OF_FLIES =
            SPELLS.register("swarm_of_flies", GrimoireSpells.SwarmOfFlies::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.StarsOfRuin> STARS_OF_RUIN =
            SPELLS.register("stars_of_ruin", GrimoireSpells.StarsOfRuin::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.HomingSoulmass> HOMING_SOULMASS =
            SPELLS.register("homing_soulmass", GrimoireSpells.HomingSoulmass::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.ChaosStorm> CHAOS_STORM =
            SPELLS.register("chaos_storm", GrimoireSpells.ChaosStorm::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.WrathOfTheGods> WRATH_OF_THE_GODS =
            SPELLS.register("wrath_of_the_gods", GrimoireSpells.WrathOfTheGods::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.FairyLaw> FAIRY_LAW =
            SPELLS.register("fairy_law", GrimoireSpells.FairyLaw::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.FairyGlitter> FAIRY_GLITTER =
            SPELLS.register("fairy_glitter", GrimoireSpells.FairyGlitter::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.FairySphere> FAIRY_SPHERE =
            SPELLS.register("fairy_sphere", GrimoireSpells.FairySphere::new);

    public static final DeferredHolder<ManasSkill, GrimoireSpells.ViolentRain> VIOLENT_RAIN =
            SPELLS.register("violent_rain", GrimoireSpells.ViolentRain::new);

    /**
     * Calling this static method first runs the class's static initializers, so every spell above
     * is queued before the register joins the bus. Calling it a second time throws.
     */
    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }
}
