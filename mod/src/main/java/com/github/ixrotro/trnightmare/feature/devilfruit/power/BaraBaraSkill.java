/*
 * Runs the five Bara Bara moves. The move index picks a config entry through move(), ready()
 * decides whether the move may start, and use() carries it out. Shared static maps, keyed by
 * entity UUID, hold the game time at which each running fist, saw, grab, Festival or Split ends.
 * use() and latch() write these deadlines, ready() and claimSplit() read them to block overlapping
 * moves, and during() drops them once they expire. Escape is the only toggle: its active state
 * drives flight in syncPower and blocks Festival, Senbei and Split.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Bara-Bara no Mi: Bara Ho (flying fist), Festival (timed area cuts around the user),
 * Emergency Escape (toggled flight), Senbei (thrown rolling blade) and Grab (latching
 * hand that holds and crushes). The passive Split window is armed from the damage hook.
 */
public class BaraBaraSkill extends DevilFruitSkill {
    /**
     * Move indices; each value is the position of that move's name in the array returned by
     * moves().
     */
    public static final int BARA_HO = 0;
    public static final int FESTIVAL = 1;
    public static final int ESCAPE = 2;
    public static final int SENBEI = 3;
    public static final int GRAB = 4;

    /**
     * 60 ticks is 3 seconds at 20 ticks per second. The same value is sent as the duration in the
     * Festival fx packet, and it equals the 12 pulses spaced 5 ticks apart that use() schedules.
     */
    private static final long FESTIVAL_TICKS = 60L;  //3s
    /**
     * Length of the Split window; while it runs, claimSplit refuses, so further blocked hits do
     * not repeat the flash.
     */
    private static final long SPLIT_TICKS = 16L;

    // Per-move projectile speeds (blocks/tick).
    private static final double FIST_SPEED = 1.5;
    private static final double SAW_SPEED = 1.10;
    private static final double GRAB_SPEED = 1.6;

    /**
     * Absolute game-time deadlines per entity. They are static, so they are shared by every skill
     * instance. An entry is removed only when during() finds it expired, or, for Split, when
     * Festival starts.
     */
    private static final Map<UUID, Long> FESTIVAL_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> FIST_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> SPLIT_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> SAW_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> GRAB_UNTIL = new HashMap<>();

    public BaraBaraSkill() {
        super(DevilFruit.BARA_BARA);
    }

    /**
     * Returns true only while the stored deadline is strictly later than the entity's current game
     * time, and removes the entry once it has passed. For a deadline of 100, it returns true at
     * time 99; at time 100 it returns false and deletes the entry.
     */
    private static boolean during(Map<UUID, Long> map, LivingEntity e) {
        Long until = map.get(e.getUUID());
        if (until == null) return false;
        if (until <= e.level().getGameTime()) {
            map.remove(e.getUUID());
            return false;
        }
        return true;
    }

    /** True while the user holds Emergency Escape active. */
    public static boolean escaping(LivingEntity e) {
        // The method is static and has no skill instance, so it scans every learned skill and
        // reports true if any Bara Bara instance has Escape active.
        for (ManasSkillInstance s : SkillAPI.getSkillsFrom(e).getLearnedSkills()) {
            if (s.getSkill() instanceof BaraBaraSkill b && b.active(s, ESCAPE)) return true;
        }
        return false;
    }

    /** Arms the passive Split window (called from the damage hook). */
    public static boolean claimSplit(LivingEntity e) {
        // Refuses during Festival, during a running Split window, or while escaping; otherwise
        // opens a window of now plus 16 ticks. The damage hook cancels the hit either way, and
        // this result only decides whether the flash and sound play.
        if (during(FESTIVAL_UNTIL, e) || during(SPLIT_UNTIL, e) || escaping(e)) return false;
        SPLIT_UNTIL.put(e.getUUID(), e.level().getGameTime() + SPLIT_TICKS);
        return true;
    }

    @Override
    protected boolean ready(ServerLevel level, ManasSkillInstance s, LivingEntity user, int m) {
        // Each during() call may remove an expired entry, so the four states are read once, up
        // front.
        boolean festival = during(FESTIVAL_UNTIL, user);
        boolean fist = during(FIST_UNTIL, user);
        boolean saw = during(SAW_UNTIL, user);
        boolean grab = during(GRAB_UNTIL, user);
        // Festival blocks every move. A flying fist blocks Bara Ho and Festival. The saw blocks
        // Senbei and Festival, and the grab blocks Grab and Festival. Escape falls to default,
        // where the fist or saw blocks it but the grab does not.
        return switch (m) {
            case BARA_HO -> !festival && !fist;
            case FESTIVAL -> !festival && !fist && !saw && !grab
                    && !active(s, ESCAPE);
            case SENBEI -> !festival && !saw
                    && !active(s, ESCAPE);
            case GRAB -> !festival && !grab;
            default -> !festival && !fist && !saw;
        };
    }

