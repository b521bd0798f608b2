/*
 * Runs timed Grace skill effects on the server. Each Zone subclass carries its owner, skill
 * instance, power and a lifetime, and does its work in a per-tick tick method that damages, moves
 * or buffs nearby entities. New zones enter through add into a pending list. Each server tick
 * merges the pending zones, first trying to fuse an allied Storm and Boundless into an Enlil, then
 * ticks every active zone. A zone is dropped and finished once its owner is no longer alive (Enlil
 * excepted), its end time passes, or its tick returns false or throws. Sanctuary zones also cut
 * incoming damage through the damage event, and all state lives in two static lists cleared when
 * the server stops.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.grace;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.magic.demon.DemonArts;
import com.github.ixrotro.trnightmare.config.ability.skill.GraceConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.network.play2client.GraceFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "trnightmare")
public final class GraceZones {

    /**
     * Base of every timed effect: it holds the caster, skill instance, power multiplier and a
     * [start, end) game-time window. onServerTick calls tick each server tick while the window is
     * open and the owner lives, and calls finish when it drops the zone from the loop.
     */
    public abstract static class Zone {
        final ServerLevel level;
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final int mode;
        final double power;
        /**
         * center is not final because TwinDisc and ThrownSun move it with their projectile, so the
         * helper queries and burst effects follow them.
         */
        Vec3 center;
        final double radius;
        final long start;
        final long end;

        /**
         * ticks is the lifetime, and values below 1 are raised to 1 so end always lies after
         * start; for example, ticks 0 gives end = start + 1.
         */
        Zone(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                    double power, Vec3 center, double radius, int ticks) {
            this.level = level;
            this.owner = owner;
            this.instance = instance;
            this.mode = mode;
            this.power = power;
            this.center = center;
            this.radius = radius;
            this.start = level.getGameTime();
            this.end = start + Math.max(1, ticks);
        }

        /**
         * Returns whether the zone should keep running; returning false ends it on this tick and
         * leads to finish being called.
         */
        abstract boolean tick(long now);

        /**
         * Default no-op; subclasses override it to act when the zone ends for any reason,
         * including expiry and owner death.
         */
        void finish() {
        }

        /**
         * Builds damage attributed to this zone's owner and skill instance through
         * GraceSkill.source, passing mode along.
         */
        DamageSource source(net.minecraft.resources.ResourceKey<DamageType> type) {
            return GraceSkill.source(owner, instance, type, mode);
        }

        /**
         * Cylinder query: the box spans r horizontally, below under and above over center, then
         * flat keeps only entities whose horizontal distance from center is within r, so height
         * does not count against range.
         */
        List<LivingEntity> hostilesWithin(double r, double below, double above) {
            AABB box = new AABB(center.x - r, center.y - below, center.z - r,
                    center.x + r, center.y + above, center.z + r);
            return level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> GraceSkill.hostile(owner, e) && flat(e.position(), center) <= r);
        }

        /**
         * Sphere query around center using full 3D distance, keeping living entities that
         * GraceSkill.allied counts as allies of the owner.
         */
        List<LivingEntity> alliesWithin(double r) {
            return level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(r),
                    e -> e.isAlive() && GraceSkill.allied(owner, e)
                            && e.position().distanceTo(center) <= r);
        }
    }

    /**
     * Flame column that extends from origin along dir by speed each tick up to length, hitting
     * each hostile at most once through the hit set; it ends on the tick front reaches length.
     * Lifetime is ceil(length / speed) + 2; for example, length 10 and speed 1.5 give 9 ticks
     * while the front needs 7, so the window does not cut the sweep short.
     */
    public static final class FistTorrent extends Zone {
        final Vec3 dir;
        final double length;
        final double width;
        final double speed;
        final double damage;
        final double push;
        final double unholy;
        double front;
        final Set<UUID> hit = new HashSet<>();

        public FistTorrent(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                           double power, Vec3 origin, Vec3 dir, double length, double width, double speed,
                           double damage, double push, double unholy) {
            // The 0.2 speed floor is applied both here and in the field, so the lifetime and the
            // per-tick advance agree and a zero speed still gives a moving front.
            super(level, owner, instance, mode, power, origin, width,
                    (int) Math.ceil(length / Math.max(0.2, speed)) + 2);
            this.dir = dir.normalize();
            this.length = length;
            this.width = width;
            this.speed = Math.max(0.2, speed);
            this.damage = damage;
            this.push = push;
            this.unholy = unholy;
        }

        @Override
        boolean tick(long now) {
            // Every tick rechecks the whole column from origin to tip; the hit set is what keeps
            // entities already struck from taking damage again.
            front = Math.min(length, front + speed);
            Vec3 tip = center.add(dir.scale(front));
            DamageSource src = source(TensuraDamageTypes.FIRE_ELEMENTAL);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, tip).inflate(width + 1.0),
                    e -> GraceSkill.hostile(owner, e))) {
                // Tests the entity's mid-height point: along is its projection on the axis and off
                // its distance from the axis. Points behind the origin are skipped, and the tip
                // test allows width of extra reach so the end of the column still lands.
                Vec3 mid = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
                double along = mid.subtract(center).dot(dir);
                if (along < 0.0 || along > front + width) {
                    continue;
                }
                double off = mid.distanceTo(center.add(dir.scale(along)));
                // hit.add runs only after the distance test passes, so an entity just out of reach
                // is not marked and can still be caught by the longer column on a later tick.
                if (off > width + e.getBbWidth() * 0.5 || !hit.add(e.getUUID())) {
                    continue;
                }
                // Damage is damage × power, times the unholy factor when GraceSkill.unholy reports
                // the target; for example, damage 20, power 1.5 and unholy 2 give 60 to an unholy
                // target and 30 otherwise.
                GraceSkill.strike(e, src, damage * power * (GraceSkill.unholy(e) ? unholy : 1.0));
                e.igniteForSeconds(6.0F);
                // Knockback adds push along the column plus a fixed 0.35 lift; hurtMarked makes
                // the server send the new velocity to the client.
                e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(push)).add(0.0, 0.35, 0.0));
                e.hurtMarked = true;
            }
            return front < length;
        }
    }

    /**
     * Homing wind disc: each tick it may steer toward the nearest hostile, advances by speed, and
     * bursts on the first block or hostile it touches, or when the zone ends. Area damage is dealt
     * once, through explode.
     */
    public static final class TwinDisc extends Zone {
        final int index;
        final double damage;
        final double burstDamage;
        final double burstRadius;
        final double speed;
        final double seek;
        Vec3 pos;
        Vec3 vel;
        boolean burst;
        final Set<UUID> hit = new HashSet<>();

        public TwinDisc(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                        double power, Vec3 pos, Vec3 vel, int index, double damage, double burstDamage,
                        double burstRadius, double speed, double seek, int life) {
            super(level, owner, instance, mode, power, pos, 0.9, life);
            this.pos = pos;
            this.vel = vel;
            this.index = index;
            this.damage = damage;
            this.burstDamage = burstDamage;
            this.burstRadius = burstRadius;
            this.speed = speed;
            this.seek = seek;
        }

        @Override
        boolean tick(long now) {
            // best starts at seek squared, so only hostiles whose mid-height point lies within
            // seek blocks are chosen, even though the query box is a cube.
            LivingEntity prey = null;
            double best = seek * seek;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(seek),
                    e -> GraceSkill.hostile(owner, e))) {
                double d = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0).distanceToSqr(pos);
                if (d < best) {
                    best = d;
                    prey = e;
                }
            }
            // A near-zero velocity has no direction, so heading falls back to +Z instead of
            // normalizing a zero vector.
            Vec3 heading = vel.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : vel.normalize();
            // Homing starts only once the disc is more than 3 ticks old. Each tick it turns 18% of
            // the way toward the target, so it curves rather than snapping onto it.
            if (prey != null && now - start > 3L) {
                Vec3 want = prey.position().add(0.0, prey.getBbHeight() * 0.5, 0.0)
                        .subtract(pos).normalize();
                heading = heading.lerp(want, 0.18).normalize();
            }
            // Speed is reapplied every tick, so only the direction of vel carries over between
            // ticks.
            vel = heading.scale(speed);
            Vec3 from = pos;
            Vec3 next = pos.add(vel);
            // Ray-casts the step against block colliders, ignoring fluids; on a hit, the disc is
            // placed at the contact point and bursts there instead of passing through.
            BlockHitResult wall = level.clip(new ClipContext(from, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (wall.getType() != HitResult.Type.MISS) {
                pos = wall.getLocation();
                explode();
                return false;
            }
            pos = next;
            // center follows pos so the base helpers and the burst use the current spot.
            center = next;
            // The sweep box covers the whole step from the old to the new position, so a fast disc
            // cannot skip over an entity between ticks.
            AABB sweep = new AABB(from, pos).inflate(0.9);
            DamageSource src = source(TensuraDamageTypes.WIND_ELEMENTAL);
            boolean struck = false;
            // Every hostile in this tick's sweep takes contact damage of damage × power, and any
            // contact ends the disc with a burst.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep,
                    e -> GraceSkill.hostile(owner, e) && !hit.contains(e.getUUID()))) {
                hit.add(target.getUUID());
                GraceSkill.strike(target, src, damage * power);
                struck = true;
            }
            if (struck) {
                explode();
                return false;
            }
            // The trail effect packet goes out only on even ticks of age, halving the packet rate.
            if ((now - start) % 2L == 0L) {
                GraceFxPacket.send(level, 10, owner.getId(), pos, vel,
                        4, (float) power, index);
            }
            return true;
        }

        /**
         * Covers expiry and owner death. When tick has already burst, onServerTick still calls
         * finish, and the burst flag turns this second call into a no-op.
         */
        @Override
        void finish() {
            explode();
        }

        private void explode() {
            if (burst) {
                return;
            }
            burst = true;
            DamageSource src = source(TensuraDamageTypes.WIND_ELEMENTAL);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(burstRadius),
                    e -> GraceSkill.hostile(owner, e))) {
                // Burst range is measured from the disc to each hostile's mid-height point and
                // widened by half its width. Targets inside take burstDamage × power and are flung
                // outward at 1.1 plus 0.3 upward, or straight up if they sit on the burst point.
                Vec3 out = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0).subtract(pos);
                if (out.length() > burstRadius + e.getBbWidth() * 0.5) {
                    continue;
                }
                GraceSkill.strike(e, src, burstDamage * power);
                Vec3 dir = out.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 1.0, 0.0) : out.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(1.1)).add(0.0, 0.3, 0.0));
                e.hurtMarked = true;
            }
            // The packets and sound are sent even when no entity was in range.
            GraceFxPacket.send(level, 10, owner.getId(), pos, Vec3.ZERO,
                    0, 0.0F, index);
            GraceFxPacket.send(level, 14, owner.getId(), pos, vel,
                    16, (float) burstRadius, index);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                    SoundSource.PLAYERS, 1.6F, 0.9F);
        }
    }

    /**
     * Wind blade that travels from origin along dir. Each tick it tests the slab between the
     * previous and the new front against a local frame (fwd, side, up), hits each hostile once,
     * and may clear plants along its path.
     */
    public static final class Crescent extends Zone {
        final Vec3 fwd;
        final Vec3 side;
        final Vec3 up;
        final double range;
        final double speed;
        final double height;
        final double width;
        final double damage;
        final boolean foliage;
        double front;
        final Set<UUID> hit = new HashSet<>();

        public Crescent(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                        double power, Vec3 origin, Vec3 dir, double range, double speed,
                        double height, double width, double damage, boolean foliage) {
            super(level, owner, instance, mode, power, origin, width,
                    (int) Math.ceil(range / Math.max(0.2, speed)) + 2);
            this.fwd = dir.normalize();
            // Builds the frame: side is fwd crossed with world up, and when fwd is nearly vertical
            // that product vanishes, so side falls back to +X. up = side × fwd completes a
            // right-angled frame, letting the slab tests use dot products.
            Vec3 s = fwd.cross(new Vec3(0.0, 1.0, 0.0));
            this.side = s.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
            this.up = side.cross(fwd).normalize();
            this.range = range;
            this.speed = Math.max(0.2, speed);
            this.height = height;
            this.width = width;
            this.damage = damage;
            this.foliage = foliage;
        }

        @Override
        boolean tick(long now) {
            double prev = front;
            front = Math.min(range, front + speed);
            double half = height * 0.5;
            Vec3 a = center.add(fwd.scale(prev));
            Vec3 b = center.add(fwd.scale(front));
            AABB sweep = new AABB(a, b).inflate(width + half + 1.0);
            DamageSource src = source(TensuraDamageTypes.WIND_ELEMENTAL);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweep,
                    e -> GraceSkill.hostile(owner, e) && !hit.contains(e.getUUID()))) {
                // rel is taken from the origin, so along is the distance travelled. The slab is
                // [prev − 1, front + 1] along fwd, width plus half the entity width to the side,
                // and half the blade height plus half the entity height vertically. Example: with
                // prev 4 and front 6, an entity centred at 6.8 is hit, while one at 7.5 waits for
                // the next tick (prev 6, front 8).
                Vec3 rel = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0).subtract(center);
                double along = rel.dot(fwd);
                if (along < prev - 1.0 || along > front + 1.0) {
                    continue;
                }
                if (Math.abs(rel.dot(side)) > width + e.getBbWidth() * 0.5) {
                    continue;
                }
                if (Math.abs(rel.dot(up)) > half + e.getBbHeight() * 0.5) {
                    continue;
                }
                hit.add(e.getUUID());
                GraceSkill.strike(e, src, damage * power);
                level.playSound(null, e.getX(), e.getY(), e.getZ(),
                        SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5F, 0.6F);
            }
            // Plant clearing runs only when the skill-grief game rule allows it, and
            // DemonArts.mayGrief must approve each position.
            if (foliage && TensuraGameRules.canSkillGrief(level)) {
                // Samples one-block steps along the path from floor(prev) to front, across the
                // blade height and three lateral columns (−1, 0, +1); for example, prev 2.5 and
                // front 4 visit s = 2, 3 and 4.
                for (double s = Math.floor(prev); s <= front; s += 1.0) {
                    for (double v = -half; v <= half; v += 1.0) {
                        for (int l = -1; l <= 1; l++) {
                            BlockPos bp = BlockPos.containing(center.add(fwd.scale(s))
                                    .add(up.scale(v)).add(side.scale(l)));
                            BlockState state = level.getBlockState(bp);
                            // A block counts as a plant if it is leaves, or if it is any non-air
                            // replaceable block holding no fluid. Passing false to destroyBlock
                            // drops nothing.
                            boolean plant = state.is(BlockTags.LEAVES)
                                    || (!state.isAir() && state.canBeReplaced()
                                    && state.getFluidState().isEmpty());
                            if (plant && DemonArts.mayGrief(level, instance, owner, bp)) {
                                level.destroyBlock(bp, false, owner);
                            }
                        }
                    }
                }
            }
            return front < range;
        }
    }

    /**
     * Delayed water strike: nothing happens until age equals delay, then a single blast hits every
     * hostile in the cylinder. A lingering puddle then slows and extinguishes hostiles every 10
     * ticks until the window ends. Lifetime is delay + puddleTicks + 1; for example, delay 20 and
     * puddleTicks 100 give 121 ticks.
     */
    public static final class WaterPillar extends Zone {
        final int delay;
        final double core;
        final double damage;
        final double splashDamage;
        final double push;

        public WaterPillar(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                           double power, Vec3 center, int delay, double core, double damage,
                           double splashRadius, double splashDamage, double push, int puddleTicks) {
            // The zone radius is the splash radius; core is the narrower inner radius for the
            // piercing hit.
            super(level, owner, instance, mode, power, center, splashRadius,
                    delay + Math.max(1, puddleTicks) + 1);
            this.delay = delay;
            this.core = core;
            this.damage = damage;
            this.splashDamage = splashDamage;
            this.push = push;
        }

        @Override
        boolean tick(long now) {
            long age = now - start;
            // The blast fires only on the tick where age equals delay exactly, which relies on
            // tick running every game tick.
            if (age == delay) {
                // Two separate sources are built so the barrier and dodge bypass set on the core
                // source do not carry over to splash damage. The bypass is applied only when the
                // source is a TensuraDamageSource.
                DamageSource pierce = source(TensuraDamageTypes.WATER_ELEMENTAL);
                if (pierce instanceof TensuraDamageSource tds) {
                    tds.tensura$setBarrierBypassLevel(1.0F);
                    tds.tensura$setDodgeBypass();
                }
                DamageSource splash = source(TensuraDamageTypes.WATER_ELEMENTAL);
                // Hostiles in the cylinder (3 below, 40 above center) are extinguished. Those
                // within core plus half their width horizontally take damage × power and are
                // slammed down, with horizontal speed cut to 30%. The rest take splashDamage ×
                // power and are pushed outward by push with a 0.45 lift, toward +X if they stand
                // at the center.
                for (LivingEntity e : hostilesWithin(radius, 3.0, 40.0)) {
                    double flat = flat(e.position(), center);
                    e.clearFire();
                    if (flat <= core + e.getBbWidth() * 0.5) {
                        GraceSkill.strike(e, pierce, damage * power);
                        e.setDeltaMovement(e.getDeltaMovement().multiply(0.3, 0.0, 0.3)
                                .add(0.0, -1.5, 0.0));
                    } else {
                        GraceSkill.strike(e, splash, splashDamage * power);
                        Vec3 out = new Vec3(e.getX() - center.x, 0.0, e.getZ() - center.z);
                        Vec3 dir = out.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
                        e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(push)).add(0.0, 0.45, 0.0));
                    }
                    e.hurtMarked = true;
                }
                level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_SPLASH,
                        SoundSource.PLAYERS, 4.0F, 0.5F);
                level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 1.5F, 1.4F);
            } else if (age > delay && age % 10L == 0L) {
                for (LivingEntity e : hostilesWithin(radius, 2.0, 3.0)) {
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1, false, false));
                    e.clearFire();
                }
            }
            // Always continues, so the zone ends only when its end time passes or its owner dies.
            return true;
        }
    }

    /**
     * Wind vortex: every tick it pulls hostiles in the cylinder (8 below, 40 above) horizontally
     * toward center and drags airborne ones down. Every 20 ticks of age it also deals damage ×
     * power and applies Slowness II for 40 ticks.
     */
    public static final class Storm extends Zone {
        final double damage;
        final double pull;

        public Storm(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                     double power, Vec3 center, double radius, int ticks, double damage, double pull) {
            super(level, owner, instance, mode, power, center, radius, ticks);
            this.damage = damage;
            this.pull = pull;
        }

        @Override
        boolean tick(long now) {
            long age = now - start;
            DamageSource src = age % 20L == 0L
                    ? source(TensuraDamageTypes.WIND_ELEMENTAL) : null;
            for (LivingEntity e : hostilesWithin(radius, 8.0, 40.0)) {
                Vec3 to = center.subtract(e.position());
                Vec3 flatTo = new Vec3(to.x, 0.0, to.z);
                // The pull is a fixed amount per tick regardless of distance; an entity already on
                // the center axis gets no horizontal push.
                Vec3 push = flatTo.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flatTo.normalize().scale(pull);
                double down = e.onGround() ? 0.0 : -0.12;
                // Non-creative, non-spectator players lose ability flight and elytra gliding
                // inside the storm, so they cannot hover out of the pull; onUpdateAbilities sends
                // the changed abilities to the client.
                if (e instanceof Player player
                        && !player.isCreative() && !player.isSpectator()
                        && player.getAbilities().flying) {
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                }
                if (e.isFallFlying() && e instanceof Player player1) {
                    player1.stopFallFlying();
                }
                e.setDeltaMovement(e.getDeltaMovement().add(push.x, down, push.z));
                e.hurtMarked = true;
                if (src != null) {
                    GraceSkill.strike(e, src, damage * power);
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false));
                }
            }
            return true;
        }
    }

    /**
     * Water whirl: hostiles in the cylinder (6 below, 12 above) are carried sideways around the
     * center every tick. Every 20 ticks they take damage × power plus Slowness III and Mining
     * Fatigue II, while allies within radius get Regeneration II, Dolphin's Grace and Conduit
     * Power.
     */
    public static final class Boundless extends Zone {
        final double damage;
        final double current;

        public Boundless(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                         double power, Vec3 center, double radius, int ticks, double damage, double current) {
            super(level, owner, instance, mode, power, center, radius, ticks);
            this.damage = damage;
            this.current = current;
        }

        @Override
        boolean tick(long now) {
            long age = now - start;
            DamageSource src = age % 20L == 0L
                    ? source(TensuraDamageTypes.WATER_ELEMENTAL) : null;
            for (LivingEntity e : hostilesWithin(radius, 6.0, 12.0)) {
                Vec3 to = e.position().subtract(center);
                // (−z, x) is the offset rotated a quarter turn in the horizontal plane, so the
                // push is perpendicular to the radius; for example, offset (3, 0, 0) gives (0, 0,
                // 3), a push of current toward +Z. Entities on the center axis are left alone.
                Vec3 tangent = new Vec3(-to.z, 0.0, to.x);
                if (tangent.lengthSqr() > 1.0e-4) {
                    e.setDeltaMovement(e.getDeltaMovement().add(tangent.normalize().scale(current)));
                    e.hurtMarked = true;
                }
                if (src != null) {
                    GraceSkill.strike(e, src, damage * power);
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false));
                    e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 1, false, false));
                }
            }
            if (age % 20L == 0L) {
                // Ally effects last 50 ticks and are renewed every 20 ticks, so they stay active
                // while the zone runs and wear off within 50 ticks after it ends.
                for (LivingEntity e : alliesWithin(radius)) {
                    e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50, 1, false, false));
                    e.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 50, 0, false, false));
                    e.addEffect(new MobEffectInstance(MobEffects.CONDUIT_POWER, 50, 0, false, false));
                }
            }
            return true;
        }
    }

    /**
     * Holds one target at the spot where it was cast, draining its air and damaging it every 20
     * ticks; the zone ends early if the target dies or leaves the level.
     */
    public static final class OceanPrison extends Zone {
        final LivingEntity target;
        final double damage;

        public OceanPrison(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                           double power, LivingEntity target, int ticks, double damage) {
            // radius is half the target's larger bounding-box dimension plus 0.6, and center is
            // fixed at the target's position at creation.
            super(level, owner, instance, mode, power, target.position(),
                    Math.max(target.getBbWidth(), target.getBbHeight()) * 0.5 + 0.6, ticks);
            this.target = target;
            this.damage = damage;
        }

        @Override
        boolean tick(long now) {
            if (!target.isAlive() || target.level() != level) {
                return false;
            }
            long age = now - start;
            // A target that has drifted more than one block (squared distance above 1) is
            // teleported back. Either way, its velocity is set to 30% of the offset toward center,
            // which eases small drift back without a snap.
            Vec3 drift = center.subtract(target.position());
            if (drift.lengthSqr() > 1.0) {
                target.teleportTo(center.x, center.y, center.z);
            }
            target.setDeltaMovement(drift.scale(0.3));
            target.hurtMarked = true;
            // Air drops by 6 per tick but is floored at −20. Fall distance is reset so the time
            // held in the air is not counted as a fall.
            target.setAirSupply(Math.max(-20, target.getAirSupply() - 6));
            target.fallDistance = 0.0F;
            if (age % 20L == 0L) {
                GraceSkill.strike(target, source(TensuraDamageTypes.WATER_ELEMENTAL), damage * power);
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                        TensuraMobEffects.MOVEMENT_INTERFERENCE), 30, 4, false, false));
            }
            return true;
        }

        /**
         * Runs however the prison ends: a living target has negative air raised to 0, and the end
         * packet is sent for the target even if it died.
         */
        @Override
        void finish() {
            if (target.isAlive()) {
                target.setAirSupply(Math.max(0, target.getAirSupply()));
            }
            GraceFxPacket.send(level, 21, target.getId(),
                    center, Vec3.ZERO, 0, 0.0F, 0);
        }
    }

    /**
     * Protective dome: each tick it removes nearby projectiles not shot by an ally and shoves
     * hostiles out; the damage cut for allies inside is applied in onIncomingDamage.
     */
    public static final class Sanctuary extends Zone {
        final double reduction;

        public Sanctuary(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                         double power, Vec3 center, double radius, int ticks, double reduction) {
            super(level, owner, instance, mode, power, center, radius, ticks);
            this.reduction = reduction;
        }

        @Override
        boolean tick(long now) {
            AABB box = new AABB(center, center).inflate(radius + 1.5);
            for (Projectile p : level.getEntitiesOfClass(Projectile.class, box,
                    p -> p.position().distanceTo(center) <= radius + 0.5)) {
                if (!(p.getOwner() instanceof LivingEntity shooter)
                        || !GraceSkill.allied(owner, shooter)) {
                    p.discard();
                }
            }
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> GraceSkill.hostile(owner, e))) {
                Vec3 out = e.position().subtract(center);
                double d = out.length();
                // Hostiles closer than radius + 0.3 in 3D have their velocity replaced, not added
                // to: the horizontal part of the outward direction is scaled by 0.7, with 0.2 up.
                // An entity on the center point goes toward +X.
                if (d < radius + 0.3) {
                    Vec3 dir = d < 1.0e-3 ? new Vec3(1.0, 0.0, 0.0) : out.scale(1.0 / d);
                    e.setDeltaMovement(dir.x * 0.7, 0.2, dir.z * 0.7);
                    e.hurtMarked = true;
                }
            }
            return true;
        }
    }

    /**
     * Combined field built by fuse from an allied Storm and Boundless. It takes the storm's level,
     * owner, instance, mode and power, keeps both source zones so each caster's damage uses that
     * caster's source and power, and reads the wind and water damage from config once, at
     * creation.
     */
    public static final class Enlil extends Zone {
        final Zone storm;
        final Zone ocean;
        final double wind;
        final double water;

        Enlil(Zone storm, Zone ocean, Vec3 center, double radius, int ticks) {
            super(storm.level, storm.owner, storm.instance, storm.mode, storm.power, center, radius, ticks);
            this.storm = storm;
            this.ocean = ocean;
            GraceConfig.Enlil cfg = GraceConfig.get().enlil;
            this.wind = cfg.windDamage;
            this.water = cfg.waterDamage;
        }

        @Override
        boolean tick(long now) {
            long age = now - start;
            AABB box = new AABB(center, center).inflate(radius + 2.0, radius + 2.0, radius + 2.0);
            // Targets must be hostile to both casters and lie within radius + 1 of center in 3D.
            List<LivingEntity> sealed = level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> GraceSkill.hostile(storm.owner, e) && GraceSkill.hostile(ocean.owner, e)
                            && e.position().distanceTo(center) <= radius + 1.0);
            // Every 10 ticks of age is a strike tick. Each element deals damage only while its
            // caster is alive; for example, if the ocean caster dies, only wind damage continues.
            boolean strike = age % 10L == 0L;
            DamageSource windSrc = strike && storm.owner.isAlive()
                    ? storm.source(TensuraDamageTypes.WIND_ELEMENTAL) : null;
            DamageSource waterSrc = strike && ocean.owner.isAlive()
                    ? ocean.source(TensuraDamageTypes.WATER_ELEMENTAL) : null;
            for (LivingEntity e : sealed) {
                Vec3 off = e.position().subtract(center);
                double d = off.length();
                // Swirls entities sideways at 0.25 per tick, and beyond radius − 1.5 adds a 0.4
                // pull toward center; for example, with radius 10, distance 9 adds the pull and
                // distance 8 does not. Horizontal velocity is replaced each tick, while vertical
                // speed rises by 0.04 up to a cap of 0.3, lifting them.
                Vec3 tangent = new Vec3(-off.z, 0.0, off.x);
                Vec3 v = tangent.lengthSqr() < 1.0e-4 ? Vec3.ZERO : tangent.normalize().scale(0.25);
                if (d > radius - 1.5 && d > 1.0e-3) {
                    v = v.add(off.scale(-0.4 / d));
                }
                e.setDeltaMovement(v.x, Math.min(0.3, e.getDeltaMovement().y + 0.04), v.z);
                e.hurtMarked = true;
                // Fall distance is cleared so the lift does not build up a fall while the entity
                // is sealed.
                e.fallDistance = 0.0F;
                if (windSrc != null) {
                    GraceSkill.strike(e, windSrc, wind * storm.power);
                }
                if (waterSrc != null) {
                    GraceSkill.strike(e, waterSrc, water * ocean.power);
                }
                if (strike) {
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 3, false, false));
                }
            }
            // Lasts while either caster lives. onServerTick exempts Enlil from the usual
            // owner-alive check, so this return and the end time decide its life.
            return storm.owner.isAlive() || ocean.owner.isAlive();
        }
    }

    /**
     * Sun projectile that flies straight toward a fixed target at speed. It detonates on reaching
     * the target, on touching a block, on nearing a hostile, or when its fixed 120-tick life or
     * its owner ends; the detonated flag limits it to one detonation.
     */
    public static final class ThrownSun extends Zone {
        final double size;
        final Vec3 target;
        final double speed;
        Vec3 pos;
        Vec3 vel = Vec3.ZERO;
        boolean detonated;

        public ThrownSun(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
                         double power, Vec3 pos, Vec3 target, double size, double speed) {
            super(level, owner, instance, mode, power, pos, size, 120);
            this.pos = pos;
            this.target = target;
            this.size = size;
            this.speed = Math.max(0.2, speed);
        }

        @Override
        boolean tick(long now) {
            // Velocity is re-aimed at target each tick. When the remaining distance is at most one
            // step, next snaps to target so it cannot overshoot, and detonation follows after the
            // move.
            Vec3 to = target.subtract(pos);
            double d = to.length();
            if (d > 1.0e-3) {
                vel = to.scale(speed / d);
            }
            Vec3 next = d <= speed ? target : pos.add(vel);
            BlockHitResult hit = level.clip(new ClipContext(pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (hit.getType() != HitResult.Type.MISS) {
                detonate(hit.getLocation());
                return false;
            }
            // Any hostile within 0.7 × size of the step's box triggers detonation at next before
            // the projectile moves there.
            AABB sweep = new AABB(pos, next).inflate(size * 0.7);
            if (!level.getEntitiesOfClass(LivingEntity.class, sweep,
                    e -> GraceSkill.hostile(owner, e)).isEmpty()) {
                detonate(next);
                return false;
            }
            pos = next;
            center = next;
            if ((now - start) % 2L == 0L) {
                GraceFxPacket.send(level, 2, owner.getId(), pos, vel,
                        4, (float) size, 0);
            }
            if (d <= speed) {
                detonate(target);
                return false;
            }
            return true;
        }

        /**
         * Expiry or owner death detonates at the last reached position; the flag skips this if
         * tick has already detonated.
         */
        @Override
        void finish() {
            if (!detonated) {
                detonate(pos);
            }
        }

        private void detonate(Vec3 at) {
            if (detonated) {
                return;
            }
            detonated = true;
            GraceConfig.Sunshine c = GraceConfig.get().sunshine;
            // Blast radius is size × blast-per-size (at least 1), and base damage is size ×
            // damage-per-size × power. Damage falls linearly from full at the center to half at
            // the edge, since falloff = 1 − 0.5 × dist / radius; for example, radius 8 and dist 4
            // give 0.75. Unholy targets take the configured multiplier on top.
            double radius = Math.max(1.0, size * c.greatestSunBlastPerSize);
            double damage = size * c.greatestSunDamagePerSize * power;
            DamageSource src = source(TensuraDamageTypes.FIRE_ELEMENTAL);
            AABB box = new AABB(at, at).inflate(radius);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> GraceSkill.hostile(owner, e))) {
                Vec3 mid = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
                double dist = mid.distanceTo(at);
                if (dist > radius) {
                    continue;
                }
                double falloff = 1.0 - 0.5 * dist / radius;
                GraceSkill.strike(e, src, damage * falloff * (GraceSkill.unholy(e) ? c.unholyMultiplier : 1.0));
                e.igniteForSeconds(8.0F);
                Vec3 out = mid.subtract(at);
                Vec3 dir = out.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 1.0, 0.0) : out.normalize();
                // Knockback scales with falloff, from 1.5 at the center to 0.75 at the edge, plus
                // 0.4 up; targets at the blast point go straight up.
                e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(1.5 * falloff)).add(0.0, 0.4, 0.0));
                e.hurtMarked = true;
            }
            GraceFxPacket.send(level, 5, owner.getId(), at, Vec3.ZERO,
                    40, (float) radius, 0);
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.6F);
            // Terrain damage requires the skill-grief rule. Explosion power is size ×
            // grief-per-size, capped at the configured maximum, and values of 0.1 or less skip the
            // explosion; the post-grief event fires after the explosion, at the blast block.
            if (TensuraGameRules.canSkillGrief(level)) {
                float blast = (float) Math.min(c.greatestSunGriefMax,
                        size * c.greatestSunGriefPerSize);
                if (blast > 0.1F) {
                    level.explode(owner, null, DemonArts.skillBlast(instance, owner, false),
                            at.x, at.y, at.z, blast, true, Level.ExplosionInteraction.TNT);
                    TensuraEventCompat.fireSkillGriefPost(instance, level, owner,
                            BlockPos.containing(at));
                }
            }
        }
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private GraceZones() {
    }

    /**
     * Active zones, ticked every server tick; only onServerTick, fuse and onServerStopping change
     * this list.
     */
    private static final java.util.List<Zone> ZONES = new java.util.ArrayList<>();

    /**
     * Zones queued by add and merged into ZONES at the start of the next onServerTick, so new
     * zones never modify ZONES while it is being iterated.
     */
    private static final java.util.List<Zone> PENDING = new java.util.ArrayList<>();

    /**
     * Horizontal distance between two points, ignoring Y.
     */
    static double flat(Vec3 a, Vec3 b) { double dx = a.x-b.x, dz = a.z-b.z; return Math.sqrt(dx*dx+dz*dz); }



    /**
     * Entry point for new zones; the zone starts ticking on the next onServerTick call, although
     * its start time was taken when it was constructed.
     */
    public static void add(Zone zone) {
        PENDING.add(zone);
    }

    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Each pending Storm or Boundless first tries to fuse with an active partner. When fuse
        // succeeds, the pending zone is absorbed into a new Enlil and is not added itself.
        if (!PENDING.isEmpty()) {
            for (Zone zone : PENDING) {
                if (!fuse(zone)) ZONES.add(zone);
            }
            PENDING.clear();
        }
        if (ZONES.isEmpty()) return;
        java.util.Iterator<Zone> it = ZONES.iterator();
        while (it.hasNext()) {
            Zone zone = it.next();
            long now = zone.level.getGameTime();
            boolean keep;
            // The owner check, end-time check and tick call short-circuit in that order, so tick
            // is not called once the owner is dead or the window has closed; Enlil skips the owner
            // check. A RuntimeException from tick is logged and treated as the zone ending.
            try {
                keep = (zone.owner.isAlive() || zone instanceof Enlil)
                        && now < zone.end && zone.tick(now);
            } catch (RuntimeException e) {
                TRNightmare.LOGGER.warn("Grace zone failed", e);
                keep = false;
            }
            // finish runs before removal for every dropped zone, including zones whose tick threw.
            if (!keep) {
                zone.finish();
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // Drops all zones without calling finish, so no zone outlives the server that owns its
        // levels and entities.
        ZONES.clear();
        PENDING.clear();
    }

    // Sanctuary: allies inside the zone take reduced damage from attackers outside it or from
    // projectiles, unless the attacker is allied with the zone's owner.
    @SubscribeEvent
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // Only server-side damage is adjusted, and the loop is skipped entirely when no zone
        // exists.
        if (ZONES.isEmpty() || event.getEntity().level().isClientSide()) return;
        LivingEntity target = event.getEntity();
        net.minecraft.world.entity.Entity attacker = event.getSource().getEntity();
        net.minecraft.world.entity.Entity direct = event.getSource().getDirectEntity();
        for (Zone zone : ZONES) {
            if (!(zone instanceof Sanctuary sanctuary)) continue;
            if (zone.level != target.level() || !GraceSkill.allied(zone.owner, target)) continue;
            if (target.position().distanceTo(zone.center) > zone.radius) continue;
            // The entity that delivered the hit, such as a projectile, is preferred over the
            // responsible attacker; damage with neither is not reduced.
            net.minecraft.world.entity.Entity from = direct != null ? direct : attacker;
            if (from == null) continue;
            // A hit delivered from inside the dome is not reduced unless a projectile delivered
            // it.
            if (from.position().distanceTo(zone.center) <= zone.radius
                    && !(from instanceof net.minecraft.world.entity.projectile.Projectile)) continue;
            if (attacker instanceof LivingEntity living && GraceSkill.allied(zone.owner, living)) continue;
            // The first matching sanctuary applies and the loop stops, so overlapping sanctuaries
            // do not stack. The multiplier is clamped at 0; for example, reduction 0.4 leaves 60%
            // of the damage and 1.2 leaves none.
            event.setAmount(event.getAmount() * (float) Math.max(0.0, 1.0 - sanctuary.reduction));
            break;
        }
    }

    /**
     * Compares owners by reference and checks only active zones, so a zone still in PENDING is not
     * reported until the next tick merges it. An Enlil counts only for the storm caster, since it
     * takes the storm's owner.
     */
    public static boolean holdsField(LivingEntity owner, Class<? extends Zone> type) {
        for (Zone zone : ZONES) {
            if (zone.owner == owner && type.isInstance(zone)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to merge a new Storm or Boundless with an opposite-type zone already in ZONES. The
     * partner must share the level and have a different but allied owner standing within
     * casterDistance, the two zones must overlap (centers no farther apart than the summed radii),
     * and the new zone must have started no more than window ticks after the partner. Returns true
     * when the new zone was consumed.
     */
    private static boolean fuse(Zone zone) {
        GraceConfig.Enlil cfg = GraceConfig.get().enlil;
        if (!cfg.enabled) return false;
        if (!(zone instanceof Storm) && !(zone instanceof Boundless)) return false;
        for (java.util.Iterator<Zone> it = ZONES.iterator(); it.hasNext();) {
            Zone other = it.next();
            boolean pair = zone instanceof Storm ? other instanceof Boundless : other instanceof Storm;
            if (!pair || other.level != zone.level || other.owner == zone.owner
                    || !GraceSkill.allied(zone.owner, other.owner)) continue;
            if (zone.owner.distanceTo(other.owner) > cfg.casterDistance) continue;
            // Only the new zone starting later is limited; for example, window 40 accepts a
            // partner started 40 ticks earlier but not one started 41 ticks earlier.
            if (zone.start - other.start > cfg.window) continue;
            if (zone.center.distanceTo(other.center) > zone.radius + other.radius) continue;
            // The partner is removed directly, so neither source zone's finish runs (both inherit
            // the no-op default); the Enlil keeps them only as references.
            it.remove();
            Zone storm = zone instanceof Storm ? zone : other;
            Zone ocean = zone instanceof Storm ? other : zone;
            Vec3 mid = storm.center.add(ocean.center).scale(0.5);
            double radius = Math.max(storm.radius, ocean.radius);
            // ZONES changes after the iterator was used, so the method must return right after
            // this; continuing the loop would make the iterator fail. The Enlil's center is the
            // midpoint of both centers and its radius is the larger of the two, so radii 8 and 12
            // give 12.
            ZONES.add(new Enlil(storm, ocean, mid, radius, cfg.ticks));
            GraceFxPacket.send(zone.level, 13, storm.owner.getId(), storm.center, Vec3.ZERO, 0, 0.0F, 0);
            GraceFxPacket.send(zone.level, 23, ocean.owner.getId(), ocean.center, Vec3.ZERO, 0, 0.0F, 0);
            GraceFxPacket.send(zone.level, 40, storm.owner.getId(), mid, Vec3.ZERO, cfg.ticks, (float) radius, ocean.owner.getId());
            zone.level.playSound(null, mid.x, mid.y, mid.z,
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 6.0F, 0.6F);
            // Each caster that is a player is told of the fusion with an aqua translatable chat
            // message; passing false sends it to chat rather than the action bar.
            for (LivingEntity caster : java.util.List.of(storm.owner, ocean.owner)) {
                if (caster instanceof Player player) {
                    player.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("trnightmare.grace.enlil")
                            .withStyle(net.minecraft.ChatFormatting.AQUA), false);
                }
            }
            return true;
        }
        return false;
    }

}
