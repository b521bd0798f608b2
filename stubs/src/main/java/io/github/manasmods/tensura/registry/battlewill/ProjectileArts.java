// Stand-in for Tensura's ProjectileArts: battlewill arts, registered with the mod bus.
package io.github.manasmods.tensura.registry.battlewill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ProjectileArts {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, Battlewill> OGRE_FLAME = REGISTRY.register("ogre_flame", () -> new Battlewill());

    private ProjectileArts() {}
}
