// Stand-in for Tensura's UtilityArts: battlewill arts, registered with the mod bus.
package io.github.manasmods.tensura.registry.battlewill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class UtilityArts {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<Battlewill> VIOLENT_BREAK = REGISTRY.register("violent_break", () -> new Battlewill());
    public static final RegistrySupplier<Battlewill> BATTLEWILL = REGISTRY.register("battlewill", () -> new Battlewill());

    private UtilityArts() {}
}
