/*
 * Registers eight white dragon light spells in the ManasCore skill registry under the trnightmare
 * namespace. The register is private, so callers reach the spells through the public holder fields
 * or through spells. None of these resolve to a spell object until init has attached the register
 * to the mod event bus and registration has run.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonClawMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonForceMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonHolyBreathMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonHolyNovaMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonHolyRayMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonRoarMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDriveMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class WhiteDragonMagics {
    /**
     * Ids here share the trnightmare namespace with the other spell registers, so a repeated name
     * would collide at registration.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Each constructor reference is only a supplier, so the spell object is built when the
     * registry event processes this entry, not when the field is set.
     */
    public static final DeferredHolder<ManasSkill, WhiteDragonRoarMagic> WHITE_DRAGON_ROAR = SPELLS.register("white_dragon_roar", WhiteDragonRoarMagic::new);
    public static final DeferredHolder<ManasSkill, WhiteDragonClawMagic> WHITE_DRAGON_CLAW = SPELLS.register("white_dragon_claw", WhiteDragonClawMagic::new);
    public static final DeferredHolder<ManasSkill, WhiteDragonHolyBreathMagic> WHITE_DRAGON_HOLY_BREATH = SPELLS.register("white_dragon_holy_breath", WhiteDragonHolyBreathMagic::new);
    public static final DeferredHolder<ManasSkill, WhiteDragonHolyNovaMagic> WHITE_DRAGON_HOLY_NOVA = SPELLS.register("white_dragon_holy_nova", WhiteDragonHolyNovaMagic::new);
    /**
     * Registered as white_drive, without the dragon part that the neighbouring ids carry, so
     * lookups must use that shorter id.
     */
    public static final DeferredHolder<ManasSkill, WhiteDriveMagic> WHITE_DRIVE = SPELLS.register("white_drive", WhiteDriveMagic::new);
    public static final DeferredHolder<ManasSkill, WhiteDragonForceMagic> WHITE_DRAGON_FORCE = SPELLS.register("white_dragon_force", WhiteDragonForceMagic::new);
    public static final DeferredHolder<ManasSkill, WhiteDragonHolyRayMagic> WHITE_DRAGON_HOLY_RAY = SPELLS.register("white_dragon_holy_ray", WhiteDragonHolyRayMagic::new);
    public static final DeferredHolder<ManasSkill, WhiteDragonAppetiteMagic> WHITE_DRAGON_APPETITE = SPELLS.register("white_dragon_appetite", WhiteDragonAppetiteMagic::new);

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        // Holds all eight entries in the order they were added above.
        return SPELLS.getEntries();
    }

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
