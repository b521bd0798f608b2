// Stand-in for Tensura's AspectualMagics: the aspectual magic, registered with the mod bus.
package io.github.manasmods.tensura.registry.magic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AspectualMagics {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, AspectualMagic> ICICLE_LANCE = REGISTRY.register("icicle_lance", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final DeferredHolder<ManasSkill, AspectualMagic> WIND_CUTTER = REGISTRY.register("wind_cutter", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final DeferredHolder<ManasSkill, AspectualMagic> FIRE_BALL = REGISTRY.register("fire_ball", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final DeferredHolder<ManasSkill, AspectualMagic> STONE_SHOT = REGISTRY.register("stone_shot", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final DeferredHolder<ManasSkill, AspectualMagic> FLOAT = REGISTRY.register("float", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final DeferredHolder<ManasSkill, AspectualMagic> LIGHTEN = REGISTRY.register("lighten", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));
    public static final DeferredHolder<ManasSkill, AspectualMagic> BURDEN = REGISTRY.register("burden", () -> new AspectualMagic(AspectualMagic.AspectualType.MISC));

    private AspectualMagics() {}
}
