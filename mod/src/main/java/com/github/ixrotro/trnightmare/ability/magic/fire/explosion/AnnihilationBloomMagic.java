/*
 * A held fire spell that forms a cloud at the aimed point and detonates it. onHeld draws the
 * casting circle until the cast time passes, then form stores one Cloud per caster UUID in the
 * static CLOUDS map. Releasing the key (onRelease), or the cloud reaching its linger age in
 * tickAll, removes the entry and calls detonate. detonate hurts living entities inside the cloud's
 * cylinder, pushes enemies within reach and hits terrain. When the spell is mastered it also
 * queues a Burn in BURNS, which tickAll applies every 10 ticks until it expires. Entries are
 * tagged with their level so tickAll only advances those of the server it is given.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.explosion;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareExplosionMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ExplosionMagicFxPacket;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

public class AnnihilationBloomMagic extends AbstractExplosionMagic {
    /**
     * Keyed by caster UUID, so each caster has at most one pending cloud. onHeld stops before form
     * while one exists on the same server.
     */
    private static final Map<UUID, Cloud> CLOUDS = new HashMap<>();
    /**
     * Ground burns left by mastered detonations; tickAll drops each one when its end time passes
     * or its caster dies.
     */
    private static final List<Burn> BURNS = new ArrayList<>();

    public AnnihilationBloomMagic() {
        super("annihilation_bloom");
    }

    private static NightmareExplosionMagicConfig.AnnihilationBloom cfg() {
        return config().AnnihilationBloom;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The order of checks matters. The client side returns at once. An existing cloud on this
        // server short-circuits, so that holding longer adds nothing. Cooldown is only checked
        // after that.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        } else if (CLOUDS.containsKey(entity.getUUID())
                && CLOUDS.get(entity.getUUID()).level.getServer() == level.getServer()) {
            return true;
        } else if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        } else {
            // The blocked-casting check runs only on the first held tick, not on every tick of the
            // charge.
            if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) {
                return false;
            }

            int castTime = this.getCastingTime(instance, entity);
            // Each tick while charging shows the circle. Every 20 ticks a fire sound plays whose
            // pitch rises with charge: with castTime 40 and heldTicks 20 the pitch is 0.6 + 20/80
            // = 0.85, and it stays below 1.1. The max(1, …) guards a cast time of 0.
            if (heldTicks < castTime) {
                // Moves the circle from eye level down to three quarters of the body height.
                Vec3 circleOffset = new Vec3(0.0, entity.getBbHeight() * 0.75F - entity.getEyeHeight(), 0.0);
                MagicCircle.castMagicCircle(3.0F, 25, MagicCircleVariant.EXPLOSION, entity,
                        instance.getOrCreateTag(), 0.5F, circleOffset, instance, mode,
                        Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
                this.applyCastingVisual(instance, entity, heldTicks, mode);
                if (heldTicks % 20 == 0) {
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FIRE_AMBIENT,
                            SoundSource.PLAYERS, 1.0F, 0.6F + (float) heldTicks / Math.max(1, castTime * 2));
                }

                return true;
            } else if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return false;
            } else {
                this.form(level, entity, instance, mode);
                return true;
            }
        }
    }

    private void form(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareExplosionMagicConfig.AnnihilationBloom cfg = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, cfg.aimRange, 1.5, true, true, true);
        // If the look-based pick finds nothing, a mob caster falls back to its current target, but
        // only within aimRange.
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.distanceTo(mob.getTarget()) <= cfg.aimRange) {
            target = mob.getTarget();
        }

        Vec3 center;
        // The center is placed at a target's mid-height. Without a target, a ray is cast along the
        // look vector: a block hit puts the center one block above the hit point, and a miss uses
        // the point a full aimRange away.
        if (target != null) {
            center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        } else {
            Vec3 eye = entity.getEyePosition();
            Vec3 reach = eye.add(entity.getLookAngle().scale(cfg.aimRange));
            BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity));
            center = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation().add(0.0, 1.0, 0.0);
        }

        boolean mastered = instance.isMastered(entity);
        // A cloud only locks onto a target when the caster has mastered the spell and the target
        // passes the enemy check; tickAll then moves the center with that target.
        LivingEntity locked = mastered && target != null && ExplosionBlasts.enemy(entity, target) ? target : null;
        // The seed is kept in the cloud and sent in every effect packet this cloud produces (the
        // burn packet sends seed * 7).
        long seed = entity.getRandom().nextLong();
        Cloud cloud = new Cloud(level, entity, instance, mode, mastered, locked, center, level.getGameTime(), seed);
        CLOUDS.put(entity.getUUID(), cloud);
        // effect kind 5: cloud forming
        ExplosionBlasts.fx(level, center, new ExplosionMagicFxPacket(
                5, entity.getId(), locked == null ? -1 : locked.getId(), center,
                new Vec3(Math.max(1, cfg.maxLingerTicks), cfg.height, 0.0),
                locked == null ? 0 : Math.max(0, cfg.followTicks), (float) cfg.radius, seed));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_INHALE,
                SoundSource.PLAYERS, 1.5F, 0.6F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.5F, 1.6F);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel)) {
            return;
        }

        // Removing the entry before detonating means each cloud detonates once, since tickAll also
        // removes a cloud before its timeout detonation.
        Cloud cloud = CLOUDS.remove(entity.getUUID());
        if (cloud != null && cloud.level.getServer() == entity.getServer()) {
            detonate(cloud);
        }
    }

    /**
     * A vertical cylinder test padded by the target's size. With radius 4 and a 0.6-wide target
     * the horizontal reach is 4.3. Height acts as a half-extent above and below the center,
     * widened by half the target's height.
     */
    private static boolean inCloud(LivingEntity target, Vec3 center, double radius, double height) {
        Vec3 c = target.getBoundingBox().getCenter();
        double dx = c.x - center.x;
        double dz = c.z - center.z;
        double reach = radius + target.getBbWidth() * 0.5;
        return dx * dx + dz * dz <= reach * reach && Math.abs(c.y - center.y) <= height + target.getBbHeight() * 0.5;
    }

    private static void detonate(Cloud cloud) {
        NightmareExplosionMagicConfig.AnnihilationBloom cfg = cfg();
        ServerLevel level = cloud.level;
        LivingEntity caster = cloud.caster;
        Vec3 center = cloud.center;
        // If the instance's skill is not an explosion magic, the cloud vanishes with no damage,
        // effects, mastery or cooldown.
        AbstractExplosionMagic magic = cloud.instance.getSkill() instanceof AbstractExplosionMagic m ? m : null;
        if (magic == null) {
            return;
        }

        DamageSource source = magic.blastSource(cloud.instance, caster, cloud.mode, true);
        // Reach is at least the radius even when shockwaveReach is below 1. With radius 4 and
        // shockwaveReach 1.5, reach is 6 and the search box extends 8 blocks horizontally and
        // max(height, 3) + 2 vertically.
        double reach = Math.max(cfg.radius, cfg.radius * cfg.shockwaveReach);
        AABB box = new AABB(center, center).inflate(reach + 2.0, Math.max(cfg.height, reach * 0.5) + 2.0, reach + 2.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && !e.isSpectator())) {
            boolean inside = inCloud(target, center, cfg.radius, cfg.height);
            boolean self = target == caster;
            boolean ally = !self && ExplosionBlasts.ally(caster, target);
            // Only entities inside the cylinder take damage: the caster takes selfMultiplier,
            // allies take allyMultiplier, and everyone else takes full damage.
            if (inside) {
                double share = self ? cfg.selfMultiplier : (ally ? cfg.allyMultiplier : 1.0);
                ExplosionBlasts.hurt(target, source, (float) (cfg.damage * share));
            }

            // The shockwave skips the caster and allies but can reach enemies outside the
            // cylinder. With reach 6, a distance of 3 gives a falloff of 1 − 3/6.5 ≈ 0.54, and a
            // distance of 6 gives 0.08, which is clamped up to 0.25.
            if (!self && !ally) {
                double distance = target.getBoundingBox().getCenter().distanceTo(center);
                if (distance <= reach) {
                    double falloff = Mth.clamp(1.0 - distance / (reach + 0.5), 0.25, 1.0);
                    ExplosionBlasts.push(target, center, cfg.shockwaveKnockback * falloff);
                }
            }
        }

        ExplosionBlasts.terrain(level, caster, center, cfg.terrainRadius, cfg.damage);
        // effect kind 6: detonation
        ExplosionBlasts.fx(level, center, new ExplosionMagicFxPacket(
                6, caster.getId(), -1, center, center, 0, (float) cfg.radius, cloud.seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 6.0F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.DRAGON_FIREBALL_EXPLODE,
                SoundSource.PLAYERS, 4.0F, 0.6F);
        level.playSound(null, center.x, center.y, center.z, TensuraSoundEvents.CAST_FIRE.get(),
                TensuraSkill.ABILITY_SOUND, 3.0F, 0.5F);
        // The burn is placed where a ray cast straight down from the center, up to height + 6
        // blocks, first meets a block; if nothing is hit, the center itself is used. The burn uses
        // the non-piercing source and ends burnTicks after the detonation.
        if (cloud.mastered && cfg.burnTicks > 0) {
            BlockHitResult down = level.clip(new ClipContext(center, center.add(0.0, -(cfg.height + 6.0), 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            Vec3 ground = down.getType() == HitResult.Type.MISS ? center : down.getLocation();
            BURNS.add(new Burn(level, caster, magic.blastSource(cloud.instance, caster, cloud.mode, false),
                    ground, cfg.radius, level.getGameTime() + cfg.burnTicks));
            // effect kind 7: lingering burn on the ground
            ExplosionBlasts.fx(level, ground, new ExplosionMagicFxPacket(
                    7, caster.getId(), -1, ground, ground, cfg.burnTicks,
                    (float) cfg.radius, cloud.seed * 7L));
        }

        // Mastery and cooldown are applied after every completed detonation, whether it came from
        // release or timeout.
        cloud.instance.addMasteryPoint(caster);
        cloud.instance.setCoolDown(cfg.cooldown, cloud.mode);
    }

    public static void tickAll(MinecraftServer server) {
        NightmareExplosionMagicConfig.AnnihilationBloom cfg = cfg();
        if (!CLOUDS.isEmpty()) {
            // Ripe clouds are detonated after the map walk ends, so detonate never runs while the
            // iterator is open.
            List<Cloud> ripe = new ArrayList<>();
            Iterator<Map.Entry<UUID, Cloud>> it = CLOUDS.entrySet().iterator();
            while (it.hasNext()) {
                Cloud cloud = it.next().getValue();
                if (cloud.level.getServer() != server) {
                    if (!cloud.level.getServer().isRunning()) {
                        it.remove();
                    }
                    continue;
                }

                long age = cloud.level.getGameTime() - cloud.formed;
                // A dead caster, or one in another dimension, makes the cloud vanish with effect
                // kind 9. It does not detonate, and no cooldown is set.
                if (!cloud.caster.isAlive() || cloud.caster.level() != cloud.level) {
                    it.remove();
                    // effect kind 9: cloud vanishes without detonating
                    ExplosionBlasts.fx(cloud.level, cloud.center, new ExplosionMagicFxPacket(
                            9, cloud.caster.getId(), -1, cloud.center,
                            cloud.center, 0, 0.0F, cloud.seed));
                    continue;
                }

                // The center follows the locked target only during the first followTicks of age,
                // and only while that target is alive in the same level.
                if (cloud.locked != null && age <= cfg.followTicks && cloud.locked.isAlive()
                        && cloud.locked.level() == cloud.level) {
                    cloud.center = cloud.locked.position().add(0.0, cloud.locked.getBbHeight() * 0.5, 0.0);
                }

                // Using max(1, …) means a linger setting of 0 or less still waits one tick before
                // timing out.
                if (age >= Math.max(1, cfg.maxLingerTicks)) {
                    it.remove();
                    ripe.add(cloud);
                    continue;
                }

                if (age % 20L == 0L) {
                    cloud.level.playSound(null, cloud.center.x, cloud.center.y, cloud.center.z,
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.8F);
                }
            }

            for (Cloud cloud : ripe) {
                detonate(cloud);
            }
        }

        if (!BURNS.isEmpty()) {
            Iterator<Burn> it = BURNS.iterator();
            while (it.hasNext()) {
                Burn burn = it.next();
                if (burn.level().getServer() != server) {
                    if (!burn.level().getServer().isRunning()) {
                        it.remove();
                    }
                    continue;
                }

                long now = burn.level().getGameTime();
                // A burn also ends early if its caster dies.
                if (now >= burn.until() || !burn.caster().isAlive()) {
                    it.remove();
                    continue;
                }

                // Damage is applied every 10 ticks at half the per-second value, so an enemy
                // standing in the burn takes burnDamagePerSecond each second and is set on fire
                // for 3 seconds.
                if (now % 10L != 0L) {
                    continue;
                }

                AABB box = new AABB(burn.center(), burn.center()).inflate(burn.radius() + 1.0, 3.0, burn.radius() + 1.0);
                for (LivingEntity target : burn.level().getEntitiesOfClass(LivingEntity.class, box,
                        e -> ExplosionBlasts.enemy(burn.caster(), e))) {
                    // The burn cylinder uses a fixed half-height of 2.5, which fits inside the
                    // box's vertical extent of 3.
                    if (!inCloud(target, burn.center(), burn.radius(), 2.5)) {
                        continue;
                    }

                    target.igniteForSeconds(3.0F);
                    ExplosionBlasts.hurt(target, burn.source(), cfg.burnDamagePerSecond * 0.5F);
                }
            }
        }
    }

    /**
     * Per-caster pending cloud. Only center changes after creation, and only while the cloud is
     * following a locked target.
     */
    private static final class Cloud {
        final ServerLevel level;
        final LivingEntity caster;
        final ManasSkillInstance instance;
        final int mode;
        final boolean mastered;
        @Nullable
        final LivingEntity locked;
        final long formed;
        final long seed;
        Vec3 center;

        Cloud(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, int mode, boolean mastered,
                @Nullable LivingEntity locked, Vec3 center, long formed, long seed) {
            this.level = level;
            this.caster = caster;
            this.instance = instance;
            this.mode = mode;
            this.mastered = mastered;
            this.locked = locked;
            this.center = center;
            this.formed = formed;
            this.seed = seed;
        }
    }

    /**
     * An active ground burn: the level, the caster whose death ends it, the plain blast source,
     * the ground point, the radius, and the game time when it ends.
     */
    private record Burn(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, double radius, long until) {
    }
}
