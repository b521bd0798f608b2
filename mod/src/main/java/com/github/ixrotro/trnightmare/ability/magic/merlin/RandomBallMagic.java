/*
 * Fires a burst of elemental balls in a cone around the cast direction. A press casts at once
 * through castInstant and holding does nothing. echo does the spawning on the server level of the
 * cast's body, rolling an element, size, speed and starting offset for each ball.
 */
package com.github.ixrotro.trnightmare.ability.magic.merlin;

import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Random Ball — raffica di sfere a grappolo, ognuna di un elemento casuale da {@link MerlinElement#RANDOM_POOL}
 * e di dimensione variabile, disperse attorno alla direzione mirata.
 */
public class RandomBallMagic extends AbstractMerlinMagic {

    @Override
    protected double baseCost() {
        return cfg().randomMagiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().randomCooldown;
    }

    @Override
    protected double castRange() {
        return cfg().randomRange;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        castInstant(instance, entity, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    @Override
    public void echo(ManasSkillInstance instance, MerlinCast cast) {
        ServerLevel level = (ServerLevel) cast.body().level();
        MerlinMagicConfig config = cfg();
        RandomSource rnd = level.getRandom();

        // Power is floored at 0.5 before scaling: randomCount 6 gives 3 balls at power 0.2 and 12
        // at power 2, and never fewer than 1.
        int count = Math.max(1, Math.round(config.randomCount * Math.max(0.5f, cast.power())));
        double speed = Math.max(0.2, config.randomSpeed);
        // Lifetime is the number of ticks needed to cover the range: range 24 at speed 1.5 gives
        // 16 ticks, with a floor of 4. The 0.2 speed floor keeps the division from exploding.
        int life = Math.max(4, (int) Math.ceil(config.randomRange / speed));

        Vec3 fwd = cast.direction();
        Vec3 right = fwd.cross(new Vec3(0, 1, 0));
        // When aiming straight up or down, the cross product with world up is near zero, so the x
        // axis is used to keep the basis valid.
        right = right.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(fwd).normalize();
        double spreadRad = Math.toRadians(config.randomSpreadDegrees);

        for (int i = 0; i < count; i++) {
            double yaw = rnd.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform draw spreads the offsets evenly over the disk's
            // area instead of bunching them at the centre.
            double offAmt = spreadRad * Math.sqrt(rnd.nextDouble()); // dispersione uniforme sul disco
            Vec3 dir = fwd
                    .add(right.scale(Math.cos(yaw) * offAmt))
                    .add(up.scale(Math.sin(yaw) * offAmt))
                    .normalize();
            // Each ball starts up to 0.3 blocks to either side and 0.2 blocks above or below the
            // cast origin.
            Vec3 origin = cast.origin()
                    .add(right.scale((rnd.nextDouble() - 0.5) * 0.6))
                    .add(up.scale((rnd.nextDouble() - 0.5) * 0.4));

            // Sizes fall in 0.45 to 0.70, and speeds vary between 0.85 and 1.15 times the base
            // speed.
            float size = 0.45f + rnd.nextFloat() * 0.25f;
            Vec3 vel = dir.scale(speed * (0.85 + rnd.nextDouble() * 0.3));
            // Damage scales linearly with power; the element is rolled separately for every ball.
            MerlinMagicHelper.launchBall(this, instance, cast.caster(), origin, vel, life,
                    MerlinElement.roll(rnd, MerlinElement.RANDOM_POOL), null, config.randomDamage * cast.power(), size);
        }

        level.playSound(null, cast.body().getX(), cast.body().getY(), cast.body().getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.2f, 1.5f);
        level.playSound(null, cast.body().getX(), cast.body().getY(), cast.body().getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4f, 1.3f);
    }
}
