/*
 * Declares seven skills, two from the nihile package and five from the dark package, as deferred
 * entries in the skill registry, then lists them through spells and binds them to a mod event bus
 * through init. Holders are queued while the class loads, and their suppliers build the skill
 * objects only when the registry event fires.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.dark.BlackHoleMagic;
import com.github.ixrotro.trnightmare.ability.magic.dark.DarkCloakedBladeMagic;
import com.github.ixrotro.trnightmare.ability.magic.dark.DimensionSlashMagic;
import com.github.ixrotro.trnightmare.ability.magic.dark.NightCloakMagic;
import com.github.ixrotro.trnightmare.ability.magic.dark.SlashingRealmMagic;
import com.github.ixrotro.trnightmare.ability.magic.nihile.ForbiddenMagic;
import com.github.ixrotro.trnightmare.ability.magic.nihile.NihilisticBanishMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of skills for the Dark and Nihile folders. Skills are registered using the
 * {@link DeferredRegister} mechanism.
 */
public class DarkMagics {

    // Create the deferred register for skills using the mod id
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, ForbiddenMagic> FORBIDDEN =
            SPELLS.register("forbidden", ForbiddenMagic::new);

    /**
     * The field name differs from the registry name, so this skill's id is
     * trnightmare:nihilistic_banish, not banish.
     */
    public static final DeferredHolder<ManasSkill, NihilisticBanishMagic> BANISH =
            SPELLS.register("nihilistic_banish", NihilisticBanishMagic::new);

    public static final DeferredHolder<ManasSkill, NightCloakMagic> NIGHT_CLOAK =
            SPELLS.register("night_cloak", NightCloakMagic::new);

    public static final DeferredHolder<ManasSkill, DarkCloakedBladeMagic> DARK_CLOAKED_BLADE =
            SPELLS.register("dark_cloaked_blade", DarkCloakedBladeMagic::new);

    public static final DeferredHolder<ManasSkill, BlackHoleMagic> BLACK_HOLE =
            SPELLS.register("black_hole", BlackHoleMagic::new);

    /**
     * Here too the id is trnightmare:dark_cloaked_dimension_slash while the class is
     * DimensionSlashMagic, so lookups by id must use the registered name.
     */
    public static final DeferredHolder<ManasSkill, DimensionSlashMagic> DARK_CLOAKED_DIMENSION_SLASH =
            SPELLS.register("dark_cloaked_dimension_slash", DimensionSlashMagic::new);

    public static final DeferredHolder<ManasSkill, SlashingRealmMagic> COLLAPSING_DARKNESS_SLASHING_REALM =
            SPELLS.register("collapsing_darkness_slashing_realm", SlashingRealmMagic::new);

    /**
     * Yields all seven holders from both packages together, since they share this one register.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(){
        return SPELLS.getEntries();
    }

    /**
     * Call once from mod setup before the registry event; the register then fills these holders
     * when that event fires.
     */
    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

}
