/*
 * Runs a held cast that resolves on release. Once the hold reaches the casting time, and only on
 * the server with energy left, the release hurts and debuffs every living entity in a cone in
 * front of the caster's eyes. It then draws an ink trail along the look line, plays a sound and
 * adds a mastery point.
 */
package com.github.ixrotro.trnightmare.ability.magic.necromancy;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Zombie Breath: a necromantic breath, a short cone of rotting miasma that poisons, weakens and starves the living in front of the caster.
 */
public class ZombieBreathMagic extends AspectualMagic {

    private static final int CAST_TIME = 10;
    private static final double COST = 2000.0;
    private static final double RANGE = 8.0;
    private static final float DAMAGE = 20.0F;

    public ZombieBreathMagic() {
        super(AspectualMagic.AspectualType.MISC);
    }

    /**
     * Ticks the key must be held before a release takes effect; onRelease compares heldTicks
     * against getCastingTime.
     */
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return COST;
    }

    /** Whether the block may be broken by this spell (not unbreakable, not a block entity). */
    protected static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.isAir() && state.getDestroySpeed(level, pos) >= 0 && level.getBlockEntity(pos) == null;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < this.getCastingTime(instance, entity)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        Vec3 start = entity.getEyePosition();
        Vec3 dir = entity.getLookAngle().normalize();
        boolean mastered = instance.isMastered(entity);
        // The search box is the caster's box grown by RANGE on each side, so it holds extra
        // candidates that the eye-to-eye check below discards.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(RANGE), e -> e != entity && e.isAlive())) {
            Vec3 to = hit.getEyePosition().subtract(start);
            // A dot product of at least 0.7 keeps targets within about 46 degrees of the look
            // direction. For example, 5 ahead and 3 aside gives 0.86 and is hit, while 5 ahead and
            // 6 aside gives 0.64 and is skipped.
            if (to.length() > RANGE || to.normalize().dot(dir) < 0.7) continue;
            // Mastery doubles the hit from 20 to 40.
            hit.hurt(createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode), mastered ? DAMAGE * 2 : DAMAGE);
            // Amplifier 1 is Poison II for 5 seconds; mastery raises it to Poison III.
            hit.addEffect(new MobEffectInstance(MobEffects.POISON, 100, mastered ? 2 : 1), entity);
            hit.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1), entity);
            hit.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 2), entity);
        }
        // Draws 15 puffs from 1 to 8 blocks ahead, 0.5 apart, whose spread widens from 0.12 to
        // 0.96 to trace the cone.
        for (double d = 1; d <= RANGE; d += 0.5) {
            Vec3 p = start.add(dir.scale(d));
            level.sendParticles(ParticleTypes.SQUID_INK, p.x, p.y, p.z, 3, d * 0.12, d * 0.12, d * 0.12, 0.01);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 1.5F, 0.4F);
        // Mastery is added on every completed cast, even when nothing was hit.
        instance.addMasteryPoint(entity);
    }
}
