package com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.asriel.AsrielFireRainEntity;
import com.github.ixrotro.trnightmare.entity.asriel.AsrielLightningEntity;
import com.github.ixrotro.trnightmare.entity.asriel.AsrielStarEntity;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Asriel Dreemurr's three signature spells. Each checks energy first, spawns
 * its entities, sets the cooldown and plays a sound.
 *
 * <h3>Fire Magic</h3>
 *
 * An {@link AsrielFireRainEntity} centred on the grounded aim point.
 *
 * <h3>Star Blazing</h3>
 *
 * Many {@link AsrielStarEntity} meteors spawned in the sky around the caster,
 * launching staggered one after another.
 *
 * <h3>Shocker Breaker</h3>
 *
 * Waves of {@link AsrielLightningEntity} bolts scattered around the target,
 * closing with one heavy final strike.
 */
public final class AsrielSpells {

    private static final double AIM_RANGE = 64.0;

    // Shared meteor-shower/lightning geometry and timing.
    private static final double STAR_HEIGHT = 32.0;
    /**
     * Meteors spawn between 32 and 42 blocks above the caster.
     */
    private static final double STAR_HEIGHT_JITTER = 10.0;
    private static final double STAR_SPREAD = 24.0;
    /**
     * Meteor i launches at tick 10 + 3i, so with 20 meteors the last one launches at tick 67.
     */
    private static final int STAR_FIRST_LAUNCH = 10;
    private static final int STAR_LAUNCH_INTERVAL = 3;
    private static final int BOLT_WARN_TICKS = 20;
    private static final int BOLT_WAVE_INTERVAL = 16;
    private static final int BOLT_STAGGER = 2;
    /**
     * The final strike warns for 34 ticks, against 20 for a wave bolt.
     */
    private static final int FINAL_WARN_TICKS = 34;

    /** How far above and below an aim point to probe when snapping it to the ground. */
    private static final double GROUND_PROBE_UP = 8.0;
    /**
     * The probe runs from up to 8 above to 48 below the aim point. A ceiling or overhang within 8
     * blocks above it stops the probe's start just beneath it.
     */
    private static final double GROUND_PROBE_DOWN = 48.0;

    private AsrielSpells() {}

