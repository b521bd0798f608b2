/*
 * Registers the earth, wood and steel spell skills in the ManasCore skill registry under the
 * "trnightmare" namespace. Each static holder queues a factory on one DeferredRegister, and init
 * attaches that register to the mod event bus so the factories run during the registry event. Most
 * entries are no-argument constructor references. The iron dragon charge instead reuses the
 * general DragonDashMagic class and passes its behaviour in through constructor arguments,
 * including two lambdas that are evaluated later rather than at registration. spells() exposes the
 * full set of queued holders.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.DragonDashMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.DrillBreakMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.EarthDigMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.EarthTremourMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.EarthTunnelMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.ExcavationMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.FarmingFieldMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.MeteorSwarmMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.BladeRainMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.DemonLogsSteelShardsMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronDragonClubMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronDragonForceMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronDragonRoarMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronDragonScalesMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronDragonSwordMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.IronGodSwordMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelSpikeVolleyMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelThornFieldMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.DeepForestMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.RootLanceMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodBindMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodCloneMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodenTitanMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WorldTreeMagic;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class EarthMagics {
    /**
     * This must be declared before the holder fields, because static initializers run in textual
     * order and each holder below calls register on it. The namespace is joined with each string
     * to form the skill id.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Gives callers every holder queued here. Each holder can be resolved to its skill only after
     * the registry event has run.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(){
        return SPELLS.getEntries();
    }

    /**
     * The string passed to register becomes the id path; the field name is only the Java handle.
     * Renaming the field leaves the id unchanged, while changing the string changes which id the
     * skill is stored under.
     */
    public static final DeferredHolder<ManasSkill, EarthDigMagic> DIG =
            SPELLS.register("earth_dig", EarthDigMagic::new);

    public static final DeferredHolder<ManasSkill, EarthTunnelMagic> TUNNEL =
            SPELLS.register("earth_tunnel", EarthTunnelMagic::new);
    public static final DeferredHolder<ManasSkill, EarthTremourMagic> TREMOUR =
            SPELLS.register("earth_tremour", EarthTremourMagic::new);
    public static final DeferredHolder<ManasSkill, DrillBreakMagic> DRILL_BREAK =
            SPELLS.register("drill_break", DrillBreakMagic::new);
    public static final DeferredHolder<ManasSkill, ExcavationMagic> EXCAVATION =
            SPELLS.register("excavation", ExcavationMagic::new);
    public static final DeferredHolder<ManasSkill, MeteorSwarmMagic> METEOR_SWARM =
            SPELLS.register("meteor_swarm", MeteorSwarmMagic::new);

    public static final DeferredHolder<ManasSkill, FarmingFieldMagic> FARMING_FIELD =
            SPELLS.register("farming_field", FarmingFieldMagic::new);

    public static final DeferredHolder<ManasSkill, RootLanceMagic> ROOT_LANCE =
            SPELLS.register("root_lance", RootLanceMagic::new);
    public static final DeferredHolder<ManasSkill, WoodBindMagic> WOOD_BIND =
            SPELLS.register("wood_bind", WoodBindMagic::new);
    public static final DeferredHolder<ManasSkill, WoodCloneMagic> WOOD_CLONE =
            SPELLS.register("wood_clone", WoodCloneMagic::new);
    public static final DeferredHolder<ManasSkill, WoodDragonMagic> WOOD_DRAGON =
            SPELLS.register("wood_dragon", WoodDragonMagic::new);
    /**
     * The field name, the id string and the class name here do not all match, so go by the string
     * when looking the skill up by id.
     */
    public static final DeferredHolder<ManasSkill, DeepForestMagic> DEEP_FOREST_EMERGENCE =
            SPELLS.register("deep_forest_emergence", DeepForestMagic::new);

    public static final DeferredHolder<ManasSkill, WorldTreeMagic> WORLD_TREE =
            SPELLS.register("world_tree", WorldTreeMagic::new);

    public static final DeferredHolder<ManasSkill, WoodenTitanMagic> WOODEN_TITAN =
            SPELLS.register("wooden_titan", WoodenTitanMagic::new);

    public static final DeferredHolder<ManasSkill, IronDragonRoarMagic> IRON_DRAGON_ROAR =
            SPELLS.register("iron_dragon_roar", IronDragonRoarMagic::new);

    public static final DeferredHolder<ManasSkill, IronDragonClubMagic> IRON_DRAGON_CLUB =
            SPELLS.register("iron_dragon_club", IronDragonClubMagic::new);

    /**
     * The id string is passed a second time as the first constructor argument. Keep the two copies
     * identical, or the skill will carry a name different from its registry id. The arguments are
     * positional: the EARTH aspect with the "steel" subtype, the EARTH_ELEMENTAL damage type, then
     * the number 18.
     */
    public static final DeferredHolder<ManasSkill, DragonDashMagic> IRON_DRAGON_CHARGE =
            SPELLS.register("iron_dragon_charge", () -> new DragonDashMagic(
                    "iron_dragon_charge",
                    AspectualMagic.AspectualType.EARTH, "steel",
                    TensuraDamageTypes.EARTH_ELEMENTAL,
                    18,
                    c -> c.IronDragonDash,
                    () -> NightmareMobEffects.BLEEDING
            ));

    public static final DeferredHolder<ManasSkill, IronDragonSwordMagic> IRON_DRAGON_SWORD =
            SPELLS.register("iron_dragon_sword", IronDragonSwordMagic::new);

    public static final DeferredHolder<ManasSkill, IronDragonScalesMagic> IRON_DRAGON_SCALES =
            SPELLS.register("iron_dragon_scales", IronDragonScalesMagic::new);

    public static final DeferredHolder<ManasSkill, IronGodSwordMagic> IRON_GOD_SWORD =
            SPELLS.register("iron_god_sword", IronGodSwordMagic::new);

    public static final DeferredHolder<ManasSkill, SteelSpikeVolleyMagic> STEEL_SPIKE_VOLLEY =
            SPELLS.register("steel_spike_volley", SteelSpikeVolleyMagic::new);

    public static final DeferredHolder<ManasSkill, SteelThornFieldMagic> STEEL_THORN_FIELD =
            SPELLS.register("steel_thorn_field", SteelThornFieldMagic::new);

    public static final DeferredHolder<ManasSkill, BladeRainMagic> BLADE_RAIN =
            SPELLS.register("blade_rain", BladeRainMagic::new);

    public static final DeferredHolder<ManasSkill, IronDragonAppetiteMagic> IRON_DRAGON_APPETITE =
            SPELLS.register("iron_dragon_appetite", IronDragonAppetiteMagic::new);

    public static final DeferredHolder<ManasSkill, IronDragonForceMagic> IRON_DRAGON_FORCE =
            SPELLS.register("iron_dragon_force", IronDragonForceMagic::new);

    public static final DeferredHolder<ManasSkill, DemonLogsSteelShardsMagic> DEMON_LOGS_STEEL_SHARDS =
            SPELLS.register("demon_logs_steel_shards", DemonLogsSteelShardsMagic::new);

    /**
     * Calling this initializes the class first, so all holders above are queued before the
     * register is attached. It must run before the registry event fires, and only once, because
     * NeoForge throws on a second attachment.
     */
    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }
}
