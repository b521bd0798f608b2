// Stand-in for Tensura's BoneGolemVariant: the bone golem kinds with their EP and base stats.
package io.github.manasmods.tensura.entity.variant;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public enum BoneGolemVariant {
    DEFAULT(5000.0, 100.0, 10.0), WITHER(20000.0, 200.0, 20.0);

    private final double ep, health, attack;

    BoneGolemVariant(double ep, double health, double attack) { this.ep = ep; this.health = health; this.attack = attack; }

    public int getId() { return ordinal(); }
    public double getEP() { return ep; }
    public AttributeSupplier getAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH, health).add(Attributes.ATTACK_DAMAGE, attack).build();
    }
}
