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

    private AspectualMagics() {}
}
