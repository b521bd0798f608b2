/*
 * Instant spell that fires a disguised ball. echo rolls the element shown from FAKE_POOL, then
 * rolls the real element with rollOther given the shown one, and launches a ball carrying both,
 * whose speed, lifetime, damage and size come from config and the cast's power.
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

public class FakeBallMagic extends AbstractMerlinMagic {
    @Override protected double baseCost() { return cfg().fakeMagiculeCost; }
    @Override protected int cooldownSeconds() { return cfg().fakeCooldown; }
    @Override protected double castRange() { return cfg().fakeRange; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        castInstant(instance, entity, mode);
    }

    /**
     * Holding does nothing; the whole cast happens on press.
     */
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    @Override
    public void echo(ManasSkillInstance instance, MerlinCast cast) {
        ServerLevel level = (ServerLevel) cast.body().level();
        MerlinMagicConfig cfg = cfg();
        RandomSource random = level.getRandom();
        MerlinElement shown = MerlinElement.roll(random, MerlinElement.FAKE_POOL);
        MerlinElement truth = MerlinElement.rollOther(random, MerlinElement.FAKE_POOL, shown);
        // The 0.2 floor keeps a zero or negative speed from stopping the ball or blowing up its
        // lifetime.
        double speed = Math.max(0.2D, cfg.fakeSpeed);
        // Lifetime in ticks covers the range: range 24 at speed 1.5 gives 16 ticks, never fewer
        // than 4.
        int life = Math.max(4, (int) Math.ceil(cfg.fakeRange / speed));
        Vec3 vel = cast.direction().scale(speed);
        // Power 1 gives size 0.6, and power 0 gives 0.42.
        float size = 0.6F * (0.7F + 0.3F * cast.power());

        // The true and shown elements are passed separately, with damage scaled by cast power.
        MerlinMagicHelper.launchBall(this, instance, cast.caster(), cast.origin(), vel, life,
                truth, shown, cfg.fakeDamage * cast.power(), size);
        level.playSound(null, cast.body().getX(), cast.body().getY(), cast.body().getZ(),
                SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 1.0F, 1.4F);
        level.playSound(null, cast.body().getX(), cast.body().getY(), cast.body().getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.8F, 1.3F);
    }
}
