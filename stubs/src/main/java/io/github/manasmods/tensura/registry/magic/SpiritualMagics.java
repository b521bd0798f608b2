// Stand-in for Tensura's SpiritualMagics: the spiritual magic, registered with the mod bus.
package io.github.manasmods.tensura.registry.magic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.magic.spiritual.fire.HellfireMagic;
import io.github.manasmods.tensura.ability.magic.spiritual.necromancy.CreateGreaterUndeadMagic;
import io.github.manasmods.tensura.ability.magic.spiritual.necromancy.CreateLesserUndeadMagic;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class SpiritualMagics {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<SpiritualMagic> ELECTRO_BLAST = REGISTRY.register("electro_blast", () -> new SpiritualMagic(Element.WIND, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<HellfireMagic> HELLFIRE = REGISTRY.register("hellfire", () -> new HellfireMagic());
    public static final RegistrySupplier<SpiritualMagic> AERIAL_BLADE = REGISTRY.register("aerial_blade", () -> new SpiritualMagic(Element.WIND, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> BLIZZARD = REGISTRY.register("blizzard", () -> new SpiritualMagic(Element.WATER, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> DARKNESS_CANNON = REGISTRY.register("darkness_cannon", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> EARTH_JAIL = REGISTRY.register("earth_jail", () -> new SpiritualMagic(Element.EARTH, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> FLARE_CIRCLE = REGISTRY.register("flare_circle", () -> new SpiritualMagic(Element.UNIDENTIFIED, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> MAGMA_SURGE = REGISTRY.register("magma_surge", () -> new SpiritualMagic(Element.EARTH, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> MEGIDDO = REGISTRY.register("megiddo", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> SOLAR_FLARE = REGISTRY.register("solar_flare", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> SOLAR_RAIN = REGISTRY.register("solar_rain", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> SWIPE = REGISTRY.register("swipe", () -> new SpiritualMagic(Element.WIND, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> TRUE_DARKNESS = REGISTRY.register("true_darkness", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> FIRE_BREATH = REGISTRY.register("fire_breath", () -> new SpiritualMagic(Element.FLAME, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> FIRE_BOLT = REGISTRY.register("fire_bolt", () -> new SpiritualMagic(Element.FLAME, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> WIND_BLADE = REGISTRY.register("wind_blade", () -> new SpiritualMagic(Element.WIND, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<SpiritualMagic> SOLAR_BEAM = REGISTRY.register("solar_beam", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.LORD));
    public static final RegistrySupplier<CreateGreaterUndeadMagic> CREATE_GREATER_UNDEAD = REGISTRY.register("create_greater_undead", () -> new CreateGreaterUndeadMagic());
    public static final RegistrySupplier<CreateLesserUndeadMagic> CREATE_LESSER_UNDEAD = REGISTRY.register("create_lesser_undead", () -> new CreateLesserUndeadMagic());

    private SpiritualMagics() {}
}
