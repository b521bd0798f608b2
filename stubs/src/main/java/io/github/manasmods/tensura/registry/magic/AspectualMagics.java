// Stand-in for Tensura's AspectualMagics: the aspectual magic, registered with the mod bus.
package io.github.manasmods.tensura.registry.magic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class AspectualMagics {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<AspectualMagic> ICICLE_LANCE = REGISTRY.register("icicle_lance", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final RegistrySupplier<AspectualMagic> WIND_CUTTER = REGISTRY.register("wind_cutter", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final RegistrySupplier<AspectualMagic> FIRE_BALL = REGISTRY.register("fire_ball", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final RegistrySupplier<AspectualMagic> STONE_SHOT = REGISTRY.register("stone_shot", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final RegistrySupplier<AspectualMagic> FLOAT = REGISTRY.register("float", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final RegistrySupplier<AspectualMagic> LIGHTEN = REGISTRY.register("lighten", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final RegistrySupplier<AspectualMagic> BURDEN = REGISTRY.register("burden", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final RegistrySupplier<AspectualMagic> DEMON_MARIONETTE = REGISTRY.register("demon_marionette", () -> new AspectualMagic(AspectualMagic.AspectualType.MENTAL));

    // Magic named by id alone.
    static {
        // Each id here becomes an AspectualMagic of type MISC built by the same constructor, so
        // none of them has the separate spell class Tensura gives it.
        for (String name : java.util.List.of(
                "acid_shell", "ally_multilayer_barrier", "anti_magic_area", "anti_shock_area", "barrier", "chain_explosion", "dark_melt_slash",
                "dark_spirit", "dimension_cutter", "dimensional_cutter", "explosion", "fault_field", "fire_aspectual", "fire_storm", "fire_wall",
                "freeze", "full_recovery", "healing", "holy_cannon", "ice_blizzard", "ice_breaker", "ice_wall", "icicle_rain", "icicle_shot",
                "icicle_spear", "judgement_wall", "melt_strike", "mirage", "mud_spears", "overdrive", "prayer", "recovery", "reinforced_barrier",
                "rejuvenate", "shrink", "sleep_mist", "solar_wave", "summon_basilisk", "summon_daemon", "thunder", "thunder_orb", "thunder_rain",
                "tornado_blade", "warp_portal", "water_aspectual", "water_cutter_aspectual", "water_jail", "wedding_bell", "wind_gust"))
            REGISTRY.register(name, () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    }

    private AspectualMagics() {}
}
