// Stand-in for Tensura's ProjectileArts: battlewill arts, registered with the mod bus.
package io.github.manasmods.tensura.registry.battlewill;

import io.github.manasmods.tensura.ability.battlewill.projectile.MagicBulletArt;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class ProjectileArts {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<Battlewill> OGRE_FLAME = REGISTRY.register("ogre_flame", () -> new Battlewill());
    public static final RegistrySupplier<Battlewill> ELEPHANT_STAMPEDE = REGISTRY.register("elephant_stampede", () -> new Battlewill());
    public static final RegistrySupplier<MagicBulletArt> MAGIC_BULLET = REGISTRY.register("magic_bullet", () -> new MagicBulletArt());

    private ProjectileArts() {}
}
