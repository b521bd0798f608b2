// Stand-in for ManasCore's attributes: critical chance and damage, movement multipliers, jump power, registered with the mod bus.
package io.github.manasmods.manascore.attribute.api;

import dev.architectury.registry.registries.DeferredRegister;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class ManasCoreAttributes {
    public static final DeferredRegister<Attribute> REGISTRY = DeferredRegister.create("manascore", Registries.ATTRIBUTE);
    public static final Holder<Attribute> CRITICAL_ATTACK_CHANCE = of("critical_attack_chance", 0.0, 0.0, 100.0);
    public static final Holder<Attribute> CRITICAL_DAMAGE_MULTIPLIER = of("critical_damage_multiplier", 1.5, 0.0, 1024.0);
    public static final Holder<Attribute> CRIT_CHANCE = CRITICAL_ATTACK_CHANCE;
    public static final Holder<Attribute> CRIT_MULTIPLIER = CRITICAL_DAMAGE_MULTIPLIER;
    public static final Holder<Attribute> FLYING_SPEED_MULTIPLIER = of("flying_speed_multiplier", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> GLIDE_SPEED_MULTIPLIER = of("glide_speed_multiplier", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> JUMP_POWER = of("jump_power", 0.0, -1024.0, 1024.0);
    public static final Holder<Attribute> LAVA_SPEED_MULTIPLIER = of("lava_speed_multiplier", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> MINING_SPEED_MULTIPLIER = of("mining_speed_multiplier", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> SPRINTING_SPEED_MULTIPLIER = of("sprinting_speed_multiplier", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> SWIM_SPEED_MULTIPLIER = of("swim_speed_multiplier", 1.0, 0.0, 1024.0);

    private ManasCoreAttributes() {}

    private static Holder<Attribute> of(String name, double def, double min, double max) {
        return REGISTRY.register(name, () -> new RangedAttribute("manascore.attribute." + name, def, min, max));
    }
}
