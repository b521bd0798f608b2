// Stand-in for Tensura's MeleeArts: battlewill arts, registered with the mod bus.
package io.github.manasmods.tensura.registry.battlewill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class MeleeArts {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<Battlewill> AURA_SWORD = REGISTRY.register("aura_sword", () -> new Battlewill());
    public static final RegistrySupplier<Battlewill> EARTHSHATTER_KICK = REGISTRY.register("earthshatter_kick", () -> new Battlewill());
    public static final RegistrySupplier<Battlewill> AURA_SLASH = REGISTRY.register("aura_slash", () -> new Battlewill());
    public static final RegistrySupplier<Battlewill> ROARING_LION_PUNCH = REGISTRY.register("roaring_lion_punch", () -> new Battlewill());

    // Arts named by id alone.
    static {
        for (String name : java.util.List.of(
                "aura_shield", "dark_eight_palms", "death_march_dance", "eight_petals_flash", "five_petals_thrust", "formhide", "haze",
                "heavy_slash", "maximum_magic_bullet", "ogre_sword_cannon", "ogre_sword_guillotine"))
            REGISTRY.register(name, () -> new Battlewill());
    }

    private MeleeArts() {}
}
