/*
 * Carries out each Requip form's armor art on the server side. `use` picks the routine for a form.
 * Each routine finds its targets, either by the segment test in `alongLine` (often ending where
 * `reach` stops at a block) or by `MiscSpellTargets.enemiesNear`. It damages them through
 * `ExplosionBlasts.hurt`, then sends one effect packet through `art` and plays sounds. The
 * multi-slash arts queue their hits in the static `DELAYED` list, so `tick` must be called every
 * server tick for them to land, and `clear` drops whatever is still pending. `counter` and
 * `resolve` are entry points reached from outside `use`.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.ability.magic.dark.DarknessMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.RequipMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.RequipMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The server side of each Requip form's armor art: damage, movement, effects and sounds. */
public final class RequipArts {

    private RequipArts() {}

    // Art kinds sent to the client with the effect packet.

    public static final int CIRCLE = 0;
    /**
     * Several forms share a kind: TRINITY also draws Ataraxia's slashes, CIRCLE also draws Fairy
     * Farewell, and LANCE also draws the Giant's hurled spear.
     */
    public static final int TRINITY = 1;
    public static final int MOON_FLASH = 2;
    public static final int FLAME_WAVE = 3;
    public static final int LANCE = 4;
    public static final int BARRIER = 5;
    public static final int SONIC_CLAW = 6;
    public static final int SLAM = 7;
    public static final int COUNTER = 8;
    public static final int STARLIGHT = 9;
    public static final int RESOLVE = 10;

