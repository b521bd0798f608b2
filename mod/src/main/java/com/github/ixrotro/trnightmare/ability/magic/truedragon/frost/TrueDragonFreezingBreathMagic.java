package com.github.ixrotro.trnightmare.ability.magic.truedragon.frost;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * True Dragon: Freezing Breath.
 *
 * <p>Instant cast. The breath hits every valid target inside a cone in front of
 * the caster with ice-breath damage and applies frost to those it hurts. Where
 * world grief is allowed, the cone flash-freezes fluids, shatters or snows over
 * plants and piles snow on solid ground, and an ice spire rises where the aim
 * line meets a surface.
 */
public class TrueDragonFreezingBreathMagic extends FrostMagic {
    /**
     * Length of the freezing-breath effect in ticks; 24 ticks is 1.2 seconds at 20 ticks per
     * second.
     */
    public static final int BREATH_TICKS = 24;

    public static NightmareTrueDragonMagicConfig.TrueDragonFreezingBreath cfg() {
        return NightmareTrueDragonMagicConfig.get().Frost.TrueDragonFreezingBreath;
    }

    /**
     * A cast time of zero means the breath goes off on the press itself, with no charge phase.
     */
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs on the server only, and returns before any energy or mastery is spent when casting
        // is blocked.
        if (entity.level().isClientSide() || isCastingBlocked(instance, entity))
            return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode))
            return;
        instance.addMasteryPoint(entity);

        // Removing the running effect first makes every cast restart it at the full BREATH_TICKS.
        entity.removeEffect(NightmareMobEffects.FREEZING_BREATH);
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.FREEZING_BREATH, BREATH_TICKS, 0, true, false, false));

        NightmareTrueDragonMagicConfig.TrueDragonFreezingBreath c = cfg();
        Vec3 origin = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        // The cone test compares cosines: a target is inside when the cosine of its angle from the
        // look vector is at least this value. A half angle of 30 degrees gives about 0.866.
        final double cosCutoff = Math.cos(Math.toRadians(c.halfAngleDegrees));

        // A cube of half-side range around the eye; the distance and angle checks below trim it to
        // the cone.
        AABB box = new AABB(origin, origin).inflate(c.range);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                t -> valid(entity, t))) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(origin);
            double dist = to.length();
            // Half the target's width is added so a wide target whose centre is just past range,
            // but whose body reaches in, is still hit.
            if (dist > c.range + target.getBbWidth() * 0.5)
                continue;
            // Targets whose centre is within one block of the eye skip the angle test and are hit
            // whatever the aim.
            if (dist > 1.0 && to.scale(1.0 / dist).dot(look) < cosCutoff)
                continue;
            // Clearing the invulnerability window lets the breath land even right after another
            // hit.
            target.invulnerableTime = 0;
            // Frost is applied only when hurt reports that the damage went through.
            if (target.hurt(frostSource(entity, TensuraDamageTypes.ICE_BREATH, instance, mode), c.damage))
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FROST), c.frostTicks, 0), entity);
        }

        // Damage above applies everywhere; block changes happen only on a server level where grief
        // is allowed.
        if (entity.level() instanceof ServerLevel lvl && TrueDragonGrief.allowed(lvl)) {
            // The flash-freeze front sweeps through the cone, starting a couple of ticks later.
            TrueDragonGrief.job(lvl, entity, instance, TrueDragonFreezingBreathMagic::flashFreeze)
                    .cone(origin, look, c.range, c.halfAngleDegrees)
                    .delay(2).submit();
            // An ice spire erupts where the aim line meets a surface.
            BlockHitResult hit = lvl.clip(new ClipContext(origin, origin.add(look.scale(c.range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, entity));
            // The spire starts in the block in front of the hit face, not inside the surface.
            if (hit.getType() == HitResult.Type.BLOCK)
                crystal(lvl, entity, instance, hit.getBlockPos().relative(hit.getDirection()), hit.getDirection());
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.2F, 1.4F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.POWDER_SNOW_BREAK, SoundSource.PLAYERS, 2.0F, 0.5F);
    }

    /** One block of the flash-freezing front: freeze fluids, shatter or snow over plants, snow on solid ground. */
    private static void flashFreeze(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, float power) {
        // Fluids are handled first, and a block freezeFluid reports as handled gets nothing else.
        if (freezeFluid(ctx, pos, state, power > 0.6F))
            return;
        if (TrueDragonGrief.isPlant(state)) {
            // Most plants shatter; the rest are covered with a snow layer.
            if (ctx.chance(0.6))
                ctx.destroy(pos);
            else
                snowOn(ctx, pos, 1);
            return;
        }
        if (!TrueDragonGrief.solidTop(ctx.level, pos, state))
            return;
        // Snow goes on top of the solid block: 1 + (int)(power * 2) layers, so power 0 gives 1,
        // 0.5 gives 2 and 1.0 gives 3.
        snowOn(ctx, pos.above(), 1 + (int) (power * 2));
    }

    /** Ice spire with scattered shards at the aimed surface; fills only air, plants and snow. */
    private static void crystal(ServerLevel lvl, LivingEntity entity, ManasSkillInstance instance, BlockPos base, Direction face) {
        TrueDragonGrief.Job job = TrueDragonGrief.job(lvl, entity, instance,
                (ctx, pos, state, power) -> {
                    // Only air, plants and snow layers are replaced, so the spire never overwrites
                    // other blocks. Power 1.0 gives packed ice, lower power gives ice.
                    if (state.isAir() || TrueDragonGrief.isPlant(state) || state.is(net.minecraft.world.level.block.Blocks.SNOW))
                        ctx.set(pos, power >= 1.0F
                                ? net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState()
                                : net.minecraft.world.level.block.Blocks.ICE.defaultBlockState());
                });

        // main spire along the surface normal, random height
        int height = 2 + lvl.random.nextInt(3);
        // The spire is 2 to 4 blocks tall, all at power 1.0.
        for (int i = 0; i < height; i++)
            job.add(base.relative(face, i), 1.0F);
        // scattered shards on the sides around the base for a crystal cluster
        for (Direction side : Direction.values()) {
            // Both directions on the face axis are skipped, so shards go only on the four sides
            // across the surface normal.
            if (side.getAxis() == face.getAxis())
                continue;
            // Each side gets a shard with a 75% chance, at power 0.5.
            if (lvl.random.nextFloat() < 0.75F)
                job.add(base.relative(side), 0.5F);
        }
        // A 12-tick delay, against 2 for the freeze front, so the spire rises after the front has
        // begun.
        job.delay(12).submit();
    }
}
