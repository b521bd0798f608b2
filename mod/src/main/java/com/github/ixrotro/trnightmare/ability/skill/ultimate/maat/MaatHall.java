/*
 * Keeps at most one rectangular Judgement Hall per owner in a static map: press opens it, tick
 * advances it every server tick, and finish closes it when it is cancelled, when the owner dies or
 * leaves the level, or when the special phase runs out. While open, the Hall sweeps living
 * entities standing in its footprint into a trapped set every 5 ticks. It ramps the owner's attack
 * speed and trims skill cooldowns. At its end time, or on a second press, it enters a special
 * phase that paralyses and silences everything trapped, and trapped entities are clamped inside
 * the walls each tick. A natural close records an exhaustion deadline that exhausted reads and
 * clears lazily.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.maat;

import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;
import com.github.ixrotro.trnightmare.network.play2client.KarmaFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MaatHall {
    /**
     * Id of the attack-speed modifier that tick sets from the ramp and finish resets to zero.
     */
    private static final ResourceLocation HALL_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "maat/judgement_hall_speed");
    /**
     * Keyed by owner UUID. Having an entry is what active reports.
     */
    private static final Map<UUID, Hall> HALLS = new HashMap<>();
    /**
     * Owner UUID mapped to the game time at which exhaustion ends.
     */
    private static final Map<UUID, Long> EXHAUSTED = new HashMap<>();

    /**
     * Geometry lives in a local frame: center, the facing fwd, and side perpendicular to it, with
     * halfL and halfW as half extents along those axes.
     */
    private static final class Hall {
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final Level level;
        final Vec3 center;
        final Vec3 fwd;
        final Vec3 side;
        final double halfL;
        final double halfW;
        final double height;
        final long start;
        final long end;
        /**
         * Not final because special recomputes it from the moment the phase actually starts.
         */
        long specialEnd;
        /**
         * Keyed by UUID so repeated sweeps add no duplicates, while keeping capture order.
         */
        final Map<UUID, LivingEntity> trapped = new LinkedHashMap<>();
        boolean special;

        Hall(LivingEntity owner, ManasSkillInstance instance, Vec3 center, Vec3 fwd, MaatConfig cfg, long now) {
            this.owner = owner;
            this.instance = instance;
            this.level = owner.level();
            this.center = center;
            this.fwd = fwd;
            // Up crossed with fwd is horizontal and perpendicular to fwd, so dot products with fwd
            // and side give along and lateral offsets.
            this.side = new Vec3(0, 1, 0).cross(fwd).normalize();
            // Config sizes are full extents with minimums; hallLength 10 gives halfL 5, and
            // hallLength 2 is raised to 4, giving 2.
            this.halfL = Math.max(4.0, cfg.hallLength) * 0.5;
            this.halfW = Math.max(3.0, cfg.hallWidth) * 0.5;
            this.height = Math.max(3.0, cfg.hallHeight);
            this.start = now;
            // Seconds become ticks with a 20-tick floor, so hallSeconds 7.5 gives 150 ticks.
            // specialEnd starts as end plus the special duration.
            this.end = now + Math.max(20, Mth.ceil(cfg.hallSeconds * 20.0));
            this.specialEnd = this.end + Math.max(1, Mth.ceil(cfg.specialAttackSeconds * 20.0));
        }

        /**
         * Tests the offset along fwd and side against the half extents, and vertically from 3
         * below center up to height; with halfL 5, an entity 6 blocks ahead is outside.
         */
        boolean inside(LivingEntity e) {
            Vec3 d = e.position().subtract(this.center);
            return Math.abs(d.dot(this.fwd)) <= this.halfL
                    && Math.abs(d.dot(this.side)) <= this.halfW
                    && d.y >= -3.0
                    && d.y <= this.height;
        }
    }

    private MaatHall() {}

    /** Whether this owner currently has a Hall standing. */
    public static boolean active(LivingEntity owner) {
        return HALLS.containsKey(owner.getUUID());
    }

    /**
     * Gives 0 to 1 linearly over the open phase and 1 in the special phase; start 100, end 300 and
     * now 200 give 0.5. It gives 0 when no Hall exists or the stored owner is a different object
     * with the same UUID.
     */
    public static double ramp(LivingEntity owner) {
        Hall hall = HALLS.get(owner.getUUID());
        if (hall == null || hall.owner != owner) return 0.0;
        if (hall.special) return 1.0;
        return Mth.clamp((owner.level().getGameTime() - hall.start)
                / (double) Math.max(1L, hall.end - hall.start), 0.0, 1.0);
    }

    /**
     * Removes an expired entry when it is read, so the map only shrinks through this call or
     * clear.
     */
    public static boolean exhausted(LivingEntity owner) {
        Long until = EXHAUSTED.get(owner.getUUID());
        if (until == null) return false;
        if (owner.level().getGameTime() >= until) {
            EXHAUSTED.remove(owner.getUUID());
            return false;
        }
        return true;
    }

    /**
     * The first press opens a Hall; a press while it is open forces the special phase early;
     * presses during the special phase do nothing. Opening needs the upgrade, no mode-4 cooldown,
     * and isOutOfEnergy returning false for the magicule cost.
     */
    public static void press(ManasSkillInstance instance, LivingEntity user) {
        if (!KarmaSkill.has(user, instance, KarmaSkill.Upgrade.JUDGEMENT_HALL)) {
            KarmaSkill.message(user, Component.translatable("trnightmare.maat.locked_mode")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        Hall current = HALLS.get(user.getUUID());
        if (current != null) {
            if (!current.special) special(current, user.level().getGameTime());
            return;
        }
        if (KarmaCombat.cooling(instance, user, 4)) return;
        MaatConfig cfg = MaatConfig.get();
        if (EnergyHelper.isOutOfEnergy(user, 0.0, Math.max(0.0, cfg.hallMagiculeCost))) return;

        long now = user.level().getGameTime();
        Vec3 fwd = KarmaCombat.flatLook(user);
        Hall hall = new Hall(user, instance, user.position(), fwd, cfg, now);
        HALLS.put(user.getUUID(), hall);

        // life spans the open phase plus the default special phase, so 150 + 60 gives 210 ticks.
        // That is the effect lifetime, and a 10-second cooldown after dividing by 20.
        int life = (int) (hall.specialEnd - now);
        KarmaFxPacket.send(user, 21, hall.center, fwd,
                (float) (hall.halfL * 2.0), life);
        instance.setCoolDown(Math.max(1, life / 20), 4);
        instance.addMasteryPoint(user);
        KarmaSkill.message(user, Component.translatable("trnightmare.maat.hall.open")
                .withStyle(ChatFormatting.GOLD));
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1.4F, 0.5F);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 0.7F);
        // Sweeping at once traps anything already standing in the footprint on the opening tick.
        sweepIn(hall);
    }

    /** Trap every valid entity inside the Hall footprint. */
    private static void sweepIn(Hall hall) {
        // This square box is only a coarse prefilter for the query; inside() decides membership.
        double r = Math.max(hall.halfL, hall.halfW) + 1.0;
        AABB box = new AABB(hall.center.x - r, hall.center.y - 3.0, hall.center.z - r,
                hall.center.x + r, hall.center.y + hall.height, hall.center.z + r);
        for (LivingEntity e : hall.level.getEntitiesOfClass(LivingEntity.class, box,
                candidate -> candidate != hall.owner
                        && ElectromasterWorld.valid(hall.owner, candidate)
                        && hall.inside(candidate))) {
            // putIfAbsent keeps the first captured reference, so sweeps can repeat without effect.
            hall.trapped.putIfAbsent(e.getUUID(), e);
        }
    }

    /** Hold a trapped entity inside the walls: clamp it to the footprint, kill its momentum. */
    private static void contain(Hall hall, LivingEntity e) {
        Vec3 d = e.position().subtract(hall.center);
        double along = d.dot(hall.fwd);
        double lat = d.dot(hall.side);
        double w = e.getBbWidth() * 0.5 + 0.3;
        double a2 = Mth.clamp(along, -hall.halfL + w, hall.halfL - w);
        double l2 = Mth.clamp(lat, -hall.halfW + w, hall.halfW - w);
        double y = Math.min(e.getY(), hall.center.y + hall.height - e.getBbHeight());
        if (a2 == along && l2 == lat && y == e.getY()) return;
        Vec3 at = hall.center.add(hall.fwd.scale(a2)).add(hall.side.scale(l2));
        e.teleportTo(at.x, y, at.z);
        e.setDeltaMovement(Vec3.ZERO);
        // Marks the entity so the zeroed velocity is sent to clients.
        e.hurtMarked = true;
    }

    /**
     * Recomputes specialEnd from now, so an early press shortens the Hall. The effects last
     * exactly the special duration, and the mode-4 cooldown set by press is replaced with
     * hallCooldownSeconds.
     */
    private static void special(Hall hall, long now) {
        MaatConfig cfg = MaatConfig.get();
        hall.special = true;
        int ticks = Math.max(1, Mth.ceil(cfg.specialAttackSeconds * 20.0));
        hall.specialEnd = now + ticks;
        sweepIn(hall); // anyone who wandered in since the last sweep is caught now
        for (LivingEntity e : hall.trapped.values()) {
            // Dead, removed or off-level entries are skipped here and pruned by tick.
            if (!e.isAlive() || e.isRemoved() || e.level() != hall.level) continue;
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                    ticks, 1, false, false, true), hall.owner);
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    ticks, 0, false, false, true), hall.owner);
            if (e instanceof Mob mob) {
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
            KarmaFxPacket.send(e, 23, e.position(), e.position(),
                    1.0F, ticks);
        }
        hall.instance.setCoolDown(Math.max(0, cfg.hallCooldownSeconds), 4);
        KarmaFxPacket.send(hall.owner, 24, hall.center, hall.fwd,
                (float) (hall.halfL * 2.0), 30);
        KarmaSkill.message(hall.owner, Component.translatable("trnightmare.maat.hall.special")
                .withStyle(ChatFormatting.WHITE));
        hall.level.playSound(null, hall.center.x, hall.center.y, hall.center.z,
                SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1.6F, 1.2F);
        hall.level.playSound(null, hall.center.x, hall.center.y, hall.center.z,
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    /**
     * The modifier is set to zero, not removed, and effect 22 closes the visuals. Exhaustion
     * applies only to a natural close while the owner is alive.
     */
    private static void finish(Hall hall, boolean exhaust) {
        KarmaCombat.modifier(hall.owner, Attributes.ATTACK_SPEED, HALL_SPEED, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        KarmaFxPacket.send(hall.owner, 22, hall.center, hall.fwd, 0.0f, 0);
        if (exhaust && hall.owner.isAlive()) {
            MaatConfig cfg = MaatConfig.get();
            int ticks = Math.max(1, Mth.ceil(cfg.hallExhaustionSeconds * 20.0));
            EXHAUSTED.put(hall.owner.getUUID(), hall.level.getGameTime() + ticks);
            hall.owner.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1, false, true, true));
            hall.owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1, false, true, true));
            MaatCore.exhaust(hall.instance, hall.owner);
            KarmaSkill.message(hall.owner, Component.translatable("trnightmare.maat.hall.tired")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Closes the Hall early, without exhaustion. */
    public static void cancel(LivingEntity owner) {
        // Removing before finish means tick never sees this Hall again.
        Hall hall = HALLS.remove(owner.getUUID());
        if (hall != null) finish(hall, false);
    }

    /**
     * Runs once per server tick. A lambda returning true drops the Hall from HALLS during the same
     * removeIf pass.
     */
    public static void tick() {
        if (HALLS.isEmpty()) return;
        HALLS.values().removeIf(hall -> {
            LivingEntity owner = hall.owner;
            if (!owner.isAlive() || owner.isRemoved() || owner.level() != hall.level) {
                finish(hall, false);
                return true;
            }
            long now = hall.level.getGameTime();
            if (!hall.special) {
                // Sweeps every 5 game ticks to catch entities that walked in later.
                if (now % 5 == 0) sweepIn(hall); // catch the late comers
                double ramp = ramp(owner);
                KarmaCombat.modifier(owner, Attributes.ATTACK_SPEED, HALL_SPEED,
                        ramp * Math.max(0.0, MaatConfig.get().hallAttackSpeed),
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                // Cooldowns shorten faster as the Hall's ramp rises
                int cut = (int) Math.floor(ramp * 2.0);
                // cut is 0 below ramp 0.5, 1 from 0.5 and 2 at ramp 1. It applies once per 20
                // ticks since start to modes 0 to 3, so a cooldown of 10 with cut 1 becomes 9;
                // mode 4, the Hall's own, is left alone.
                if (cut > 0 && (now - hall.start) % 20 == 0) {
                    for (int mode = 0; mode <= 3; mode++) {
                        int cd = hall.instance.getCoolDown(mode);
                        if (cd > 0) hall.instance.setCoolDown(Math.max(0, cd - cut), mode);
                    }
                }
                // Entering the special phase on this tick still lets containment below run.
                if (now >= hall.end) special(hall, now);
            } else if (now >= hall.specialEnd) {
                finish(hall, true);
                return true;
            }
            // prune the detained, then hold the rest in the walls
            hall.trapped.values().removeIf(entry -> !entry.isAlive() || entry.isRemoved() || entry.level() != hall.level);
            for (LivingEntity e : hall.trapped.values()) contain(hall, e);
            return false;
        });
    }

    /**
     * Drops every Hall and exhaustion timer at once without calling finish.
     */
    public static void clear() {
        HALLS.clear();
        EXHAUSTED.clear();
    }
}
