// Stand-in for Minecraft's FlyingAnimal: a creature that flies.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
    boolean isFlying();
}
