package com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt;

import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionActions;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionData;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionEffects;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionTargets;
import com.github.ixrotro.trnightmare.config.ability.skill.HerrittLordConfig;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittIllusionEntity;
import com.github.ixrotro.trnightmare.network.play2client.HerrittLordFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Herritt's Grand Illusion (active) and its periodic lure. The cast spawns phantom copies
 * ({@link HerrittIllusionEntity}) of the caster and of nearby friendly entities, then draws
 * mobs hunting the caster or its friends onto the nearest phantom. Every {@link #tick} sweep
 * retargets such mobs with {@code retargetChance}.
 */
public final class HerrittIllusions {

    private HerrittIllusions() {
    }

    /** The caster's living phantoms within {@code range} — shared lookup for AI and cleanup. */
    public static List<HerrittIllusionEntity> owned(Player caster, double range) {
        // The box is a cube, so phantoms in its corners slightly beyond range are included too.
        return caster.level().getEntitiesOfClass(HerrittIllusionEntity.class,
                caster.getBoundingBox().inflate(Math.max(1.0, range)),
                phantom -> phantom.isAlive() && phantom.ownedBy(caster));
    }

    /** Dissolve every phantom the caster conjured nearby. */
    public static void vanishAll(Player caster) {
        // The range is at least 16 blocks, otherwise four times the illusion radius: a radius of 6
        // gives 24.
        double range = Math.max(16.0, HerrittLordConfig.get().grandIllusion.radius * 4.0);
        for (HerrittIllusionEntity phantom : owned(caster, range)) {
            phantom.vanish(false);
        }
    }

    public static void cast(ManasSkillInstance instance, Player caster, int mode) {
        HerrittLordConfig.GrandIllusionSettings cfg = HerrittLordConfig.get().grandIllusion;

        // Failing the ready check costs no energy.
        if (!InvasionActions.ready(instance, caster, mode) || !(caster.level() instanceof ServerLevel level)) {
            return;
        }
        // Energy is spent before knowing whether any phantom spawns.
        if (EnergyHelper.isOutOfEnergy(caster, 0.0, Math.max(0.0, cfg.cost))) return;

        double radius = Math.max(2.0, cfg.radius);
        // Nearest allies come first, capped at maxAllies; a cap of 0 or less means only the caster
        // is copied.
        List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius),
                        other -> other != caster && other.isAlive() && other.distanceToSqr(caster) <= radius * radius
                                && !(other instanceof ArmorStand) && !(other instanceof HerrittIllusionEntity)
                                && !other.isSpectator() && InvasionTargets.friendly(caster, other)).stream()
                .sorted(Comparator.comparingDouble(other -> other.distanceToSqr(caster)))
                .limit(Math.max(0, cfg.maxAllies))
                .toList();

        // dissolve the previous phantoms silently before spawning the new ones
        for (HerrittIllusionEntity phantom : owned(caster, radius * 4.0)) {
            phantom.vanish(false);
        }

        // One shared budget of at least 1: the caster's copies are taken first and allies get
        // whatever is left.
        int budget = Math.max(1, cfg.maxIllusions);
        // Seconds to ticks; each phantom then gets up to 39 extra ticks.
        int lifetime = Math.max(1, cfg.seconds) * 20;
        List<HerrittIllusionEntity> made = new ArrayList<>();
        // The caster always gets at least one copy.
        budget -= spawn(level, caster, caster, Math.max(1, cfg.holderCopies), budget, lifetime, made);
        for (LivingEntity ally : allies) {
            if (budget <= 0) break;
            budget -= spawn(level, caster, ally, Math.max(0, cfg.allyCopies), budget, lifetime, made);
        }

        // on cast, every qualifying mob is lured, including idle hostiles
        lure(caster, made, radius, 1.0, true);

        instance.setCoolDown(InvasionData.cooldown(instance, Math.max(0, cfg.cooldownSeconds)), mode);
        instance.addMasteryPoint(caster);
        HerrittLordFxPacket.send(caster, 2, 40, (float) radius, 1.0f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.2f, 0.9f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 1.3f);

        // Reports phantoms actually spawned, which may be fewer than the budget.
        InvasionActions.tell(caster, "trnightmare.herritt_lord.grand_illusion",
                ChatFormatting.LIGHT_PURPLE, made.size());
    }

    private static int spawn(ServerLevel level, Player caster, LivingEntity source, int copies, int budget,
                             int lifetime, List<HerrittIllusionEntity> out) {
        int n = 0;
        RandomSource random = level.getRandom();
        // Stops at the requested copies or at the remaining budget, whichever comes first.
        for (int i = 0; i < copies && n < budget; i++) {
            // Copies are spread evenly round the source, each jittered by up to 0.6 of a slot;
            // with 4 copies, copy 1 lands between 90° and 144°.
            double angle = (i + random.nextDouble() * 0.6) / Math.max(1, copies) * Math.PI * 2.0;
            // 1.8 to 4.4 blocks out plus the source's width; for a width of 0.6 that is 2.4 to
            // 5.0.
            double dist = 1.8 + random.nextDouble() * 2.6 + source.getBbWidth();
            Vec3 pos = spot(level, source, source.getX() + Math.cos(angle) * dist,
                    source.getZ() + Math.sin(angle) * dist);
            // lifetimes jittered so the phantoms do not all dissolve at once
            HerrittIllusionEntity phantom = HerrittIllusionEntity.copy(level, caster, source, pos,
                    lifetime + random.nextInt(40));
            // A failed copy is not counted, so it does not use up budget.
            if (phantom != null) {
                out.add(phantom);
                n++;
            }
        }
        return n;
    }

    /** A free foothold near {@code (x, anchor.y, z)}: the first of a few heights that fits, else the anchor's position. */
    private static Vec3 spot(ServerLevel level, LivingEntity anchor, double x, double z) {
        // The test box is at least 0.3 wide and 0.5 tall, even for tiny sources.
        EntityDimensions size = EntityDimensions.scalable(Math.max(0.3f, anchor.getBbWidth()),
                Math.max(0.5f, anchor.getBbHeight()));
        BlockPos column = BlockPos.containing(x, anchor.getY(), z);
        // Heights are tried nearest first: level, one up, one down, two up, two down, then three
        // down.
        for (int dy : new int[]{0, 1, -1, 2, -2, -3}) {
            BlockPos foot = column.above(dy);
            BlockPos ground = foot.below();
            Vec3 feet = new Vec3(x, foot.getY(), z);
            // Needs a block with a collision shape underfoot and room for the whole box.
            if (!level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()
                    && level.noCollision(size.makeBoundingBox(feet))) {
                return feet;
            }
        }
        // With no free foothold the phantom spawns on the source itself.
        return anchor.position();
    }

    /** The nearest living phantom in the mob's level. */
    @Nullable
    private static HerrittIllusionEntity nearest(Mob mob, List<HerrittIllusionEntity> pool) {
        HerrittIllusionEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (HerrittIllusionEntity phantom : pool) {
            // Dead phantoms and phantoms in other levels are skipped; the result is null if none
            // remain.
            if (!phantom.isAlive() || phantom.level() != mob.level()) continue;
            double d = phantom.distanceToSqr(mob);
            if (d < bestDistance) {
                bestDistance = d;
                best = phantom;
            }
        }
        return best;
    }

    /**
     * Retargets, with the given chance each, the non-friendly, non-puppet mobs around the caster
     * that {@link #chasing} accepts onto their nearest phantom.
     */
    private static void lure(Player caster, List<HerrittIllusionEntity> pool, double radius, double chance,
                             boolean includeFreshFoes) {
        // With no phantoms there is nothing to lure onto.
        if (pool.isEmpty()) return;
        // Mobs are searched 1.5 times the radius out: a radius of 6 reaches 9 blocks.
        double reach = radius * 1.5;
        List<Mob> creatures = caster.level().getEntitiesOfClass(Mob.class,
                caster.getBoundingBox().inflate(reach),
                mob -> mob.isAlive() && !(mob instanceof HerrittIllusionEntity)
                        && mob.distanceToSqr(caster) <= reach * reach
                        && !InvasionTargets.friendly(caster, mob)
                        && !InvasionEffects.puppetOf(mob, caster.getUUID()) // our puppets keep their orders
                        && chasing(caster, mob, includeFreshFoes));
        RandomSource random = caster.getRandom();
        for (Mob mob : creatures) {
            // nextDouble() is below 1, so a chance of 1.0 lures every mob and 0.0 lures none.
            if (random.nextDouble() >= chance) continue;
            HerrittIllusionEntity flesh = nearest(mob, pool);
            if (flesh == null) continue;
            mob.setTarget(flesh);
            // brain-driven mobs keep their own attack memory; point it at the phantom too
            if (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
                mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, flesh);
            }
        }
    }

    /**
     * Whether the mob hunts the caster or one of its friends (never a phantom already); with
     * {@code includeFreshFoes}, untargeted hostile mobs count as well.
     */
    private static boolean chasing(Player caster, Mob mob, boolean includeFreshFoes) {
        LivingEntity target = mob.getTarget();
        // Mobs already on a phantom are left alone, so sweeps do not bounce them between phantoms.
        if (target instanceof HerrittIllusionEntity) return false;
        if (target != null) {
            return target == caster || InvasionTargets.friendly(caster, target);
        }
        // An untargeted mob counts only on cast and only when it is an Enemy.
        return includeFreshFoes && mob instanceof Enemy;
    }

    /** Periodic sweep (every 20 ticks, offset by 7): lures mobs onto owned phantoms with {@code retargetChance}. */
    public static void tick(Player caster) {
        // 20k+7 never ends in 0, so this sweep never shares a tick with the doll steering.
        if (caster.tickCount % 20 != 7) return;
        HerrittLordConfig.GrandIllusionSettings cfg = HerrittLordConfig.get().grandIllusion;
        double radius = Math.max(2.0, cfg.radius);
        // Phantoms are gathered within twice the radius, while lure() reaches mobs within 1.5
        // times it.
        List<HerrittIllusionEntity> pool = owned(caster, radius * 2.0);
        if (pool.isEmpty()) return;
        // retargetChance is clamped to 0–1.
        lure(caster, pool, radius, Math.max(0.0, Math.min(1.0, cfg.retargetChance)), false);
    }
}