    /**
     * Builds one effect packet from the caster's id, the art kind, both endpoints, the lifetime in
     * ticks and the size, and sends it from `from`. A fresh `nextLong` from the caster's random
     * source goes along, so each effect gets its own seed.
     */
    private static void art(ServerLevel level, ServerPlayer player, int form, Vec3 from, Vec3 to, int life, float size) {
        RequipMagicFxPacket.send(level, from, new RequipMagicFxPacket(
                8,
                player.getId(),
                form,
                from,
                to,
                life,
                size,
                player.getRandom().nextLong()));
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player means the sound is sent to every nearby listener, the caster included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // Actions scheduled a number of game ticks ahead, run from tick().

    private record Delayed(ServerLevel level, long at, Runnable action) {}

    /**
     * One static queue shared across every level and server, filled by `later` and drained by
     * `tick`. Each entry keeps its own level and an absolute game time.
     */
    private static final List<Delayed> DELAYED = new ArrayList<>();

    /**
     * The due time is absolute: called at game time 1000 with `ticks` 5, the action runs on the
     * first `tick` that sees time 1005 or later. A delay of 0 still waits for the next `tick`
     * call.
     */
    private static void later(ServerLevel level, long ticks, Runnable action) {
        DELAYED.add(new Delayed(level, level.getGameTime() + ticks, action));
    }

    public static void tick(MinecraftServer server) {
        if (DELAYED.isEmpty()) {
            return;
        }
        // Due actions are collected first and run only after the scan. An action that queues more
        // work through `later` would otherwise change `DELAYED` while it is being iterated.
        List<Runnable> due = new ArrayList<>();
        var it = DELAYED.iterator();
        while (it.hasNext()) {
            Delayed delayed = it.next();
            // Entries from another server's levels are left alone. Each entry is checked against
            // its own level's clock, not a shared one.
            if (delayed.level().getServer() == server && delayed.level().getGameTime() >= delayed.at()) {
                it.remove();
                due.add(delayed.action());
            }
        }
        due.forEach(Runnable::run);
    }

    public static void clear() {
        // Pending actions are dropped without being run, so queued slashes that have not landed
        // never land.
        DELAYED.clear();
    }

    // The probes every art shares.

    /** Enemies whose body the segment from {@code from} to {@code to} passes through. */
    private static List<LivingEntity> alongLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to, double halfWidth) {
        // `length` is the squared length of the axis, which is what the projection below divides
        // by. The 1.0E-6 floor keeps a zero-length segment (from equal to to) from dividing by
        // zero; `t` then comes out 0 and the test measures from `from`.
        Vec3 axis = to.subtract(from);
        double length = Math.max(1.0E-6, axis.lengthSqr());
        List<LivingEntity> targets = new ArrayList<>();
        // The broad search box is inflated by `halfWidth` plus 1.5. The exact distance check below
        // then rejects bodies that are inside the box but off the line.
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(from, to).inflate(halfWidth + 1.5),
                entity -> ExplosionBlasts.enemy(caster, entity))) {
            Vec3 centre = target.getBoundingBox().getCenter();
            // `t` is the target centre's position along the segment, clamped to its ends. Example:
            // a segment from (0,0,0) to (10,0,0) and a centre at (4,1,0) give t = 0.4, so the
            // closest point is (4,0,0), 1 block away.
            double t = Mth.clamp(centre.subtract(from).dot(axis) / length, 0.0, 1.0);
            // Widen by half the target's hitbox so the edge of a body counts too.
            double allowance = halfWidth + target.getBbWidth() * 0.5;
            // Continuing that example with `halfWidth` 0.5 and a body 0.6 wide, the allowance is
            // 0.8 and the target is missed. With `halfWidth` 1.0 the allowance is 1.3 and it is
            // hit.
            if (centre.distanceTo(from.add(axis.scale(t))) <= allowance) {
                targets.add(target);
            }
        }
        return targets;
    }

    /** Where the sight line out to {@code range} ends, stopped by the first block it hits. */
    private static Vec3 reach(ServerLevel level, ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        // Only block collision shapes stop the ray. Fluids are ignored, and entities never stop
        // it.
        BlockHitResult blocked = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss returns the full-range point, so the result is never farther than `range` from
        // the eye.
        return blocked.getType() == HitResult.Type.MISS ? end : blocked.getLocation();
    }

    // Performs the form's armor art. Returns false only while a Flight form still has claw charges left.

    public static boolean use(ServerLevel level, ServerPlayer player, RequipForm form, DamageSource source, float damage, int mode) {
        // Settings are read once here and passed down, so one art uses a single consistent set of
        // values.
        NightmareRequipMagicConfig.Form cfg = form.cfg();
        // This is a switch expression over the enum with no default. Every form must have a case,
        // or the class does not compile.
        return switch (form) {
            // Mode 0 is the circle, any other mode the cascading slashes.
            case HEAVENS_WHEEL -> {
                if (mode == 0) {
                    circle(level, player, source, damage, cfg);
                } else {
                    trinity(level, player, source, damage, cfg);
                }
                yield true;
            }
            case FLAME_EMPRESS -> {
                flameWave(level, player, source, damage, cfg);
                yield true;
            }
            case LIGHTNING_EMPRESS -> lance(level, player, source, damage, cfg);
            case BLACK_WING -> moonFlash(level, player, source, damage, cfg);
            case ATARAXIA -> {
                // Ataraxia has no upper cap on its slash count, unlike `trinity`, and each slash
                // deals 0.4 of the damage.
                slashes(level, player, source, damage, cfg, Math.max(1, cfg.artCount), 0.4F);
                yield true;
            }
            case ADAMANTINE -> {
                // The barrier effect is given the look direction, not a point, in its `to` slot.
                RequipForms.setBarrier(player, cfg.artDuration);
                Vec3 eye = player.getEyePosition();
                art(level, player, BARRIER, eye, player.getLookAngle(), cfg.artDuration, 1.7F);
                sound(level, eye, SoundEvents.ANVIL_PLACE, 1.0F, 0.7F);
                yield true;
            }
            case FLIGHT -> sonicClaw(level, player, source, damage, cfg);
            case PURGATORY -> {
                slam(level, player, source, damage, cfg);
                yield true;
            }
            case CLEAR_HEART -> {
                // Only the stance is set here. The strike back is done by `counter`.
                RequipForms.setCounter(player, cfg.artDuration);
                sound(level, player.position(), SoundEvents.TRIDENT_RETURN, 1.0F, 1.4F);
                player.displayClientMessage(Component.translatable("trnightmare.magic.armor_art.stance"), true);
                yield true;
            }
            case NAKAGAMI -> {
                starlight(level, player, source, damage, cfg);
                yield true;
            }
            case FAIRY_FAREWELL -> {
                circle(level, player, source, damage, cfg);
                yield true;
            }
            case GIANT -> {
                hurl(level, player, source, damage, cfg);
                yield true;
            }
        };
    }

    // Hits every enemy within artRange around the caster.

    private static void circle(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        Vec3 centre = player.getBoundingBox().getCenter();
        // A configured range below 1 block is raised to 1. The same radius sizes the effect.
        double radius = Math.max(1.0, cfg.artRange);
        for (LivingEntity target : MiscSpellTargets.enemiesNear(level, player, centre, radius, false)) {
            ExplosionBlasts.hurt(target, source, magnitude);
        }
        art(level, player, CIRCLE, centre, centre, 16, (float) radius);
        sound(level, centre, SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.8F);
        sound(level, centre, SoundEvents.TRIDENT_THROW.value(), 1.0F, 1.2F);
    }

    private static void trinity(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        // The count is clamped to 1–3: `artCount` 0 gives one slash, 5 gives three. Each slash
        // deals 0.6 of the damage.
        slashes(level, player, source, magnitude, cfg, Math.max(1, Math.min(3, cfg.artCount)), 0.6F);
    }

    /** {@code hits} slashes along the look ray, five ticks apart, each aimed anew when it lands and dealing
        {@code reach} times the damage. A slash is skipped once the caster is dead.
        */
    private static void slashes(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg, int hits, float reach) {
        double range = Math.max(1.0, cfg.artRange);
        double width = Math.max(0.5, cfg.artRadius);
        for (int i = 0; i < hits; i++) {
            // Slash `i` lands `i`·5 ticks on, so three slashes land at +0, +5 and +10. Eye and
            // look are read when each one lands, so the caster can re-aim between them.
            later(level, i * 5L, () -> {
                if (!player.isAlive()) {
                    return;
                }
                Vec3 from = player.getEyePosition();
                Vec3 end = reach(level, player, range);
                for (LivingEntity target : alongLine(level, player, from, end, width)) {
                    // With damage 20 and a `reach` factor of 0.6, each slash deals 12.
                    ExplosionBlasts.hurt(target, source, magnitude * reach);
                }
                // The drawn slash starts 1.5 blocks in front of the eye, while the damage line
                // starts at the eye itself.
                art(level, player, TRINITY, from.add(player.getLookAngle().scale(1.5)), end, 12, (float) width);
                sound(level, from, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 1.2F);
            });
        }
    }

    /** A slash along the look ray together with a dash forward. Returns true once the claw charges are used up. */
    private static boolean sonicClaw(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        double range = Math.max(1.0, cfg.artRange);
        Vec3 look = player.getLookAngle();
        // The damage line starts at the body centre, but its end comes from the eye ray.
        Vec3 from = player.getBoundingBox().getCenter();
        Vec3 end = reach(level, player, range);
        for (LivingEntity target : alongLine(level, player, from, end, Math.max(0.5, cfg.artRadius))) {
            ExplosionBlasts.hurt(target, source, magnitude);
        }
        // The dash speed is 0.22 of the range, capped at 3: range 10 gives 2.2, range 20 is held
        // to 3.
        player.setDeltaMovement(look.scale(Math.min(3.0, range * 0.22)));
        // Marking the player hurt sends the new velocity to the client, and clearing
        // `fallDistance` stops the dash from building up fall damage.
        player.hurtMarked = true;
        player.fallDistance = 0.0F;
        // The effect size uses the raw `artRadius`, without the 0.5 floor used for the damage
        // width.
        art(level, player, SONIC_CLAW, from, end, 10, (float) cfg.artRadius);
        sound(level, from, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.0F, 1.5F);
        // Returns true when the count `useClawCharge` returns is zero or below.
        return RequipForms.useClawCharge(player, cfg.artCount) <= 0;
    }

    /** A wall of flame along the look ray out to its tip: enemies it hurts are set on fire. */
    private static void flameWave(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        Vec3 from = player.getEyePosition();
        Vec3 end = reach(level, player, Math.max(1.0, cfg.artRange));
        for (LivingEntity target : alongLine(level, player, from, end, Math.max(0.5, cfg.artRadius))) {
            // Fire is set only on targets the hit actually landed on.
            if (ExplosionBlasts.hurt(target, source, magnitude)) {
                target.igniteForSeconds(5.0F);
            }
        }
        art(level, player, FLAME_WAVE, from, end, 14, (float) cfg.artRadius);
        sound(level, from, SoundEvents.FIRECHARGE_USE, 1.3F, 0.7F);
        sound(level, from, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.7F);
    }

    /** Strikes the targeted enemy, then chains on to the nearest unstruck enemy, up to {@code artCount}
        enemies in all, each link dealing 80% of the previous hit.
        */
    private static boolean lance(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        double range = Math.max(1.0, cfg.artRange);
        // The enemy under the crosshair comes first. `MiscSpellTargets.target` is the fallback.
        LivingEntity first = MiscSpellTargets.aimedEnemy(player, range);
        if (first == null) {
            first = MiscSpellTargets.target(level, player, range);
        }
        Vec3 from = player.getEyePosition();
        if (first == null) {
            // With no target the bolt is still drawn out to the sight line's end, and the art
            // still counts as used.
            art(level, player, LANCE, from, reach(level, player, range), 12, 0.4F);
            sound(level, from, SoundEvents.TRIDENT_THROW.value(), 1.0F, 1.6F);
            return true;
        }
        Set<Integer> struck = new HashSet<>();
        Vec3 point = from;
        LivingEntity target = first;
        float hit = magnitude;
        // Example with `artCount` 4 and damage 30: the links deal 30, 24, 19.2 and 15.36. The
        // chain stops early when no unstruck enemy is near the last one.
        int links = Math.max(1, cfg.artCount);
        for (int i = 0; i < links && target != null; i++) {
            // Ids are recorded before the search, so the current target cannot be picked again as
            // its own next link.
            struck.add(target.getId());
            Vec3 centre = target.getBoundingBox().getCenter();
            ExplosionBlasts.hurt(target, source, hit);
            // The first segment runs from the eye and is drawn thicker. Later ones run from one
            // target's centre to the next.
            art(level, player, LANCE, point, centre, 12, i == 0 ? 0.45F : 0.28F);
            point = centre;
            hit *= 0.8F;
            // The next link is the nearest enemy around this one that has not been struck yet.
            LivingEntity next = null;
            double nearest = Double.MAX_VALUE;
            // The search radius is `artRadius` (at least 1) around the target just struck, not
            // around the caster.
            for (LivingEntity candidate : MiscSpellTargets.enemiesNear(level, player, centre, Math.max(1.0, cfg.artRadius), false)) {
                double distance = candidate.distanceToSqr(centre);
                if (!struck.contains(candidate.getId()) && distance < nearest) {
                    nearest = distance;
                    next = candidate;
                }
            }
            target = next;
        }
        // Both sounds play at the caster's eye, not at the targets.
        sound(level, from, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.4F, 1.3F);
        sound(level, from, SoundEvents.TRIDENT_THROW.value(), 1.0F, 1.2F);
        return true;
    }

    /** Teleports past the aimed enemy, or toward the end of the sight line, and strikes every enemy on the
        way through twice. Falls back to a shorter jump or staying put when the landing spot is blocked.
        */
    private static boolean moonFlash(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        double range = Math.max(1.0, cfg.artRange);
        // Only the enemy under the crosshair is used here, with no fallback search.
        LivingEntity chosen = MiscSpellTargets.aimedEnemy(player, range);
        Vec3 from = player.position();
        // Despite its name, `eye` is the body centre before the teleport. It is where the damage
        // path starts.
        Vec3 eye = player.getBoundingBox().getCenter();
        Vec3 look = player.getLookAngle();
        Vec3 strike;
        Vec3 destination;
        if (chosen != null) {
            strike = chosen.getBoundingBox().getCenter();
            Vec3 approach = strike.subtract(eye);
            Vec3 flat = new Vec3(approach.x, 0.0, approach.z);
            // When the enemy is almost straight above or below, the horizontal part of the look
            // vector is used instead.
            flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(look.x, 0.0, look.z) : flat.normalize();
            // The landing spot is on the far side of the enemy. For a body 0.6 wide it is 1.5
            // blocks past the enemy's feet position.
            destination = chosen.position().add(flat.scale(chosen.getBbWidth() * 0.5 + 1.2));
        } else {
            strike = reach(level, player, range);
            // Without a target, the caster lands 1 block short of the sight line's end, lowered by
            // half its height so the body centre sits near that line.
            destination = strike.subtract(look.scale(1.0)).subtract(0.0, player.getBbHeight() * 0.5, 0.0);
        }
        // Collision is tested by moving the current box by the full offset. When aiming at an
        // enemy, a blocked spot means staying put; otherwise the jump is shortened by 1.5 more
        // before giving up.
        if (!level.noCollision(player, player.getBoundingBox().move(destination.subtract(from)))) {
            destination = chosen != null ? from : destination.subtract(look.scale(1.5));
            if (!level.noCollision(player, player.getBoundingBox().move(destination.subtract(from)))) {
                destination = from;
            }
        }
        // The teleport runs even when the destination fell back to the current position.
        player.teleportTo(destination.x, destination.y, destination.z);
        player.fallDistance = 0.0F;
        Vec3 exit = destination.add(0.0, player.getBbHeight() * 0.5, 0.0);
        // The path runs from the old centre to the new one. If the caster stayed put it shrinks to
        // a point, and only bodies around the caster are hit.
        for (LivingEntity target : alongLine(level, player, eye, exit, Math.max(0.5, cfg.artRadius))) {
            ExplosionBlasts.hurt(target, source, magnitude);
            // Each enemy on the path takes a second hit at half damage, so 20 becomes 20 then 10.
            ExplosionBlasts.hurt(target, source, magnitude * 0.5F);
        }
        art(level, player, MOON_FLASH, eye, strike, 16, (float) Math.max(2.0, cfg.artRadius));
        sound(level, strike, SoundEvents.PLAYER_ATTACK_CRIT, 1.5F, 0.7F);
        sound(level, strike, SoundEvents.ENDERMAN_TELEPORT, 0.8F, 1.5F);
        return true;
    }

    /** A shockwave on the ground just ahead of the caster. */
    private static void slam(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        // The look vector is flattened but not renormalised, so the spot is 2·cos(pitch) ahead: 2
        // blocks when looking level, and under the feet when looking straight down.
        Vec3 ahead = player.position().add(player.getLookAngle().multiply(1.0, 0.0, 1.0).scale(2.0));
        Vec3 impact = MiscSpellTargets.ground(level, ahead, 2.0, 6.0);
        double radius = Math.max(1.0, cfg.artRadius);
        // The damage grows with the caster's missing health.
        float frenzy = 1.0F - player.getHealth() / Math.max(1.0F, player.getMaxHealth());
        shockwave(level, player, source, impact, radius, magnitude * (1.0F + Math.max(0.0F, frenzy)));
    }

    /** A spear hurled to the point of aim; a shockwave starts where it lands. */
    private static void hurl(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = reach(level, player, Math.max(1.0, cfg.artRange));
        // The shockwave centre comes from `MiscSpellTargets.ground` applied to the aimed point.
        Vec3 impact = MiscSpellTargets.ground(level, end, 2.0, 6.0);
        art(level, player, LANCE, eye, impact, 12, 0.5F);
        sound(level, eye, SoundEvents.TRIDENT_THROW.value(), 1.4F, 0.7F);
        shockwave(level, player, source, impact, Math.max(1.0, cfg.artRadius), magnitude);
    }

    /** Damages the enemies around {@code impact} and knocks the ones it hurts away and upward. */
    private static void shockwave(ServerLevel level, ServerPlayer player, DamageSource source, Vec3 impact, double radius, float magnitude) {
        for (LivingEntity target : MiscSpellTargets.enemiesNear(level, player, impact, radius, false)) {
            // Enemies the hit did not land on are also not knocked back.
            if (!ExplosionBlasts.hurt(target, source, magnitude)) {
                continue;
            }
            Vec3 push = target.position().subtract(impact);
            Vec3 flat = new Vec3(push.x, 0.0, push.z);
            // A target directly over the impact gets no sideways push, only the lift.
            flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 0.0) : flat.normalize();
            // The push is added to the target's current velocity: 0.9 outward and 0.5 upward.
            target.setDeltaMovement(target.getDeltaMovement().add(flat.scale(0.9)).add(0.0, 0.5, 0.0));
            // Marking the target hurt sends the new velocity to clients.
            target.hurtMarked = true;
        }
        art(level, player, SLAM, impact, impact, 20, (float) radius);
        sound(level, impact, SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 0.7F);
        sound(level, impact, SoundEvents.ANVIL_LAND, 1.4F, 0.6F);
    }

    // Clear Heart's counter: strikes back at an attacker within artRange.

    public static void counter(ServerPlayer player, LivingEntity attacker) {
        // The method does nothing on a client-side level.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        NightmareRequipMagicConfig.Form cfg = RequipForm.CLEAR_HEART.cfg();
        Vec3 from = player.getBoundingBox().getCenter();
        Vec3 to = attacker.getBoundingBox().getCenter();
        // Distance is measured centre to centre. Out of range, only the return sound below plays.
        if (from.distanceTo(to) <= Math.max(1.0, cfg.artRange)) {
            // The counter deals the configured `artDamage` as it stands, with no scaling from the
            // incoming hit.
            hurtCounter(player, attacker, cfg.artDamage);
            art(level, player, COUNTER, from, to, 12, 1.4F);
            sound(level, to, SoundEvents.PLAYER_ATTACK_CRIT, 1.5F, 1.1F);
        }
        sound(level, from, SoundEvents.TRIDENT_RETURN, 1.2F, 1.6F);
    }

    private static void hurtCounter(ServerPlayer player, LivingEntity attacker, float damage) {
        // The counter hits with the Armor Art magic's own damage source.
        SkillAPI.getSkillsFrom(player).getSkill(RequipMagics.ARMOR_ART.get()).ifPresent(instance -> {
            ManasSkill skill = instance.getSkill();
            if (skill instanceof ArmorArtMagic magic) {
                ExplosionBlasts.hurt(attacker, magic.magicSource(instance, player, 0), damage);
            }
        });
    }

    // Starlight: a beam that ignores dodges and barriers, strips multi-layer barriers and destroys
    //    other owners' projectiles in its path.

    private static void starlight(ServerLevel level, ServerPlayer player, DamageSource source, float magnitude, NightmareRequipMagicConfig.Form cfg) {
        // Let the beam bypass dodging and barriers.
        if (source instanceof TensuraDamageSource tensura) {
            // The passed source itself is changed, so every hit below carries the bypasses. The
            // barrier bypass level is raised to at least 10 and never lowered.
            tensura.tensura$setDodgeBypass();
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(), 10.0F));
        }
        Vec3 from = player.getEyePosition();
        // Unlike the other line arts, the beam is not cut short by blocks. It always runs the full
        // range, through walls.
        Vec3 end = from.add(player.getLookAngle().scale(Math.max(1.0, cfg.artRange)));
        double width = Math.max(0.5, cfg.artRadius);
        for (LivingEntity target : alongLine(level, player, from, end, width)) {
            // Strip the target's multi-layer barrier before the hit.
            AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            if (barrier != null) {
                // The barrier's modifiers are removed before the hit is tried, so they are gone
                // even if the hit does not land.
                barrier.removeModifiers();
            }
            ExplosionBlasts.hurt(target, source, magnitude);
        }
        // Destroy projectiles of other owners along the beam.
        for (Projectile projectile : level.getEntitiesOfClass(
                Projectile.class,
                new AABB(from, end).inflate(width + 1.0),
                projectile -> projectile.getOwner() != player)) {
            // Any projectile within the beam's width is removed, including ones with
            // no owner. Only the caster's own projectiles survive.
            if (DarknessMagic.segmentDistance(from, end, projectile.getBoundingBox().getCenter())
                    > width + projectile.getBbWidth() * 0.5) {
                continue;
            }
            projectile.discard();
        }
        art(level, player, STARLIGHT, from, end, 24, (float) width);
        sound(level, from, SoundEvents.BEACON_POWER_SELECT, 1.6F, 1.5F);
        sound(level, from, SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.5F);
        sound(level, end, SoundEvents.GENERIC_EXPLODE.value(), 1.5F, 1.3F);
    }

    /** The Resolve's surge: hits every enemy within {@code radius} around the caster. */
    public static void resolve(ServerLevel level, ServerPlayer player, DamageSource source, float damage, double radius) {
        Vec3 centre = player.getBoundingBox().getCenter();
        // Only the barrier bypass is raised here; dodging is not bypassed, unlike `starlight`.
        if (source instanceof TensuraDamageSource tensura) {
            // Let the surge bypass barriers.
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(), 10.0F));
        }
        // `radius` is used as given, with no lower floor, unlike the config-driven arts.
        for (LivingEntity target : MiscSpellTargets.enemiesNear(level, player, centre, radius, false)) {
            ExplosionBlasts.hurt(target, source, damage);
        }
        // The effect lasts 30 ticks and is sized by the surge radius.
        art(level, player, RESOLVE, centre, centre, 30, (float) radius);
        sound(level, centre, SoundEvents.TOTEM_USE, 1.2F, 0.8F);
        sound(level, centre, SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.6F);
    }
}
