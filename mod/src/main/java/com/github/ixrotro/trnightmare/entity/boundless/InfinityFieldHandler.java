package com.github.ixrotro.trnightmare.entity.boundless;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Infinity as a slowing aura around the user. An enemy that approaches within {@link #RADIUS}
 * gets a movement-speed modifier that grows as the gap closes, and its inward velocity is
 * damped; at contact the closing speed is removed and it is pushed back out. Moving away is not
 * hampered. Enemies whose EP reaches the bypass share of the user's EP are left untouched.
 *
 * The slow is an ADD_MULTIPLIED_TOTAL modifier on movement speed. Slowed entities are tracked
 * with the tick they were last refreshed, and the server tick removes the modifier once an entity
 * is no longer refreshed.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class InfinityFieldHandler {

    /**
     * A fixed modifier id: re-applying it each tick replaces the previous amount instead of
     * stacking, and removal uses the same id.
     */
    private static final ResourceLocation APPROACH_SLOW =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "infinity_approach");

    /** Gap (edge to edge) at which a foe is slowed at all. */
    private static final double RADIUS = 4.0;
    /** Inside this, approaching velocity is removed outright — physical contact. */
    private static final double MIN_GAP = 0.35;
    /** Deepest slow. */
    private static final double MAX_SLOW = 0.95;

    /** The entities that currently carry the slow, and the game tick it was last refreshed. */
    private static final Map<LivingEntity, Long> SLOWED = new WeakHashMap<>();

    private InfinityFieldHandler() {}

    /**
     * @param bypass enemies whose EP is at least this multiple of the user's EP are left untouched.
     */
    public static void apply(LivingEntity user, double bypass) {
        // This runs on the server only; on the client it does nothing.
        if (!(user.level() instanceof ServerLevel level)) return;

        long now = level.getGameTime();
        double ep = LimitlessHelper.ep(user);
        // Measured from the centre of the user's bounding box, not the feet.
        Vec3 anchor2 = user.getBoundingBox().getCenter();

        // The box reaches RADIUS above and below the user as well. Only the horizontal gap is
        // tested below, so vertical distance inside the box never excludes a foe.
        AABB area = user.getBoundingBox().inflate(RADIUS);
        for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class, area,
                t -> LimitlessHelper.isEnemy(user, t))) {
            // A foe with enough EP relative to the user ignores Infinity.
            if (LimitlessHelper.ep(foe) >= ep * bypass) continue;

            // Horizontal, and measured centre to centre.
            Vec3 offset = anchor2.subtract(foe.getBoundingBox().getCenter()).multiply(1.0, 0.0, 1.0);
            double dist = offset.length();
            if (dist < 1.0e-4) continue; // no horizontal bearing to work with.
            // The gap is the centre distance less the combined half-widths of the two bodies.
            double gap = dist - (user.getBbWidth() + foe.getBbWidth()) * 0.5;
            // The box query also returns corner entities further away than the gap allows, so they
            // are filtered out here.
            if (gap > RADIUS) continue;
            Vec3 toward = offset.scale(1.0 / dist);

            // Which way are they going? Last tick's horizontal movement plus current velocity;
            // anything within a block counts as approaching regardless.
            Vec3 delta = foe.position().subtract(foe.xo, foe.yo, foe.zo)
                    .add(foe.getDeltaMovement()).multiply(1.0, 0.0, 1.0);
            boolean approaching = delta.dot(toward) > 0.005 || gap < 1.0;
            if (!approaching) continue; // walking away is not hampered.

            // The slow rises as the gap closes, from 0.15 at the edge of the field up to MAX_SLOW.
            double closeness = 1.0 - Mth.clamp(gap / RADIUS, 0.0, 1.0);
            // Worked numbers: a gap of RADIUS gives 0.15. A gap of 2 gives closeness 0.5 and 0.15
            // + 0.85 × 0.616 ≈ 0.67. A gap of 0 would give 1.0, which is capped at 0.95.
            double slow = Math.min(MAX_SLOW, 0.15 + 0.85 * Math.pow(closeness, 0.7));
            AttributeInstance speed = foe.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                // ADD_MULTIPLIED_TOTAL scales the final speed by (1 + amount), so −0.95 leaves 5%
                // of the speed.
                speed.addOrUpdateTransientModifier(new AttributeModifier(APPROACH_SLOW, -slow,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                // Only foes that actually carry the modifier are tracked. The time stamp is what
                // the server tick checks.
                SLOWED.put(foe, now);
            }

            // Strip the velocity ALONG the approach bearing as well; the speed attribute does not
            // touch a body's own deltaMovement.
            Vec3 v = foe.getDeltaMovement();
            // A positive value means the foe is moving toward the user.
            double along = v.dot(toward);
            if (gap < MIN_GAP) {
                // Touching the user: kill the closing speed and shove them back out along it.
                foe.setDeltaMovement(v.subtract(toward.scale(Math.max(0, along))).subtract(toward.scale(0.12)));
                foe.hurtMarked = true;
            } else if (along > 0 && !(foe instanceof Player)) {
                // Players are left to the speed modifier.
                foe.setDeltaMovement(v.subtract(toward.scale(along * slow)));
            }
        }
    }

    /** Lift slows that were not refreshed this tick, or whose entity was removed — once per server tick. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Fast path: nothing is slowed, so there is nothing to lift.
        if (SLOWED.isEmpty()) return;
        Iterator<Map.Entry<LivingEntity, Long>> it = SLOWED.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            LivingEntity foe = entry.getKey();
            // An entry survives only if apply stamped it during this same tick, before the Post
            // event. One tick without a refresh lifts the slow.
            long tick = foe.level().getGameTime();
            // refreshed this tick while still close; anything not re-marked has let go.
            if (!foe.isRemoved() && entry.getValue() >= tick) continue;
            AttributeInstance speed = foe.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(APPROACH_SLOW);
            // Removing through the iterator avoids a concurrent-modification failure during the
            // loop.
            it.remove();
        }
    }
}
