/*
 * Spawns a projectile that homes on a fixed point, the portal mouth, speeding up each step.
 * `launch` records the mouth and starts the diamond moving toward it at a set speed. `steer`
 * re-aims it every call and removes it once within swallow range. The overrides let it pass
 * through blocks, cap its life at 100 ticks, and deal 200 gravity-elemental damage to a living
 * target it hits.
 */
package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielDamage;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One of Hyper Goner's diamonds: flies toward the portal mouth, speeding up, and is removed
 * once it gets close. A living target struck on the way takes 200 gravity-elemental damage.
 */
public class GonerDiamondEntity extends AsrielProjectile {
    public static final float DAMAGE = 200.0F;
    public static final int LIFETIME_TICKS = 100;   // safety cap

    private static final double START_SPEED = 0.35;
    private static final double MAX_SPEED = 1.6;
    private static final double ACCELERATION = 0.06;
    private static final double SWALLOW_DISTANCE = 2.25;

    /**
     * Set only by launch and kept only in memory, so a diamond created without launch homes on the
     * world origin.
     */
    private Vec3 mouth = Vec3.ZERO;

    public GonerDiamondEntity(EntityType<? extends GonerDiamondEntity> type, Level level) {
        super(type, level);
    }

    public static void launch(LivingEntity owner, Vec3 pos, Vec3 mouth) {
        GonerDiamondEntity diamond = new GonerDiamondEntity(NightmareEntityTypes.GONER_DIAMOND.get(), owner.level());
        diamond.setOwner(owner);
        diamond.mouth = mouth;
        diamond.setPos(pos.x, pos.y, pos.z);
        // Starts at 0.35 blocks per tick aimed straight at the mouth.
        diamond.setDeltaMovement(mouth.subtract(pos).normalize().scale(START_SPEED));
        owner.level().addFreshEntity(diamond);
    }

    @Override
    protected void steer(LivingEntity owner) {
        Vec3 toMouth = mouth.subtract(position());
        double distance = toMouth.length();
        // The swallow radius of 2.25 exceeds the top speed of 1.6, so an approaching diamond
        // enters this range instead of skipping past the mouth.
        if (distance < SWALLOW_DISTANCE) {
            discard(); // into the portal
            return;
        }
        // Speed grows by 0.06 per call from its current length and is capped at 1.6 and at the
        // remaining distance. For example, 0.35 becomes 0.41, then 0.47, and reaches the cap after
        // 21 steps. The distance cap keeps the last step from overshooting the mouth.
        double speed = Math.min(MAX_SPEED, Math.min(distance, getDeltaMovement().length() + ACCELERATION));
        // Scaling by speed/distance turns the offset into a vector of length speed pointing at the
        // mouth.
        setDeltaMovement(toMouth.scale(speed / distance));
        this.hasImpulse = true; // force a motion sync to clients
    }

    @Override
    protected int lifetime() {
        return LIFETIME_TICKS;
    }

    @Override
    protected boolean passesThroughBlocks() {
        return true;
    }

    @Override
    protected void hitLiving(LivingEntity target, LivingEntity owner) {
        AsrielDamage.elemental(target, owner, TensuraDamageTypes.GRAVITY_ELEMENTAL, DAMAGE, 6);
    }
}
