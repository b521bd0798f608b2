package com.github.ixrotro.trnightmare.entity.ai.mind;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Implemented by mobs that carry a {@link CreatureMind}.
 */
public interface Mindful {

    CreatureMind mind();

    /**
     * A non-null owner means no automatic home, allows the FOLLOWING mood, and is required for
     * guarding.
     */
    @Nullable LivingEntity mindOwner();

    /**
     * Friends are skipped by perception and are never chosen as threats. A target that becomes a
     * friend is dropped.
     */
    boolean mindIsFriend(LivingEntity other);

    /** Its movement is committed elsewhere; only urgent drives may run. */
    boolean mindBusy();

    /** Holding still. */
    boolean mindSitting();

    void mindAction(String action);

    boolean mindActing();

    void mindRest(int ticks);

    /** How deeply it is resting; 3 or more counts as asleep. */
    int mindRestLevel();

    @Nullable LivingEntity mindTarget();

    /**
     * Null clears the target. guard passes null to drop a dead or friendly target.
     */
    void mindAttack(@Nullable LivingEntity target);

    default boolean mindCanFly() {
        return false;
    }

    default void mindSetFlying(boolean flying) {
    }

    /** Hovering turns its gravity off. */
    default void mindHover(boolean hover) {
        ((Entity) this).setNoGravity(hover);
    }

    /** Only carries a passenger while it has none. */
    default boolean mindCanCarry(Entity passenger) {
        // The defaults cast this to Entity, so they work only when the implementer is an entity.
        return ((Entity) this).getPassengers().isEmpty();
    }

    default boolean mindCatch(Player owner) {
        return false;
    }

    /** Animals smaller than itself. */
    default boolean mindIsPrey(LivingEntity entity) {
        // Needs a strictly narrower bounding box, so an animal of equal width is not prey.
        return entity instanceof Animal && entity.getBbWidth() < ((Entity) this).getBbWidth();
    }
}
