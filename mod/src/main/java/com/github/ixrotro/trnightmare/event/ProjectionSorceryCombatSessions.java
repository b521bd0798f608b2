/*
 * Runs Projection Sorcery's two multi-strike attacks as sessions that advance once per server
 * tick. startBarrage and startSpeedBlitz split the total damage evenly over the configured strike
 * count. For a player caster they queue a session, set the cooldown and play a sound; any other
 * caster takes one immediate full-damage hit instead. onServerTick steps every queued session
 * against the overworld clock and removes those whose tick returns false. Each session schedules
 * strike k at startTick + k * duration / n, spawns afterimages, teleports the caster and deals the
 * hit.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.ProjectionSorcerySkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.projection.PoseSnapshot;
import com.github.ixrotro.trnightmare.entity.projection.PoseSnapshots;
import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageEntity;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Multi-tick combat sessions for Projection Sorcery's 360 Barrage and Speed Blitz.
 * Caster is teleported between strikes; instantaneous damage via
 * {@link ProjectionSorcerySkill#dealMeleeHitNow}, with afterimage echoes spawned along the way
 * (see {@link #spawnSpeedBlitzEchoes}).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ProjectionSorceryCombatSessions {

    /**
     * Active barrage sessions, added by startBarrage and kept until their tick returns false.
     */
    private static final List<BarrageSession> BARRAGE = new ArrayList<>();
    private static final List<SpeedBlitzSession> BLITZ = new ArrayList<>();

    private ProjectionSorceryCombatSessions() {
    }

    /**
     * Example: attack damage 8 and multiplier 2.5 give a total of 20; with barrageStrikes 10 each
     * strike deals 2.0. Math.max(1, ...) keeps a zero or negative strike count from dividing by
     * zero.
     */
    public static void startBarrage(ManasSkillInstance instance, LivingEntity caster,
                                    LivingEntity target, ServerLevel level, float totalDamageMultiplier) {
        NightmareUniqueSkillConfig.ProjectionSorcery p = ProjectionSorcerySkill.projCfg();
        if (caster instanceof ServerPlayer sp) {
            float total = basePunch(caster) * totalDamageMultiplier;
            BARRAGE.add(new BarrageSession(instance, sp, target, total / Math.max(1, p.barrageStrikes)));
            // Cooldown slot 0 is set at the start, not when the session ends; a session that fails
            // later overwrites it with failCooldownSeconds.
            instance.setCoolDown(p.barrageCooldownSeconds, 0);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    NightmareSounds.PROJECTION_SORCERY_360_BARRAGE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        // Non-player casters: a single immediate hit for the full damage.
        ProjectionSorcerySkill.dealMeleeHitNow(caster, target, basePunch(caster) * totalDamageMultiplier);
        instance.setCoolDown(p.barrageCooldownSeconds, 0);
    }

    public static void startSpeedBlitz(ManasSkillInstance instance, LivingEntity caster,
                                       LivingEntity target, ServerLevel level, float totalDamageMultiplier) {
        NightmareUniqueSkillConfig.ProjectionSorcery p = ProjectionSorcerySkill.projCfg();
        if (caster instanceof ServerPlayer sp) {
            float total = basePunch(caster) * totalDamageMultiplier;
            BLITZ.add(new SpeedBlitzSession(instance, sp, target, total / Math.max(1, p.speedBlitzStrikes)));
            // Speed Blitz uses cooldown slot 1, so it runs independently of the barrage's slot 0.
            instance.setCoolDown(p.speedBlitzCooldownSeconds, 1);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    NightmareSounds.PROJECTION_SORCERY_SPEED_BLITZ.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        ProjectionSorcerySkill.dealMeleeHitNow(caster, target, basePunch(caster) * totalDamageMultiplier);
        instance.setCoolDown(p.speedBlitzCooldownSeconds, 1);
    }

    /**
     * Floors the base at 1.0, so a caster with zero or negative attack damage still deals at least
     * the multiplier per full attack.
     */
    private static float basePunch(LivingEntity caster) {
        return (float) Math.max(1.0, caster.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Sessions are not advanced until the server reports ready.
        if (!event.getServer().isReady()) {
            return;
        }
        // Session start ticks come from the caster's level while this clock is the overworld's, so
        // the strike schedule relies on both reporting the same game time.
        long gameTime = event.getServer().overworld().getGameTime();
        // Removing through the iterator drops finished sessions in place without a concurrent
        // modification error.
        Iterator<BarrageSession> bit = BARRAGE.iterator();
        while (bit.hasNext()) {
            BarrageSession s = bit.next();
            if (!s.tick(gameTime)) {
                bit.remove();
            }
        }
        Iterator<SpeedBlitzSession> blit = BLITZ.iterator();
        while (blit.hasNext()) {
            SpeedBlitzSession s = blit.next();
            if (!s.tick(gameTime)) {
                blit.remove();
            }
        }
    }

    /** Orbits the enemy, striking at each stop. */
    private static final class BarrageSession {
        private final ManasSkillInstance instance;
        private final ServerPlayer caster;
        private final LivingEntity target;
        private final float perStrike;
        /**
         * Counts strikes already dealt, which is also the index of the next strike to schedule.
         */
        private int strikes;
        private final long startTick;

        BarrageSession(ManasSkillInstance instance, ServerPlayer caster, LivingEntity target, float perStrike) {
            this.instance = instance;
            this.caster = caster;
            this.target = target;
            this.perStrike = perStrike;
            this.startTick = caster.level().getGameTime();
            // Turns the caster toward the target as soon as the session is created.
            ProjectionSorcerySkill.lookAt(caster, target);
        }

        /** @return true while still running */
        boolean tick(long gameTime) {
            // Config is re-read every tick, so a config change takes effect in sessions that are
            // already running.
            NightmareUniqueSkillConfig.ProjectionSorcery p = ProjectionSorcerySkill.projCfg();
            int n = Math.max(1, p.barrageStrikes);
            // A dead caster ends the session quietly, and the cooldown set at start stays.
            if (!caster.isAlive()) {
                return false;
            }
            // If the target died or is in another level, the session ends and the shorter failure
            // cooldown replaces the one set at start.
            if (!target.isAlive() || target.level() != caster.level()) {
                instance.setCoolDown(p.failCooldownSeconds, 0);
                return false;
            }
            // The loop catches up on every strike that is due, so several can land in one tick.
            // With n 3 and duration 10, strikes are due at offsets 0, 3 and 6; strike 0 is due
            // immediately. A duration of 0 makes all strikes land on the first tick.
            while (strikes < n && gameTime >= startTick + (long) strikes * p.barrageDurationTicks / n) {
                // The target's Y is re-read each strike, so the orbit follows a target that moves
                // vertically.
                double ty = target.getY();
                Vec3 from = caster.position();
                // Strikes are spread evenly over barrageOrbitLoops turns. With 2 loops and n 8,
                // each step is 90 degrees, and strike 4 returns to angle 0.
                double angle = Math.PI * 2 * p.barrageOrbitLoops * strikes / n;
                double tx = target.getX() + Math.cos(angle) * p.barrageOrbitRadius;
                double tz = target.getZ() + Math.sin(angle) * p.barrageOrbitRadius;
                // The echo is spawned at the position being left, before the teleport, facing the
                // victim.
                spawnBarrageEcho(caster, from, target);
                ProjectionSorcerySkill.teleportPlayerLookAt(caster, tx, ty, tz, target);
                ProjectionSorcerySkill.dealMeleeHitNow(caster, target, perStrike);
                // Swings alternate, main hand on even strikes and off hand on odd ones.
                caster.swing(strikes % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
                strikes++;
            }
            // Returns false on the same tick as the last strike, so the session is removed right
            // away.
            return strikes < n;
        }
    }

    /**
     * Speed Blitz: straight-line passes through the victim at random angles, ending with a
     * knockback finisher.
     */
    private static final class SpeedBlitzSession {
        private final ManasSkillInstance instance;
        private final ServerPlayer caster;
        private final LivingEntity target;
        private final float perStrike;
        /**
         * Holds one random heading in radians per pass, fixed when the session is created.
         */
        private final double[] thetas;
        private int strikes;
        /**
         * The target's Y is captured once, so every pass runs at the height the target had at the
         * start.
         */
        private final double ty;
        private final long startTick;

        SpeedBlitzSession(ManasSkillInstance instance, ServerPlayer caster, LivingEntity target, float perStrike) {
            NightmareUniqueSkillConfig.ProjectionSorcery p = ProjectionSorcerySkill.projCfg();
            // The pass count is fixed at construction, while strikes and hits per pass are re-read
            // each tick.
            int passes = Math.max(1, p.speedBlitzPasses);
            this.instance = instance;
            this.caster = caster;
            this.target = target;
            this.perStrike = perStrike;
            this.thetas = new double[passes];
            this.ty = target.getY();
            this.startTick = caster.level().getGameTime();
            for (int i = 0; i < thetas.length; i++) {
                thetas[i] = caster.getRandom().nextDouble() * Math.PI * 2;
            }
        }

        /** @return true while still running */
        boolean tick(long gameTime) {
            NightmareUniqueSkillConfig.ProjectionSorcery p = ProjectionSorcerySkill.projCfg();
            int n = Math.max(1, p.speedBlitzStrikes);
            int hpp = Math.max(1, p.speedBlitzHitsPerPass);
            if (!caster.isAlive()) {
                return false;
            }
            if (!target.isAlive() || target.level() != caster.level()) {
                instance.setCoolDown(p.failCooldownSeconds, 1);
                return false;
            }
            // Uses the same due-time schedule as the barrage, spreading n strikes over
            // speedBlitzDurationTicks and catching up any that were missed.
            while (strikes < n && gameTime >= startTick + (long) strikes * p.speedBlitzDurationTicks / n) {
                int pass = strikes / hpp;
                int hitInPass = strikes % hpp;
                // When strikes outnumber passes times hits per pass, the last heading is reused.
                // With n 12, hpp 3 and 3 passes, strikes 9 to 11 fall in pass 3 and reuse
                // thetas[2].
                double theta = thetas[Math.min(pass, thetas.length - 1)];
                double dx = Math.cos(theta), dz = Math.sin(theta);
                // Start and end lie speedBlitzApproachBlocks away on opposite sides of the
                // target's current X/Z, so each pass line crosses the target.
                Vec3 start = new Vec3(target.getX() + dx * p.speedBlitzApproachBlocks, ty,
                        target.getZ() + dz * p.speedBlitzApproachBlocks);
                Vec3 end = new Vec3(target.getX() - dx * p.speedBlitzApproachBlocks, ty,
                        target.getZ() - dz * p.speedBlitzApproachBlocks);
                // hits of one pass are spaced evenly along the pass line
                float t = (float) (hitInPass + 1) / (hpp + 1);
                // With hpp 3, t is 0.25, 0.5 and 0.75, so the middle hit lands at the target's
                // centre and no hit lands at either endpoint.
                double px = Mth.lerp(t, start.x, end.x);
                double pz = Mth.lerp(t, start.z, end.z);

                Vec3 from = caster.position();
                Vec3 to = new Vec3(px, ty, pz);
                spawnSpeedBlitzEchoes(caster, from, to);
                // The caster faces the direction travelled from the previous spot; the echoes
                // above use the position before this teleport.
                ProjectionSorcerySkill.teleportPlayerFaceMotion(caster, px, ty, pz, to.subtract(from));
                ProjectionSorcerySkill.dealMeleeHitNow(caster, target, perStrike);
                caster.swing(strikes % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
                strikes++;
            }
            // The finisher runs once, after the last strike. It pushes the target along the
            // caster's horizontal look, scaled by speedBlitzFinisherKnockXZ, plus a fixed upward
            // speedBlitzFinisherKnockY. A session that ends early because of death or a target
            // leaving gets no finisher.
            if (strikes >= n) {
                Vec3 look = caster.getLookAngle().normalize();
                target.setDeltaMovement(target.getDeltaMovement().add(look.x * p.speedBlitzFinisherKnockXZ,
                        p.speedBlitzFinisherKnockY, look.z * p.speedBlitzFinisherKnockXZ));
                return false;
            }
            return true;
        }
    }

    // Echo pipeline: PoseSnapshot -> PoseSnapshots.reorient -> ProjectionAfterimageEntity.

    /** Ghost clone at {@code at} facing the victim. */
    private static void spawnBarrageEcho(ServerPlayer sp, Vec3 at, LivingEntity lookTarget) {
        // The eye is built from the clone's position, not the caster's current one, so the clone
        // aims from where it stands.
        Vec3 eye = new Vec3(at.x, at.y + sp.getEyeHeight(), at.z);
        Vec3 tgt = lookTarget.getEyePosition(1.0F);
        Vec3 dir = tgt.subtract(eye);
        double horiz = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Yaw follows Minecraft's convention, with 0 facing +Z; a target due +X gives atan2(-1,
        // 0), which is -90 degrees. Pitch is positive when looking down.
        float yRot = (float) (Mth.atan2(-dir.x, dir.z) * (180.0 / Math.PI));
        float xRot = (float) (Mth.atan2(-dir.y, horiz) * (180.0 / Math.PI));
        spawnEcho(sp, PoseSnapshots.atFacing(sp, at, yRot, xRot), 12, 0.9F);
    }

    /**
     * Speed Blitz pass feedback: a run of ghost clones along the travelled path, oriented to the
     * motion.
     */
    private static void spawnSpeedBlitzEchoes(ServerPlayer sp, Vec3 from, Vec3 to) {
        Vec3 motion = to.subtract(from);
        // A zero-length move spawns nothing.
        if (motion.lengthSqr() < 1.0e-8) {
            return;
        }
        Vec3 hor = new Vec3(motion.x, 0, motion.z);
        // A purely vertical move also spawns nothing, because it has no horizontal heading to
        // derive a yaw from.
        if (hor.lengthSqr() < 1.0e-8) {
            return;
        }
        hor = hor.normalize();
        float yRot = (float) (Mth.atan2(-hor.x, hor.z) * (180.0 / Math.PI));
        // one captured pose is reused for every clone along the path
        PoseSnapshot base = PoseSnapshots.capture(sp);
        for (int i = 0; i < 5; i++) {
            // Five clones sit at t = 1/6 through 5/6, strictly between the two points, with
            // lifetimes of 10, 12, 14, 16 and 18 ticks and pitch 0.
            double t = (i + 1) / 6.0;
            double x = Mth.lerp(t, from.x, to.x);
            double y = Mth.lerp(t, from.y, to.y);
            double z = Mth.lerp(t, from.z, to.z);
            // clones closer to the destination live slightly longer
            spawnEcho(sp, PoseSnapshots.reorient(base, new Vec3(x, y, z), yRot, 0.0F), 10 + i * 2, 0.88F);
        }
    }

    private static void spawnEcho(ServerPlayer sp, PoseSnapshot snap, int lifeTicks, float alpha) {
        ProjectionAfterimageEntity ghost = NightmareEntityTypes.PROJECTION_AFTERIMAGE.get().create(sp.serverLevel());
        // If the entity type fails to create an instance, no echo is spawned.
        if (ghost == null) {
            return;
        }
        ghost.applyFromOwner(sp, snap);
        ghost.setLifeTicks(lifeTicks);
        ghost.setTrailAlpha(alpha);
        // The ghost is configured with owner, snapshot, lifetime and alpha before it is added, so
        // it enters the world fully set up.
        sp.serverLevel().addFreshEntity(ghost);
    }
}