    /** Fire Magic — a fire-rain over the targeted area. */
    public static void fireMagic(ManasSkillInstance tachSkill, LivingEntity self, int ctxIndex) {
        // Out of energy means a silent return: no entities, no cooldown and no sound.
        if (EnergyHelper.isOutOfEnergy(self, tachSkill, ctxIndex)) return;

        NightmareUltSkillConfig.AsrielDreemurr c = AsrielDreemurrSkill.cfg();
        Level level = self.level();
        // Only Fire Magic grounds its centre. Shocker Breaker grounds each bolt separately and
        // keeps the raw target for the scatter.
        Vec3 target = ground(level, AsrielCore.aimPoint(self, AIM_RANGE));

        AsrielFireRainEntity.start(self, target,
                c.fireMagicFireballs, c.fireMagicDurationTicks, c.fireMagicRadius,
                c.fireMagicDamage, c.fireMagicBlastRadius);

        tachSkill.setCoolDown(c.fireMagicCooldownSeconds, ctxIndex);
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.5f, 0.6f);
    }

    /** Star Blazing — a many-meteor shower around the caster. */
    public static void starBlazing(ManasSkillInstance tachSkill, LivingEntity self, int ctxIndex) {
        if (EnergyHelper.isOutOfEnergy(self, tachSkill, ctxIndex)) return;

        NightmareUltSkillConfig.AsrielDreemurr c = AsrielDreemurrSkill.cfg();
        RandomSource r = self.getRandom();
        // At least one meteor, which also keeps i / meteors from dividing by zero.
        int meteors = Math.max(1, c.starBlazingStars);

        // Scatter the meteors in the sky around the caster; each launches a
        // little after the previous one.
        for (int i = 0; i < meteors; i++) {
            // This offset is uniform in [-24, 24) on both x and z.
            double x = self.getX() + (r.nextDouble() - 0.5) * 2.0 * STAR_SPREAD;
            double y = self.getY() + STAR_HEIGHT + r.nextDouble() * STAR_HEIGHT_JITTER;
            double z = self.getZ() + (r.nextDouble() - 0.5) * 2.0 * STAR_SPREAD;
            AsrielStarEntity.spawn(self,
                    new Vec3(x, y, z),
                    STAR_FIRST_LAUNCH + i * STAR_LAUNCH_INTERVAL,
                    (float) i / (float) meteors,
                    c.starBlazingDamage, c.starBlazingBlastRadius);
        }

        tachSkill.setCoolDown(c.starBlazingCooldownSeconds, ctxIndex);
        self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                NightmareSounds.ASRIEL_STAR_BLAZING_ACTIVATE.get(), SoundSource.PLAYERS, 2.0f, 1.0f);
    }

    /** Shocker Breaker — bolt waves around the target, then a final
     *  strike. */
    public static void shockerBreaker(ManasSkillInstance tachSkill, LivingEntity self, int ctxIndex) {
        if (EnergyHelper.isOutOfEnergy(self, tachSkill, ctxIndex)) return;

        NightmareUltSkillConfig.AsrielDreemurr c = AsrielDreemurrSkill.cfg();
        RandomSource r = self.getRandom();
        Level level = self.level();
        Vec3 target = AsrielCore.aimPoint(self, AIM_RANGE);

        // With zero waves the loop does nothing, and only the final strike spawns, launching at
        // tick 0.
        int waves = Math.max(0, c.shockerBreakerWaves);
        // At least one bolt per wave, so the fraction below never divides by zero while any wave
        // runs.
        int perWave = Math.max(1, c.shockerBreakerBoltsPerWave);

        // Each wave scatters its bolts randomly across the area around the
        // target, staggered slightly apart within the wave.
        for (int wave = 0; wave < waves; wave++) {
            int baseLaunch = wave * BOLT_WAVE_INTERVAL;
            for (int b = 0; b < perWave; b++) {
                Vec3 point = b == 0
                        ? target // the first bolt of every wave hits dead-centre
                        : target.add((r.nextDouble() - 0.5) * 2.0 * c.shockerBreakerRadius,
                                     0,
                                     (r.nextDouble() - 0.5) * 2.0 * c.shockerBreakerRadius);
                // This is the bolt's position across the whole barrage in [0, 1). With 3 waves of
                // 4 bolts, wave 1 bolt 2 gives 6 / 12 = 0.5.
                float u = (float) (wave * perWave + b) / (float) (waves * perWave);
                AsrielLightningEntity.spawn(self, ground(level, point),
                        baseLaunch + b * BOLT_STAGGER, BOLT_WARN_TICKS, false, u, c.shockerBreakerBoltDamage);
            }
        }

        // The final heavy strike launches after the last wave.
        AsrielLightningEntity.spawn(self, ground(level, target),
                waves * BOLT_WAVE_INTERVAL, FINAL_WARN_TICKS, true, r.nextFloat(), c.shockerBreakerFinalDamage);

        tachSkill.setCoolDown(c.shockerBreakerCooldownSeconds, ctxIndex);
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 1.5f, 1.2f);
    }

    /**
     * Snap an aim point DOWN to the surface so the meteors/bolts/rain land on
     * the ground rather than at a raw point floating in the air. Falls back to
     * the raw point when no ground is found.
     */
    static Vec3 ground(Level level, Vec3 from) {
        BlockHitResult up = level.clip(new ClipContext(from, from.add(0, GROUND_PROBE_UP, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        Vec3 top = up.isInside() ? from.add(0, GROUND_PROBE_UP, 0) : up.getLocation();
        // Fluids are ignored, so a point over water snaps to the block beneath it.
        BlockHitResult hit = level.clip(new ClipContext(top, from.subtract(0, GROUND_PROBE_DOWN, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A miss keeps the raw aim point, which may be in mid-air.
        return hit.getType() == HitResult.Type.MISS ? from : hit.getLocation();
    }
}