    @Override
    protected String[] moves() {
        return new String[]{"bara_ho", "festival", "emergency_escape", "senbei", "grab"};
    }

    /**
     * Any index other than 1 to 4 uses the Bara Ho config.
     */
    private static DevilFruitPowerConfig.Move move(int m) {
        DevilFruitPowerConfig c = cfg();
        return switch (m) {
            case FESTIVAL -> c.BaraFestival;
            case ESCAPE -> c.BaraEscape;
            case SENBEI -> c.BaraSenbei;
            case GRAB -> c.BaraGrab;
            default -> c.BaraHo;
        };
    }

    @Override
    protected boolean toggle(int m) {
        return m == ESCAPE;
    }

    @Override
    protected DevilFruitPowerConfig.Toggle toggleCfg(int m) {
        // Only Escape gets a toggle config: its magicule cost, its cooldown, and a duration from
        // the general seconds setting, raised to at least 1.
        return m == ESCAPE
                ? DevilFruitPowerConfig.Toggle.of(cfg().BaraEscape.magiculeCost, 0.0,
                Math.max(1, cfg().General.baraEscapeSeconds), cfg().BaraEscape.cooldown, 0.0)
                : null;
    }

    @Override
    protected long stateBit(int m) {
        // Escape occupies bit 5 (value 32) of the state mask; the other moves add no bit.
        return m == ESCAPE ? 1L << 5 : 0;
    }

    @Override
    protected void syncPower(LivingEntity user, ManasSkillInstance s) {
        // Flight follows whether Escape is active.
        FruitArts.flight(user, "bara", active(s, ESCAPE));
    }

    @Override
    protected double cost(int m) {
        return move(m).magiculeCost;
    }

    @Override
    protected int cooldown(int m) {
        return move(m).cooldown;
    }

