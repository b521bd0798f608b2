/*
 * Registers the dual-dragon skills and the hybrid dragon-mode skills in the ManasCore skill
 * registry under the "trnightmare" namespace. Each static holder field queues a factory on one
 * shared DeferredRegister when the class initializes. init then attaches that register to the mod
 * event bus, and the factories run only when the registry event fires. spells() lets other code
 * iterate the queued holders without naming each field.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.dualdragon.HolyShadowDragonFlashFangMagic;
import com.github.ixrotro.trnightmare.ability.magic.dualdragon.HybridDragon;
import com.github.ixrotro.trnightmare.ability.magic.dualdragon.HybridModeMagic;
import com.github.ixrotro.trnightmare.ability.magic.dualdragon.IronShadowDragonModeMagic;
import com.github.ixrotro.trnightmare.ability.magic.dualdragon.LightningFlameDragonModeMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class DualDragonMagics {
    /**
     * This must stay above every holder field. Static initializers run top to bottom, so a holder
     * declared earlier would call register on a still-null field and fail class loading.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Returns the register's own collection of holders. An entry yields a skill instance only
     * after the registry event has bound it; before that, the holder has only its id.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(){
        return SPELLS.getEntries();
    }

    public static final DeferredHolder<ManasSkill, LightningFlameDragonModeMagic> LIGHTNING_FLAME_DRAGON_MODE =
            SPELLS.register("lightning_flame_dragon_mode", LightningFlameDragonModeMagic::new);

    public static final DeferredHolder<ManasSkill, IronShadowDragonModeMagic> IRON_SHADOW_DRAGON_MODE =
            SPELLS.register("iron_shadow_dragon_mode", IronShadowDragonModeMagic::new);

    public static final DeferredHolder<ManasSkill, HolyShadowDragonFlashFangMagic> HOLY_SHADOW_DRAGON_FLASH_FANG =
            SPELLS.register("holy_shadow_dragon_flash_fang", HolyShadowDragonFlashFangMagic::new);

    /**
     * One class backs all eight hybrid modes below, and the Hybrid constant is the only difference
     * between them. The lambda builds a new instance each time the registry calls the supplier, so
     * no two ids share a skill object.
     */
    public static final DeferredHolder<ManasSkill, HybridModeMagic> ASH_DRAGON_MODE =
            SPELLS.register("ash_dragon_mode", () -> new HybridModeMagic(HybridDragon.Hybrid.ASH));

    public static final DeferredHolder<ManasSkill, HybridModeMagic> IRONWOOD_DRAGON_MODE =
            SPELLS.register("ironwood_dragon_mode", () -> new HybridModeMagic(HybridDragon.Hybrid.IRONWOOD));

    public static final DeferredHolder<ManasSkill, HybridModeMagic> NATURE_RUIN_DRAGON_MODE =
            SPELLS.register("nature_ruin_dragon_mode", () -> new HybridModeMagic(HybridDragon.Hybrid.NATURE_RUIN));

    public static final DeferredHolder<ManasSkill, HybridModeMagic> BLOOM_DRAGON_MODE =
            SPELLS.register("bloom_dragon_mode", () -> new HybridModeMagic(HybridDragon.Hybrid.BLOOM));

    public static final DeferredHolder<ManasSkill, HybridModeMagic> ABYSS_DRAGON_MODE =
            SPELLS.register("abyss_dragon_mode", () -> new HybridModeMagic(HybridDragon.Hybrid.ABYSS));

    public static final DeferredHolder<ManasSkill, HybridModeMagic> METEOR_IRON_DRAGON_MODE =
            SPELLS.register("meteor_iron_dragon_mode", () -> new HybridModeMagic(HybridDragon.Hybrid.METEOR_IRON));

    public static final DeferredHolder<ManasSkill, HybridModeMagic> SOLAR_FLARE_DRAGON_MODE =
            SPELLS.register("solar_flare_dragon_mode", () -> new HybridModeMagic(HybridDragon.Hybrid.SOLAR_FLARE));

    public static final DeferredHolder<ManasSkill, HybridModeMagic> MIASMA_DRAGON_MODE =
            SPELLS.register("miasma_dragon_mode", () -> new HybridModeMagic(HybridDragon.Hybrid.MIASMA));

    /**
     * Calling this static method first initializes the class, so every holder above is already
     * queued when the listener is attached. NeoForge throws if the same register is attached
     * twice, and entries queued after the registry event has fired are refused.
     */
    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }
}
