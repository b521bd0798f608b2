/*
 * Builds the wild dragon's list of seventeen combat moves, each assembled with the CombatMove
 * builder from an id, a slug, a kind, phase lengths looked up by id in DragonMoves, and tuning
 * such as range, cooldown, weight, an optional when-condition and a Handler. Handlers read the
 * phase and tick from the CombatContext: wind-up effects run in phase 1, the main action in phase
 * 2 and pull-up or eruption in phase 3, and endActive can cut phase 2 short. Several moves share
 * two fields on WildDragonEntity, the holding flag and the strafeTo point, as scratch state, so
 * the moves that use them set and clear them themselves.
 */
package com.github.ixrotro.trnightmare.entity.dragon;

import com.github.ixrotro.trnightmare.entity.ai.combat.CombatContext;
import com.github.ixrotro.trnightmare.entity.ai.combat.CombatMove;
import com.github.ixrotro.trnightmare.entity.ai.mind.Personality;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonMoves;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/** The wild dragon's combat moves, ordered by move id. */
public final class WildDragonMoves {
    private WildDragonMoves() {
    }

    /**
     * Takes the three phase lengths for this id from DragonMoves and passes them to the builder in
     * order, so each move's timing comes from DragonMoves by id rather than from the list below.
     */
    private static CombatMove.Builder move(int id, String slug, CombatMove.Kind kind) {
        int[] p = DragonMoves.phases(id);
        return CombatMove.builder(id, slug, kind).phases(p[0], p[1], p[2]);
    }

    /**
     * Casts the context's mob to WildDragonEntity; any other mob in the context would make this
     * cast throw ClassCastException.
     */
    private static WildDragonEntity dragon(CombatContext ctx) {
        return (WildDragonEntity) ctx.mob();
    }

    /**
     * Zero pitch makes this a horizontal unit vector along the dragon's yaw, so the tail whip,
     * wing buffet and strafe fallback ignore head tilt.
     */
    private static Vec3 flatForward(WildDragonEntity dragon) {
        return Vec3.directionFromRotation(0.0F, dragon.getYRot());
    }

    /**
     * Vector from the dragon's mouth to the target's eyes, left unnormalized so its length is the
     * distance; breath cones and blasts are aimed along it.
     */
    private static Vec3 toTarget(WildDragonEntity dragon, LivingEntity target) {
        return target.getEyePosition().subtract(dragon.mouth());
    }

