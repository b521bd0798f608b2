/*
 * A wind spirit spell with three stages: a held cast, a travelling edge and a dome. While held, it
 * draws a magic circle and casting effects; when the cast time is reached, launch picks a target
 * or aim point. launch stores an Edge in the static EDGES list and sends the travelling-edge
 * packet. tickAll must be called each server tick from outside. It turns each edge into a dome
 * once game time reaches its landing time. After that, it calls shred every tick until the dome
 * ends, pulling in and periodically cutting nearby living entities.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWindMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WindSpiritFxPacket;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class WindReapingEdgeMagic extends SpiritualMagic {

    /**
     * Blocks per tick, used to turn the launch distance into travel ticks.
     */
    private static final double SPEED = 1.4D;
    /**
     * Edges stay here across ticks, from launch until tickAll removes them after their dome ends
     * or once their server has stopped.
     */
    private static final List<Edge> EDGES = new ArrayList<>();

    /**
     * State of one launched edge. The launch fields never change, while center and ends are set on
     * landing. An ends value of -1 means the edge is still in flight.
     */
    private static final class Edge {
        final ServerLevel level;
        final LivingEntity owner;
        @Nullable final LivingEntity target;
        final Vec3 aim;
        final DamageSource source;
        final float damage;
        final float radius;
        final int domeTicks;
        final int cutInterval;
        final double pull;
        /**
         * Game time at which the edge turns into a dome.
         */
        final long lands;
        final long seed;
        Vec3 center;
        long ends = -1L;

        Edge(ServerLevel level, LivingEntity owner, @Nullable LivingEntity target, Vec3 aim,
             DamageSource source, float damage, float radius, int domeTicks, int cutInterval,
             double pull, long lands, long seed) {
            this.level = level;
            this.owner = owner;
            this.target = target;
            this.aim = aim;
            this.source = source;
            this.damage = damage;
            this.radius = radius;
            this.domeTicks = domeTicks;
            this.cutInterval = cutInterval;
            this.pull = pull;
            this.lands = lands;
            this.seed = seed;
            // center starts at the aim point and may be replaced on landing by the target's
            // position at that moment.
            this.center = aim;
        }
    }

    public WindReapingEdgeMagic() {
        super(Element.WIND, SpiritLevel.LORD);
    }

    /**
     * The config is read on each call rather than cached in a field.
     */
    private static NightmareWindMagicConfig.WindReapingEdge cfg() {
        return ConfigRegistry.getConfig(NightmareWindMagicConfig.class).WindReapingEdge;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    public int getDefaultCastTime() {
        // castTime is configured in seconds and converted to ticks; for example, 3 seconds becomes
        // 60 ticks.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int stage) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int stage) {
        // Returning false ends the hold. The cooldown is checked every tick, but casting blocks
        // only on the first tick.
        if (instance.onCoolDown(stage) && !instance.canIgnoreCoolDown(entity, stage)) {
            return false;
        }
        if (ticksHeld == 0 && this.isCastingBlocked(instance, entity)) {
            return false;
        }
        // On the client the hold simply continues. The circle, effects, packets and launch all run
        // on the server.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        int castTime = this.getCastingTime(instance, entity);
        // The offset moves the circle from eye height to three quarters of body height. For a body
        // 1.8 high with eyes at 1.62, that is 1.35 - 1.62 = -0.27.
        Vec3 circleOffset = new Vec3(0.0D, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0D);
        MagicCircle.castMagicCircle(2.0F, 25, MagicCircleVariant.WIND, entity, instance.getOrCreateTag(), 0.5F, circleOffset, instance, stage, Pair.of(0.0D, this.getMagiculeCost(entity, instance, stage)));
        if (ticksHeld < castTime) {
            this.applyCastingVisual(instance, entity, ticksHeld, stage);
            // Every fourth tick sends the progress fraction ticksHeld / castTime. Math.max keeps a
            // cast time of 0 from dividing by zero.
            if (ticksHeld % 4 == 0) {
                // Packet type 0: casting effect
                WindSpiritFxPacket.send(level, entity.position(), new WindSpiritFxPacket(0, entity.getId(), -1,
                        Vec3.ZERO, Vec3.ZERO, castTime, (float)ticksHeld / Math.max(1, castTime), entity.getId()));
            }
            if (ticksHeld % 10 == 0) {
                // The pitch climbs from 0.6 toward 1.6 as the cast nears completion.
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_WHIRL,
                        SoundSource.PLAYERS, 1.0F, 0.6F + (float)ticksHeld / Math.max(1, castTime));
            }
            return true;
        }
        // This is reached once ticksHeld is at least castTime. The method then returns false,
        // ending the hold whether or not energy allowed a launch.
        if (!EnergyHelper.isOutOfEnergy(entity, instance, stage)) {
            launch(level, entity, instance, stage);
        }
        return false;
    }

    private void launch(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, int stage) {
        NightmareWindMagicConfig.WindReapingEdge cfg = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, cfg.spellRadius, 1.5D, true, true, true);
        // A mob with no looked-at target falls back to its own attack target, but only within
        // spellRadius.
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.getTarget().distanceTo(entity) <= cfg.spellRadius) {
            target = mob.getTarget();
        }
        Vec3 eye = entity.getEyePosition();
        Vec3 aim;
        if (target != null) {
            aim = target.getBoundingBox().getCenter();
        } else {
            Vec3 reach = eye.add(entity.getLookAngle().scale(cfg.spellRadius));
            BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            aim = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }
        Vec3 start = eye.add(entity.getLookAngle().scale(0.8D)).add(0.0D, 0.5D, 0.0D);
        // Travel ticks are distance / 1.4 rounded up and clamped to 4..50. For example, 14 blocks
        // gives 10 ticks, while 2 blocks gives 2, raised to 4.
        int travel = Mth.clamp(Mth.ceil(start.distanceTo(aim) / SPEED), 4, 50);
        float radius = instance.isMastered(entity) ? cfg.masteredDomeRadius : cfg.domeRadius;
        long seed = entity.getRandom().nextLong();
        DamageSource source = this.createSource(instance, entity, TensuraDamageTypes.WIND_ELEMENTAL, stage);
        // domeTicks and cutInterval are at least 1, so shred's modulo never divides by zero and
        // every dome lasts at least one tick.
        EDGES.add(new Edge(level, entity, target, aim, source, cfg.cutDamage, radius, Math.max(1, cfg.domeSeconds * 20), Math.max(1, cfg.cutInterval),
                cfg.pull, level.getGameTime() + travel, seed));
        // Packet type 1: travelling edge
        WindSpiritFxPacket.send(level, start, new WindSpiritFxPacket(1, entity.getId(),
                target == null ? -1 : target.getId(), start, aim, travel, radius, seed));
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_WIND.get(),
                TensuraSkill.ABILITY_SOUND, 1.5F, 0.8F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 2.0F, 0.5F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg.cooldown, stage);
    }

    /**
     * Advances the edges that belong to this server. Each edge is removed once its dome ends or
     * its own server has stopped.
     */
    public static void tickAll(MinecraftServer server) {
        if (EDGES.isEmpty()) {
            return;
        }
        Iterator<Edge> it = EDGES.iterator();
        while (it.hasNext()) {
            Edge edge = it.next();
            // An edge of another running server is skipped; one left from a stopped server is
            // dropped.
            if (edge.level.getServer() != server) {
                if (!edge.level.getServer().isRunning()) it.remove();
                continue;
            }
            long now = edge.level.getGameTime();
            // An edge in flight waits until game time reaches lands. On that tick it fixes its
            // center, sets ends and announces the dome with a packet and two sounds.
            if (edge.ends < 0L) {
                if (now < edge.lands) {
                    continue;
                }
                LivingEntity target = edge.target;
                // The dome follows the target only if it is still alive and in the same level;
                // otherwise it falls back to the original aim point.
                edge.center = target != null && target.isAlive() && target.level() == edge.level
                        ? target.getBoundingBox().getCenter() : edge.aim;
                edge.ends = now + edge.domeTicks;
                // Packet type 2: dome effect
                WindSpiritFxPacket.send(edge.level, edge.center, new WindSpiritFxPacket(2, edge.owner.getId(),
                        -1, edge.center, edge.center, edge.domeTicks, edge.radius, edge.seed));
                edge.level.playSound(null, edge.center.x, edge.center.y, edge.center.z, SoundEvents.WIND_CHARGE_BURST.value(),
                        SoundSource.PLAYERS, 4.0F, 0.5F);
                edge.level.playSound(null, edge.center.x, edge.center.y, edge.center.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 2.0F, 1.4F);
            }
            // Removal comes on the first tick after ends, so shred runs for ages 0 through
            // domeTicks inclusive. For example, landing at 100 with 60 dome ticks shreds at times
            // 100 to 160 and removes the edge at 161.
            if (now > edge.ends) {
                it.remove();
                continue;
            }
            // Age counts ticks since landing: domeTicks - (ends - now) equals now - landing time.
            shred(edge, edge.domeTicks - (edge.ends - now));
        }
    }

    /**
     * Runs once per dome tick. Each valid entity within reach is pulled and has its fall distance
     * cleared; it is damaged only on ticks whose age is a multiple of cutInterval, starting with
     * the landing tick at age 0.
     */
    private static void shred(Edge edge, long age) {
        Vec3 c = edge.center;
        boolean cut = age % edge.cutInterval == 0L;
        // The box of radius + 1 is a coarse pre-filter. The exact test below measures from the
        // dome center to the target's box center, allowing half the target's width.
        for (LivingEntity target : edge.level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(edge.radius + 1.0D),
                t -> valid(edge.owner, t))) {
            Vec3 toCenter = c.subtract(target.getBoundingBox().getCenter());
            double distance = toCenter.length();
            if (distance > edge.radius + target.getBbWidth() * 0.5D) {
                continue;
            }
            // Targets within half a block of the center are not pulled, which avoids normalising a
            // near-zero vector. Velocity is damped to 60% and then gets a pull that scales with
            // distance. For example, with pull 0.5, a target at half the radius is pulled 0.25
            // toward the center.
            if (distance > 0.5D) {
                target.setDeltaMovement(target.getDeltaMovement().scale(0.6D).add(
                        toCenter.normalize().scale(edge.pull * Math.min(1.0D, distance / edge.radius))));
                // hurtMarked makes the changed velocity reach the client.
                target.hurtMarked = true;
            }
            target.fallDistance = 0.0F;
            if (cut) {
                // Clearing invulnerableTime lets each cut land even if the target was hurt a few
                // ticks earlier, including by the previous cut.
                target.invulnerableTime = 0;
                target.hurt(edge.source, edge.damage);
            }
        }
        // The sweep sound plays on every cut tick, even when no entity was in range.
        if (cut) {
            edge.level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                    1.5F, 0.8F + edge.level.getRandom().nextFloat() * 0.5F);
        }
    }

    private static boolean valid(LivingEntity owner, LivingEntity target) {
        // Excludes the owner and any entity that is dead, spectating or allied to the owner.
        return target != owner && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(owner);
    }
}
