// Stand-in for Tensura's UtilityArts: battlewill arts, registered with the mod bus.
package io.github.manasmods.tensura.registry.battlewill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class UtilityArts {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");

    public static final DeferredHolder<ManasSkill, Battlewill> VIOLENT_BREAK = REGISTRY.register("violent_break", () -> new Battlewill());
    public static final DeferredHolder<ManasSkill, Battlewill> BATTLEWILL = REGISTRY.register("battlewill", () -> new Battlewill());

    private UtilityArts() {}
}