    /**
     * Returns the moves in id order from 1 to 17 in an immutable List.of.
     */
    public static List<CombatMove> create() {
        return List.of(
                // 1 — Bite: a single strike at the target.
                move(1, "bite", CombatMove.Kind.MELEE).range(0.0, 0.0).where(true, true).cooldown(24).weight(3.0F)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                // One bite per use: it fires only on the first tick of phase 2,
                                // with larger strike arguments (1.0F, 0.4) than each claw barrage
                                // hit (0.45F, 0.2).
                                if (ctx.phase() == 2 && ctx.first() && ctx.target() != null) {
                                    dragon(ctx).strike(ctx.target(), 1.0F, 0.4);
                                    ctx.mob().playSound(SoundEvents.EVOKER_FANGS_ATTACK, 1.0F, 0.6F);
                                }
                            }
                        }).build(),
                // 2 — Grab & Shake: hold smaller prey in the mouth, shake it, sometimes carry it off.
                move(2, "grab_shake", CombatMove.Kind.MELEE).range(0.0, 0.0).cooldown(220).weight(1.2F)
                        .when(ctx -> ctx.target().getBbWidth() < ctx.mob().getBbWidth() * 0.9)
                        .handler(new CombatMove.Handler() {
                            // Grab and shake is offered only when the target is narrower than 90%
                            // of the dragon, e.g. under 3.6 wide for a 4-wide dragon; clearing
                            // holding here keeps a flag left by another move from counting as a
                            // grab.
                            @Override
                            public void onStart(CombatContext ctx) {
                                dragon(ctx).holding = false;
                            }

                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                LivingEntity target = ctx.target();
                                if (ctx.phase() != 2 || target == null) {
                                    return;
                                }
                                if (ctx.first()) {
                                    // The first active tick decides the grab: holding takes
                                    // strike's boolean result, and later ticks shake only while it
                                    // is true.
                                    dragon.holding = dragon.strike(target, 0.6F, 0.0);
                                } else if (dragon.holding) {
                                    // Players are not moved, only damaged; other prey is pinned
                                    // with its vertical center at the mouth, its velocity zeroed
                                    // and hurtMarked set so the new motion is sent to clients.
                                    if (!(target instanceof Player)) {
                                        Vec3 mouth = dragon.mouth();
                                        target.setPos(mouth.x, mouth.y - target.getBbHeight() * 0.5, mouth.z);
                                        target.setDeltaMovement(Vec3.ZERO);
                                        target.hurtMarked = true;
                                    }
                                    // Shake damage is 35% of attack damage on ticks divisible by
                                    // 12, e.g. 12, 24 and 36, so a 10-damage dragon deals 3.5 per
                                    // shake.
                                    if (ctx.tick() % 12 == 0) {
                                        target.hurt(dragon.damageSources().mobAttack(dragon), dragon.attackDamage() * 0.35F);
                                        dragon.playSound(SoundEvents.RAVAGER_ATTACK, 0.8F, 1.2F);
                                    }
                                }
                            }

                            @Override
                            public boolean endActive(CombatContext ctx) {
                                // Ends the active phase early once the grab has missed; the tick >
                                // 1 guard keeps the check from ending it on the opening ticks,
                                // before holding reflects the strike.
                                return ctx.tick() > 1 && !dragon(ctx).holding;
                            }

                            @Override
                            public void onStop(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                LivingEntity target = ctx.target();
                                // Greedier dragons are likelier to fly off with the held prey.
                                float greed = dragon.mind().personality().trait(Personality.Trait.GREED);
                                // The carry-off chance is 0.25 + 0.4 × greed, e.g. 45% at greed
                                // 0.5; since && short-circuits, grab is only attempted after the
                                // roll succeeds, and flying plus a 0.8 upward push follow only if
                                // grab returned true.
                                if (dragon.holding && target != null && target.isAlive() && dragon.combatCanFly()
                                        && dragon.getRandom().nextFloat() < 0.25F + 0.4F * greed && dragon.grab(target)) {
                                    dragon.combatSetFlying(true);
                                    dragon.setDeltaMovement(dragon.getDeltaMovement().add(0.0, 0.8, 0.0));
                                }
                                // Cleared on every stop, carried off or not, so the next move
                                // starts without a stale grab.
                                dragon.holding = false;
                            }
                        }).build(),
                // 3 — Tail Whip: a sweep from the hips that hits what is behind the dragon.
                move(3, "tail_whip", CombatMove.Kind.MELEE).range(0.0, 0.0).cooldown(90).weight(1.5F)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                if (ctx.phase() == 2 && ctx.tick() == 2) {
                                    WildDragonEntity dragon = dragon(ctx);
                                    // A single hit on phase-2 tick 2; reach scales with
                                    // renderScale, e.g. 0.5 gives 2 + 7 = 9 blocks, and the area
                                    // is centered on the hips with the backward flat facing as its
                                    // direction.
                                    double reach = 2.0 + 14.0 * dragon.renderScale();
                                    dragon.area(dragon.hips(), reach, 0.9F, 1.4, 0.3,
                                            flatForward(dragon).scale(-1.0), -0.3);
                                    dragon.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.5F);
                                }
                            }
                        }).build(),
                // 4 — Claw Barrage: repeated strikes every few ticks.
                move(4, "claw_barrage", CombatMove.Kind.MELEE).range(0.0, 0.0).cooldown(100).weight(1.5F)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                // A hit on every phase-2 tick divisible by 6, so a phase of N
                                // ticks gives about N / 6 strikes; the null check is repeated each
                                // time because the target can vanish mid-barrage.
                                if (ctx.phase() == 2 && ctx.tick() % 6 == 0 && ctx.target() != null) {
                                    dragon(ctx).strike(ctx.target(), 0.45F, 0.2);
                                    ctx.mob().playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.8F, 0.7F);
                                }
                            }
                        }).build(),
                // 5 — Stomp: heavy slam around the dragon.
                move(5, "stomp", CombatMove.Kind.AREA).range(0.0, 6.0).where(true, false).cooldown(140).weight(1.2F)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                if (ctx.phase() == 2 && ctx.first()) {
                                    WildDragonEntity dragon = dragon(ctx);
                                    Vec3 at = dragon.chest();
                                    // Radius grows 1.5 per stage, e.g. 6 at stage 2; the area is
                                    // centered on the chest and, like the burrow and leap slams,
                                    // passes no direction.
                                    double radius = 3.0 + 1.5 * dragon.getStage();
                                    dragon.area(at, radius, 0.8F, 0.4, 0.6, null, -1.0);
                                    dragon.playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.6F, 0.6F);
                                    // Three explosion particles just above the dragon's feet under
                                    // its chest, spread over 40% of the radius on each horizontal
                                    // axis.
                                    ctx.level().sendParticles(ParticleTypes.EXPLOSION,
                                            at.x, dragon.getY() + 0.2, at.z, 3, radius * 0.4, 0.1, radius * 0.4, 0.0);
                                }
                            }
                        }).build(),
                // 6 — Wing Buffet: two flaps push back what is in front and reflect projectiles there.
                move(6, "wing_buffet", CombatMove.Kind.AREA).range(0.0, 10.0).where(true, true).cooldown(120).weight(1.0F)
                        .when(ctx -> dragon(ctx).form() != 2)
                        .handler(new CombatMove.Handler() {
                            // Wing buffet is not offered while the dragon's form is 2.
                            @Override
                            public void onTick(CombatContext ctx) {
                                // Two flaps: everything below runs only on phase-2 ticks 0 and 4.
                                if (ctx.phase() != 2 || (ctx.tick() != 0 && ctx.tick() != 4)) {
                                    return;
                                }
                                WildDragonEntity dragon = dragon(ctx);
                                Vec3 fwd = flatForward(dragon);
                                // Reach is 8 + 2 per stage, e.g. 12 at stage 2, used both for the
                                // forward area push and as the inflation of the projectile search
                                // box.
                                double range = 8.0 + 2.0 * dragon.getStage();
                                dragon.area(dragon.chest(), range, 0.3F, 1.6, 0.4, fwd, 0.5);
                                // The owner filter leaves projectiles fired by the dragon itself
                                // untouched.
                                for (Projectile shot : ctx.level().getEntitiesOfClass(Projectile.class,
                                        dragon.getBoundingBox().inflate(range), p -> p.getOwner() != dragon)) {
                                    Vec3 rel = shot.position().subtract(dragon.position());
                                    // A shot is reflected when the direction from dragon to shot
                                    // is within about 72 degrees of the facing (dot above 0.3);
                                    // the length check avoids normalizing a near-zero vector, and
                                    // the velocity is reversed and scaled by 1.2, with hurtMarked
                                    // pushing it to clients.
                                    if (rel.lengthSqr() > 1.0E-4 && rel.normalize().dot(fwd) > 0.3) {
                                        shot.setDeltaMovement(shot.getDeltaMovement().scale(-1.2));
                                        shot.hurtMarked = true;
                                    }
                                }
                                dragon.playSound(SoundEvents.ENDER_DRAGON_FLAP, 2.0F, 0.8F);
                            }
                        }).build(),
                // 7 — Roar: a roar whose radius grows with the dragon's stage.
                move(7, "roar", CombatMove.Kind.AREA).range(0.0, 16.0).where(true, true).cooldown(500).weight(0.8F)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                if (ctx.phase() == 2 && ctx.first()) {
                                    WildDragonEntity dragon = dragon(ctx);
                                    // Fires once on the first active tick with a radius of 8 + 2
                                    // per stage, e.g. 14 at stage 3.
                                    dragon.roarAt(8.0 + 2.0 * dragon.getStage(), 100);
                                }
                            }
                        }).build(),
                // 8 — Breath Stream: a breath cone at the target every ten ticks.
                move(8, "breath_stream", CombatMove.Kind.BREATH).range(3.0, -1.0).where(true, true).cooldown(110)
                        .weight(2.5F).handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                // Phase 1 only plays a sound on its first tick; the cone then
                                // fires on every phase-2 tick divisible by 10, toward the target's
                                // eyes with 0.45F.
                                if (ctx.phase() == 1 && ctx.first()) {
                                    dragon.playSound(SoundEvents.BLAZE_SHOOT, 1.6F, 0.6F);
                                }
                                if (ctx.phase() == 2 && ctx.tick() % 10 == 0 && ctx.target() != null) {
                                    dragon.breathCone(toTarget(dragon, ctx.target()), 0.45F);
                                }
                            }
                        }).build(),
                // 9 — Charged Blast: a projectile whose damage grows with each charge level.
                move(9, "charged_blast", CombatMove.Kind.RANGED).charge(3, 18).range(6.0, -1.6).where(true, true)
                        .cooldown(160).weight(1.6F).handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                // While charging, a tone plays every 18 ticks with rising pitch:
                                // ticks 0, 18 and 36 give 1.2, 1.4 and 1.6 through the integer
                                // division tick / 18.
                                if (ctx.phase() == 1 && ctx.tick() % 18 == 0) {
                                    dragon.playSound(SoundEvents.BEACON_ACTIVATE, 1.0F,
                                            1.2F + 0.2F * (ctx.tick() / 18));
                                }
                                if (ctx.phase() == 2 && ctx.first() && ctx.target() != null) {
                                    // The charge is raised to at least 1, so an uncharged shot
                                    // still fires at level 1; damage is attack × (0.5 + 0.35 ×
                                    // level), e.g. level 3 gives 1.55 × attack.
                                    int level = Math.max(1, ctx.charge());
                                    DragonBlastEntity.shoot(dragon, dragon.mouth(), toTarget(dragon, ctx.target()),
                                            level, dragon.attackDamage() * (0.5F + 0.35F * level));
                                    dragon.playSound(SoundEvents.BLAZE_SHOOT, 2.0F, 0.5F);
                                }
                            }
                        }).build(),
                // 10 — Dive Tackle: climb, streak at the target, strike on contact, then pull up.
                move(10, "dive_tackle", CombatMove.Kind.MOVEMENT).range(4.0, 30.0).where(false, true).cooldown(220).weight(1.3F)
                        .when(ctx -> ctx.target().getY() < ctx.mob().getY() - 2.0)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onStart(CombatContext ctx) {
                                // Dive tackle is offered only when the target is more than 2
                                // blocks below the dragon; holding is reused to mean the tackle
                                // has hit, so it starts false.
                                dragon(ctx).holding = false;
                            }

                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                LivingEntity target = ctx.target();
                                if (ctx.phase() == 1) {
                                    // Wind-up climb: each tick keeps 60% of the current velocity
                                    // and adds 0.12 upward.
                                    dragon.setDeltaMovement(dragon.getDeltaMovement().scale(0.6).add(0.0, 0.12, 0.0));
                                    dragon.hurtMarked = true;
                                } else if (ctx.phase() == 2 && target != null) {
                                    // Aims at the target's mid-height and sets the speed to
                                    // exactly 1.3 blocks per tick along that line; the distance
                                    // check avoids dividing by zero when already there.
                                    Vec3 aim = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0)
                                            .subtract(dragon.position());
                                    double dist = aim.length();
                                    if (dist > 1.0E-3) {
                                        dragon.setDeltaMovement(aim.scale(1.3 / dist));
                                        // 57.2957... is 180/π, so atan2 gives the heading in
                                        // degrees, and subtracting 90 converts it to Minecraft
                                        // yaw, where 0 faces +Z; the body yaw is matched so the
                                        // model turns with the flight.
                                        dragon.setYRot((float) (Math.atan2(aim.z, aim.x) * 57.29577951308232D) - 90.0F);
                                        dragon.yBodyRot = dragon.getYRot();
                                        dragon.hurtMarked = true;
                                    }
                                    // One hit per dive: holding turns true on the first tick
                                    // within melee reach, which blocks further strikes and lets
                                    // endActive end the dive.
                                    if (dist < dragon.meleeReach() && !dragon.holding) {
                                        dragon.holding = true;
                                        dragon.strike(target, 1.6F, 1.5);
                                        dragon.playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.6F, 0.5F);
                                    }
                                } else if (ctx.phase() == 3) {
                                    // Pull-up: each tick keeps 70% of the velocity and adds 0.15
                                    // upward.
                                    dragon.setDeltaMovement(dragon.getDeltaMovement().scale(0.7).add(0.0, 0.15, 0.0));
                                    dragon.hurtMarked = true;
                                }
                            }

                            @Override
                            public boolean endActive(CombatContext ctx) {
                                // The dive ends on a hit or as soon as the dragon touches the
                                // ground.
                                return dragon(ctx).holding || ctx.mob().onGround();
                            }

                            @Override
                            public void onStop(CombatContext ctx) {
                                dragon(ctx).holding = false;
                            }
                        }).build(),
                // 11 — Scorch & Strafe: fly past the target to a point beyond it, breathing on the way.
                move(11, "scorch_strafe", CombatMove.Kind.MOVEMENT).range(6.0, -1.0).where(false, true).cooldown(240).weight(1.2F)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onStart(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                // Horizontal direction from dragon to target, falling back to the
                                // dragon's facing when both stand on the same spot; the goal is 10
                                // blocks past the target, raised by 4 plus the dragon's height,
                                // e.g. dragon at the origin and target at (20, 64, 0) give (30, 68
                                // + height, 0).
                                Vec3 across = ctx.target().position().subtract(dragon.position()).multiply(1.0, 0.0, 1.0);
                                across = across.lengthSqr() < 1.0E-4 ? flatForward(dragon) : across.normalize();
                                dragon.strafeTo = ctx.target().position().add(across.scale(10.0))
                                        .add(0.0, 4.0 + dragon.getBbHeight(), 0.0);
                            }

                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                if (ctx.phase() != 2 || dragon.strafeTo == null) {
                                    return;
                                }
                                Vec3 aim = dragon.strafeTo.subtract(dragon.position());
                                double dist = aim.length();
                                if (dist > 1.0E-3) {
                                    // Flies at most 0.9 blocks per tick; once closer than that,
                                    // the step shrinks to the remaining distance.
                                    dragon.setDeltaMovement(aim.scale(Math.min(0.9, dist) / dist));
                                    dragon.setYRot((float) (Math.atan2(aim.z, aim.x) * 57.29577951308232D) - 90.0F);
                                    dragon.yBodyRot = dragon.getYRot();
                                    dragon.hurtMarked = true;
                                }
                                // Breath every 8th active tick, aimed at the target's eyes, or
                                // along the flight path tilted 6 blocks down when there is no
                                // target.
                                if (ctx.tick() % 8 == 0) {
                                    Vec3 down = ctx.target() != null ? toTarget(dragon, ctx.target())
                                            : aim.add(0.0, -6.0, 0.0);
                                    dragon.breathCone(down, 0.35F);
                                }
                            }

                            @Override
                            public boolean endActive(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                // The strafe ends within 2 blocks of the goal (squared distance
                                // under 4), or at once when no goal is set.
                                return dragon.strafeTo == null || dragon.position().distanceToSqr(dragon.strafeTo) < 4.0;
                            }

                            @Override
                            public void onStop(CombatContext ctx) {
                                // Clearing strafeTo matters because burrow reads and writes the
                                // same field.
                                dragon(ctx).strafeTo = null;
                            }
                        }).build(),
                // 12 — Tailguard: a defensive move used below half health.
                move(12, "tailguard", CombatMove.Kind.DEFENSIVE).range(0.0, 14.0).where(true, false).cooldown(300).weight(0.6F)
                        .when(ctx -> ctx.mob().getHealth() < ctx.mob().getMaxHealth() * 0.5F)
                        .build(),
                // 13 — Enrage: a fire-line dragon of stage 3 or more below 35% health enrages once
                // and heals a little.
                move(13, "enrage", CombatMove.Kind.ULTIMATE).range(0.0, 48.0).where(true, true).cooldown(1_000_000).weight(6.0F)
                        .when(ctx -> dragon(ctx).getStage() >= 3 && dragon(ctx).flameLine()
                                && !dragon(ctx).enraged()
                                && ctx.mob().getHealth() < ctx.mob().getMaxHealth() * 0.35F)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                // Enrage needs stage 3 or more, a flame line, no earlier enrage
                                // and under 35% health; once setEnraged(true) runs, the enraged
                                // check stops it being offered again. The opening roar reaches 12
                                // + 2 per stage, e.g. 18 at stage 3.
                                if (ctx.phase() == 1 && ctx.first()) {
                                    dragon.roarAt(12.0 + 2.0 * dragon.getStage(), 140);
                                }
                                if (ctx.phase() == 2 && ctx.first()) {
                                    dragon.setEnraged(true);
                                    // Heals 10% of max health, e.g. 20 for a 200-health dragon,
                                    // then, only when the level is a ServerLevel, sends 40 flame
                                    // particles spread over the body's width and half its height.
                                    dragon.heal(dragon.getMaxHealth() * 0.1F);
                                    if (ctx.level() instanceof ServerLevel server) {
                                        server.sendParticles(ParticleTypes.FLAME,
                                                dragon.getX(), dragon.getY() + dragon.getBbHeight() * 0.5, dragon.getZ(),
                                                40, dragon.getBbWidth(), dragon.getBbHeight() * 0.5, dragon.getBbWidth(), 0.05);
                                    }
                                }
                            }
                        }).build(),
                // 14 — Storm Call: lightning strikes around a target standing under open sky.
                move(14, "storm_call", CombatMove.Kind.ULTIMATE).range(4.0, 32.0).where(true, true).cooldown(600).weight(1.4F)
                        .when(ctx -> dragon(ctx).look() == 0 && dragon(ctx).getStage() >= 1
                                && ctx.level().canSeeSky(ctx.target().blockPosition()))
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                // Storm call is offered only for look 0, stage 1 or more, and a
                                // target under open sky.
                                if (ctx.phase() == 1 && ctx.first()) {
                                    dragon.roarAt(6.0, 40);
                                }
                                if (ctx.phase() == 2 && ctx.tick() % 12 == 0 && ctx.target() != null) {
                                    // Every 12th active tick, lightning strikes a random point
                                    // within 2 blocks of the target on each horizontal axis, since
                                    // (nextDouble − 0.5) × 4 lies in [−2, 2).
                                    Vec3 at = ctx.target().position().add(
                                            (dragon.getRandom().nextDouble() - 0.5) * 4.0, 0.0,
                                            (dragon.getRandom().nextDouble() - 0.5) * 4.0);
                                    dragon.lightningAt(at, 0.6F);
                                }
                            }
                        }).build(),
                // 15 — Burrow: rear with dirt flying, then dash underground and erupt beneath the
                // target in a shockwave.
                move(15, "burrow", CombatMove.Kind.MOVEMENT).range(6.0, 24.0).where(true, false).cooldown(400).weight(1.3F)
                        .when(ctx -> dragon(ctx).look() == 3 && ctx.mob().onGround() && ctx.target().onGround())
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                // Burrow is offered only for look 3 with dragon and target both on
                                // the ground; while rearing, 8 dust particles burst every 4 ticks.
                                if (ctx.phase() == 1) {
                                    if (ctx.tick() % 4 == 0) {
                                        dragon.dustBurst(dragon.position(), 8);
                                    }
                                } else if (ctx.phase() == 2) {
                                    // Navigation is halted on every active tick so pathing does
                                    // not move the dragon during the underground dash.
                                    dragon.getNavigation().stop();
                                    if (ctx.first() && ctx.target() != null) {
                                        // The target's spot is fixed on the first active tick,
                                        // reusing strafeTo, so the eruption lands there even if
                                        // the target moves on.
                                        dragon.strafeTo = ctx.target().position();
                                    }
                                    if (dragon.strafeTo != null && ctx.tick() % 3 == 0) {
                                        // The dust trail moves from the dragon toward that spot by
                                        // tick / 30 of the way, e.g. halfway at tick 15 and
                                        // arriving at tick 30.
                                        Vec3 at = dragon.position().lerp(dragon.strafeTo, ctx.tick() / 30.0);
                                        dragon.dustBurst(at, 3);
                                    }
                                } else if (ctx.phase() == 3 && ctx.first()) {
                                    // The eruption point falls back from the stored spot to the
                                    // target's current position, then to the dragon's own; the
                                    // shockwave radius is 3 + stage, e.g. 5 at stage 2.
                                    Vec3 to = dragon.strafeTo != null ? dragon.strafeTo
                                            : (ctx.target() != null ? ctx.target().position() : dragon.position());
                                    dragon.teleportTo(to.x, to.y, to.z);
                                    dragon.area(to.add(0.0, 0.5, 0.0), 3.0 + dragon.getStage(), 1.0F, 0.3, 0.9, null, -1.0);
                                    dragon.dustBurst(to, 30);
                                    dragon.playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.5F);
                                    dragon.strafeTo = null;
                                }
                            }
                        }).build(),
                // 16 — Leap: spring out of the water toward the target and slam with a splash on landing.
                move(16, "leap", CombatMove.Kind.MOVEMENT).range(3.0, 16.0).where(true, false).cooldown(160).weight(2.0F)
                        .when(ctx -> (dragon(ctx).look() == 12 || dragon(ctx).look() == 11) && ctx.mob().isInWater())
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onStart(CombatContext ctx) {
                                // Leap is offered only for looks 11 and 12 while the dragon is in
                                // water; holding marks that the landing slam has happened, so it
                                // starts false.
                                dragon(ctx).holding = false;
                            }

                            @Override
                            public void onTick(CombatContext ctx) {
                                WildDragonEntity dragon = dragon(ctx);
                                LivingEntity target = ctx.target();
                                if (ctx.phase() == 2 && ctx.first() && target != null) {
                                    Vec3 flat = target.position().subtract(dragon.position()).multiply(1.0, 0.0, 1.0);
                                    double dist = flat.length();
                                    // Horizontal speed grows with distance and is capped: 0.4 +
                                    // 0.08 × dist gives 1.2 at 10 blocks, and 1.6 at 15 is cut to
                                    // 1.4; 0.9 upward is added, and at zero distance the leap goes
                                    // straight up.
                                    Vec3 dir = dist < 1.0E-3 ? Vec3.ZERO : flat.scale(1.0 / dist);
                                    dragon.setDeltaMovement(dir.scale(Math.min(1.4, 0.4 + dist * 0.08)).add(0.0, 0.9, 0.0));
                                    dragon.hurtMarked = true;
                                    dragon.playSound(SoundEvents.DOLPHIN_JUMP, 2.0F, 0.6F);
                                    dragon.splash(dragon.position(), 20);
                                }
                                // The tick > 3 guard keeps the water the dragon leaps from from
                                // counting as a landing; the first later tick on ground or in
                                // water slams once.
                                if (ctx.phase() == 2 && ctx.tick() > 3 && !dragon.holding
                                        && (dragon.onGround() || dragon.isInWater())) {
                                    dragon.holding = true;
                                    dragon.area(dragon.position(), 3.0 + dragon.getStage(), 0.8F, 0.8, 0.4, null, -1.0);
                                    dragon.splash(dragon.position(), 30);
                                }
                            }

                            @Override
                            public boolean endActive(CombatContext ctx) {
                                // The active phase ends as soon as the landing slam has happened.
                                return dragon(ctx).holding;
                            }

                            @Override
                            public void onStop(CombatContext ctx) {
                                dragon(ctx).holding = false;
                            }
                        }).build(),
                // 17 — Blink: teleport behind the target.
                move(17, "blink", CombatMove.Kind.MOVEMENT).range(2.0, 24.0).where(true, true).cooldown(140).weight(1.4F)
                        .when(ctx -> dragon(ctx).look() == 7 || dragon(ctx).look() == 8)
                        .handler(new CombatMove.Handler() {
                            @Override
                            public void onTick(CombatContext ctx) {
                                // Blink is offered only for looks 7 and 8, and the teleport
                                // happens once, on the first active tick.
                                if (ctx.phase() == 2 && ctx.first() && ctx.target() != null) {
                                    dragon(ctx).blinkBehind(ctx.target());
                                }
                            }
                        }).build()
        );
    }
}
