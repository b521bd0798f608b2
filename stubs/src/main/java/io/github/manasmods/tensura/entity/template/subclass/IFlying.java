// Stand-in for Tensura's IFlying: a mob that can switch between walking and flying.
package io.github.manasmods.tensura.entity.template.subclass;

import net.minecraft.world.entity.Mob;

public interface IFlying {
    boolean isFlying();
    void setFlying(boolean flying);
    /** Sets the mob up to switch between walking and flying movement; the stand-in has no movement engine to set up. */
    default void initFlying(Mob mob) {}
    /** Each tick: lands the mob once it should stop flying. */
    default void handleFlying(Mob mob) { if (isFlying() && shouldStopFlying(mob)) setFlying(false); }
    default boolean shouldStopFlying(Mob mob) { return mob.onGround() || mob.isInWater(); }
}
