// Stand-in for Minecraft's Targeting: something that has an attack target.
package net.minecraft.world.entity;

public interface Targeting {
    LivingEntity getTarget();
}
