/*
 * Registers the lightning dragon spells as deferred ManasSkill entries under the trnightmare
 * namespace. Each holder is queued when the class initializes, and init attaches the register to
 * the mod event bus so the eight skill constructors run during registry setup. spells exposes the
 * queued holders together, so other code can walk the whole set instead of naming each field.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.HeavenlyHalberdMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.LightningBodyMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.LightningDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.LightningDragonForceMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.LightningDragonJawMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.LightningDragonRoarMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.RagingBoltMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.RoaringThunderMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LightningDragonMagics {

    /**
     * Declared before the holders because static initialization runs top to bottom, and every
     * register call below needs this instance to exist already.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, LightningDragonRoarMagic> LIGHTNING_DRAGON_ROAR = SPELLS.register("lightning_dragon_roar", LightningDragonRoarMagic::new);

    public static final DeferredHolder<ManasSkill, LightningDragonJawMagic> LIGHTNING_DRAGON_JAW = SPELLS.register("lightning_dragon_jaw", LightningDragonJawMagic::new);

    public static final DeferredHolder<ManasSkill, LightningBodyMagic> LIGHTNING_BODY = SPELLS.register("lightning_body", LightningBodyMagic::new);

    /**
     * The field and the id carry the lightning_dragon prefix, but the class is
     * HeavenlyHalberdMagic. Other code looks this skill up by the string id, not by the class
     * name.
     */
    public static final DeferredHolder<ManasSkill, HeavenlyHalberdMagic> LIGHTNING_DRAGON_HEAVENLY_HALBERD = SPELLS.register("lightning_dragon_heavenly_halberd", HeavenlyHalberdMagic::new);

    public static final DeferredHolder<ManasSkill, RagingBoltMagic> RAGING_BOLT = SPELLS.register("raging_bolt", RagingBoltMagic::new);

    public static final DeferredHolder<ManasSkill, LightningDragonForceMagic> LIGHTNING_DRAGON_FORCE = SPELLS.register("lightning_dragon_force", LightningDragonForceMagic::new);

    public static final DeferredHolder<ManasSkill, RoaringThunderMagic> ROARING_THUNDER = SPELLS.register("roaring_thunder", RoaringThunderMagic::new);

    /**
     * Adding a spell means adding a holder like this one. It then reaches spells automatically,
     * because that method reads the register rather than a hand-kept list.
     */
    public static final DeferredHolder<ManasSkill, LightningDragonAppetiteMagic> LIGHTNING_DRAGON_APPETITE = SPELLS.register("lightning_dragon_appetite", LightningDragonAppetiteMagic::new);


    /**
     * Returns an unmodifiable view of every holder registered on SPELLS. The view does not include
     * entries from the other magic registries.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Attaches the register so its suppliers run when the skill registry is built. If this is
     * never called, every holder above stays unbound.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