    @Override
    protected boolean use(ServerLevel level, ManasSkillInstance s, LivingEntity user, int m) {
        DevilFruitPowerConfig.Move def = move(m);
        switch (m) {
            case BARA_HO -> {
                //hand flies along the look ray up to the move's radius
                long airtime = (long) Math.ceil(def.radius / FIST_SPEED)
                        + (long) Math.ceil(def.radius / (FIST_SPEED * 1.2)) + 4;
                // Until airtime runs out, ready() refuses another Bara Ho and Festival.
                FIST_UNTIL.put(user.getUUID(), level.getGameTime() + airtime);
                FruitArts.shoot(level, user, FruitArts.hand(user), user.getLookAngle(),
                        FIST_SPEED, def.radius, 0.8, false, 40,
                        41, 1f,
                        (p, target) -> {
                            // Each struck target takes the move's damage and is pushed along the
                            // projectile's direction.
                            FruitArts.hit(this, s, user, target,
                                    DamageTypes.MOB_ATTACK, def.damage, m);
                            FruitArts.push(target, p.dir, 1.0);
                        }, null);
                FruitArts.sound(level, user.position(), SoundEvents.PLAYER_ATTACK_WEAK,
                        1.4f, 0.6f);
                FruitArts.clip(user, "trnightmare:devil_fruit/bara_ho", 0);
            }
            case FESTIVAL -> {
                // Clearing Split here, together with the Festival check in claimSplit, means no
                // Split window opens while Festival runs.
                FESTIVAL_UNTIL.put(user.getUUID(), level.getGameTime() + FESTIVAL_TICKS);
                SPLIT_UNTIL.remove(user.getUUID());
                FruitArts.fx(level, user.position(),
                        new FruitFxPacket(42, user.getId(),
                                -1, user.position(), user.position(), (int) FESTIVAL_TICKS,
                                (float) def.radius, 0, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.ITEM_BREAK,
                        1.6f, 0.6f);
                // Twelve damage pulses, 5 ticks apart, cover the 60-tick Festival; each pulse hits
                // everything within the radius of the user's current position.
                FruitArts.repeat(level, 5, 12, step -> {
                    // If the user dies, the remaining pulses do nothing, but they stay scheduled.
                    if (!user.isAlive()) return;
                    for (LivingEntity e : FruitArts.around(user, user.position(),
                            def.radius)) {
                        FruitArts.hit(this, s, user, e, TensuraDamageTypes.KUNAI,
                                def.damage, m);
                    }
                    FruitArts.sound(level, user.position(),
                            SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.4f);
                });
            }
            case SENBEI -> {
                //blade rolls along the horizontal look direction
                Vec3 v = user.getLookAngle();
                // Dropping y keeps the blade level. Looking straight up or down leaves a near-zero
                // vector, so the body yaw gives the direction instead.
                Vec3 dir = new Vec3(v.x, 0, v.z);
                dir = dir.lengthSqr() < 1.0E-4
                        ? Vec3.directionFromRotation(0, user.getYRot())
                        : dir.normalize();

                // Outward leg at 1.10 plus a second leg at 1.32 (1.2 × SAW_SPEED), plus 6 ticks.
                // For a radius of 11, that is 10 + ceil(8.33) = 9, plus 6, giving 25 ticks.
                long flight = (long) Math.ceil(def.radius / SAW_SPEED)
                        + (long) Math.ceil(def.radius / 1.32) + 6;
                SAW_UNTIL.put(user.getUUID(), level.getGameTime() + flight);

                // The blade spawns at 0.55 of the user's scaled height, 0.4 blocks ahead.
                Vec3 from = user.position().add(0, 0.55 * user.getScale(), 0)
                        .add(dir.scale(0.4));
                FruitArts.shoot(level, user, from, dir, SAW_SPEED, def.radius, 1.3, true,
                        44, 45, 1, (p, target) -> {
                            FruitArts.hit(this, s, user, target,
                                    TensuraDamageTypes.KUNAI, def.damage, m);
                            // The flat direction crossed with up gives a horizontal perpendicular,
                            // so targets are knocked sideways off the blade's path.
                            FruitArts.push(target, p.dir.cross(new Vec3(0, 1, 0)), 0.5);
                            FruitArts.sound(level, target.position(),
                                    SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 1.5f);
                        }, null);
                // A whir plays every 4 ticks, flight/4 times and at least once. For a 25-tick
                // flight, that is 6 sounds.
                FruitArts.repeat(level, 4, (int) Math.max(1, flight / 4),
                        step -> FruitArts.sound(level, user.position(),
                                SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.8f));
                FruitArts.sound(level, user.position(), SoundEvents.ITEM_BREAK,
                        1.4f, 0.8f);
            }
            case GRAB -> {
                //the off hand flies out; on contact it latches, holds and crushes
                int hold = Math.max(1, cfg().General.baraGrabSeconds) * 20;
                // Both legs run at GRAB_SPEED, plus 6 ticks. For a radius of 8, that is 5 × 2 + 6
                // = 16 ticks. latch() replaces this deadline on contact.
                long flight = (long) Math.ceil(def.radius / GRAB_SPEED) * 2 + 6;
                GRAB_UNTIL.put(user.getUUID(), level.getGameTime() + flight);
                FruitArts.shoot(level, user, offHand(user), user.getLookAngle(),
                        GRAB_SPEED, def.radius, 0.8, false,
                        46, 47, 1,
                        (p, target) -> latch(level, s, user, target, p, hold, def.damage),
                        null);
                FruitArts.sound(level, user.position(), SoundEvents.PLAYER_ATTACK_WEAK,
                        1.2f, 0.8f);
            }
            // Escape, like any other index, only plays a sound here.
            default -> FruitArts.sound(level, user.position(), SoundEvents.ITEM_BREAK,
                    1.6f, 1.2f);
        }
        // The use always reports success.
        return true;
    }

    //Off-hand spawn point: beside the other shoulder, below eye level.
    private static Vec3 offHand(LivingEntity user) {
        Vec3 look = user.getLookAngle();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product vanish, so the x axis serves as
        // "right". The negative scale below then puts the hand on the opposite side.
        right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
        return user.getEyePosition().add(look.scale(0.4))
                .add(right.scale(-0.35))
                .add(0, -0.45, 0);
    }

    /** On latch: hold and crush the grabbed target for `hold` ticks. */
    private void latch(ServerLevel level, ManasSkillInstance s, LivingEntity user,
            LivingEntity target, FruitArts.Proj p, int hold, float per) {
        //the hand stays out for the whole hold plus its way back
        GRAB_UNTIL.put(user.getUUID(), level.getGameTime()
                + hold + (long) Math.ceil(p.range / GRAB_SPEED) + 6);
        // The fx packet carries the hold length, the projectile direction and its seed.
        FruitArts.fx(level, target.position(),
                new FruitFxPacket(48, user.getId(),
                        target.getId(), target.position(), p.dir, hold, 0, 0, p.seed));
        FruitArts.effect(target, TensuraMobEffects.getReference(
                TensuraMobEffects.MOVEMENT_INTERFERENCE), hold, 3, user);
        // The contact hit lands at once. In the scheduled crush below, steps at or below zero do
        // nothing, and a step stops early if either entity is dead.
        FruitArts.hit(this, s, user, target, DamageTypes.MOB_ATTACK, per, GRAB);
        //crush: a short hit every second of the hold
        FruitArts.repeat(level, 20, Math.max(1, hold / 20), step -> {
            if (!user.isAlive() || !target.isAlive() || step <= 0) return;
            FruitArts.hit(this, s, user, target, DamageTypes.MOB_ATTACK, per, GRAB);
            FruitArts.sound(level, target.position(),
                    SoundEvents.PLAYER_HURT_DROWN, 0.8f, 0.7f);
        });
        FruitArts.sound(level, target.position(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2f, 0.6f);
    }
}
