/*
 * Registers the sky dragon wind spells as skills under the trnightmare namespace. Each public
 * constant is a DeferredHolder created when the class loads. No spell object is constructed until
 * init has attached SPELLS to the mod event bus and the registry event runs each supplier. Most
 * entries use a no-argument constructor. The cyclone and gust step entries instead configure the
 * shared DragonTornadoMagic and DragonDashMagic classes with wind-specific arguments. spells()
 * returns the holders for bulk iteration.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.DragonDashMagic;
import com.github.ixrotro.trnightmare.ability.magic.DragonTornadoMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.MilkyWayMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonClawMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonCrushingFangMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonEnchantMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonForceMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonRoarMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonWingAttackMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDrillMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.TroiaMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class SkyDragonMagics {
    /**
     * Field order matters: this must be initialised before the holders below, which call register
     * on it during static initialisation.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static final DeferredHolder<ManasSkill, SkyDragonRoarMagic> SKY_DRAGON_ROAR = SPELLS.register("sky_dragon_roar", SkyDragonRoarMagic::new);
    public static final DeferredHolder<ManasSkill, SkyDragonClawMagic> SKY_DRAGON_CLAW = SPELLS.register("sky_dragon_claw", SkyDragonClawMagic::new);
    /**
     * The first argument repeats the registry path, so renaming one without the other leaves them
     * out of step. The remaining arguments pass the WIND aspect, the "sky_dragon" string, the wind
     * elemental damage type, the value 17 and a lambda that reads the SkyDragonCyclone field of
     * whatever object it is given.
     */
    public static final DeferredHolder<ManasSkill, DragonTornadoMagic> SKY_DRAGON_CYCLONE = SPELLS.register("sky_dragon_cyclone", () -> new DragonTornadoMagic("sky_dragon_cyclone", AspectualMagic.AspectualType.WIND, "sky_dragon", TensuraDamageTypes.WIND_ELEMENTAL, 17, c -> c.SkyDragonCyclone));
    /**
     * Built the same way as the cyclone entry, with the same aspect, string, damage type and value
     * 17. Here the lambda reads SkyDragonDash instead, and null is passed as the last constructor
     * argument.
     */
    public static final DeferredHolder<ManasSkill, DragonDashMagic> SKY_DRAGON_GUST_STEP = SPELLS.register("sky_dragon_gust_step", () -> new DragonDashMagic("sky_dragon_gust_step", AspectualMagic.AspectualType.WIND, "sky_dragon", TensuraDamageTypes.WIND_ELEMENTAL, 17, c -> c.SkyDragonDash, null));
    public static final DeferredHolder<ManasSkill, SkyDragonWingAttackMagic> SKY_DRAGON_WING_ATTACK = SPELLS.register("sky_dragon_wing_attack", SkyDragonWingAttackMagic::new);
    public static final DeferredHolder<ManasSkill, SkyDragonCrushingFangMagic> SKY_DRAGON_CRUSHING_FANG = SPELLS.register("sky_dragon_crushing_fang", SkyDragonCrushingFangMagic::new);
    public static final DeferredHolder<ManasSkill, TroiaMagic> TROIA = SPELLS.register("troia", TroiaMagic::new);
    public static final DeferredHolder<ManasSkill, SkyDragonEnchantMagic> SKY_DRAGON_ENCHANT = SPELLS.register("sky_dragon_enchant", SkyDragonEnchantMagic::new);
    public static final DeferredHolder<ManasSkill, SkyDragonForceMagic> SKY_DRAGON_FORCE = SPELLS.register("sky_dragon_force", SkyDragonForceMagic::new);
    public static final DeferredHolder<ManasSkill, SkyDrillMagic> SKY_DRILL = SPELLS.register("sky_drill", SkyDrillMagic::new);
    public static final DeferredHolder<ManasSkill, MilkyWayMagic> MILKY_WAY = SPELLS.register("milky_way", MilkyWayMagic::new);
    public static final DeferredHolder<ManasSkill, SkyDragonAppetiteMagic> SKY_DRAGON_APPETITE = SPELLS.register("sky_dragon_appetite", SkyDragonAppetiteMagic::new);

    public static void init(IEventBus modEventBus) {
        // Call once during mod construction, before the registry event fires; DeferredRegister
        // rejects being attached to a second bus.
        SPELLS.register(modEventBus);
    }
}
