/*
 * Bores from the caster's eyes along the look direction, one sample point per block out to the
 * configured range. Around each point it clears breakable blocks inside a sphere of the configured
 * radius and damages living entities nearby, each at most once per cast. All tuning values come
 * from the DrillBreak config section, and mastery is added at the end.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareEarthMagicConfig;
import io.github.manasmods.manascore.config.ConfigRegistry;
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
 * Drill Break: a spinning earth drill bored straight ahead up to the configured range. It grinds through breakable blocks within its radius and strikes every entity in its path with earth damage.
 */
public class DrillBreakMagic extends AspectualMagic {

    /**
     * A missing config or a null section gives a fresh DrillBreak with its field defaults.
     */
    private static NightmareEarthMagicConfig.DrillBreak cfg() {
        NightmareEarthMagicConfig root = ConfigRegistry.getConfig(NightmareEarthMagicConfig.class);
        return root != null && root.DrillBreak != null ? root.DrillBreak : new NightmareEarthMagicConfig.DrillBreak();
    }

    public DrillBreakMagic() {
        super(AspectualMagic.AspectualType.EARTH);
    }

    public int getDefaultCastTime() {
        // The config holds seconds at 20 ticks each, so castTime 3 becomes 60 ticks.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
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
        NightmareEarthMagicConfig.DrillBreak c = cfg();
        java.util.Set<LivingEntity> struck = new java.util.HashSet<>();
        // Rounding the radius up lets the scanned cube hold the whole sphere: radius 1.5 gives r
        // 2, a 5x5x5 cube per point.
        int r = (int) Math.ceil(c.radius);
        // Points start 1 block out and stop at the last whole step not past range, so range 10.5
        // samples 10 points.
        for (double d = 1; d <= c.range; d += 1.0) {
            Vec3 p = start.add(dir.scale(d));
            BlockPos center = BlockPos.containing(p);
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
                // Block centres farther than the radius from the sample point are skipped,
                // trimming the cube to a sphere.
                if (pos.distToCenterSqr(p) > c.radius * c.radius) continue;
                BlockState state = level.getBlockState(pos);
                // Passing false means the broken block drops no items.
                if (breakable(level, pos, state)) level.destroyBlock(pos, false, entity);
            }
            for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, new AABB(p, p).inflate(c.radius), e -> e != entity && e.isAlive())) {
                // The set spans all sample points, so an entity inside several overlapping spheres
                // is hurt only once.
                if (struck.add(hit)) {
                    hit.invulnerableTime = 0;
                    hit.hurt(createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode), c.damage);
                }
            }
            // Crit particles appear only on even steps, spread half the radius each way.
            if ((int) d % 2 == 0) level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 6, c.radius / 2, c.radius / 2, c.radius / 2, 0.1);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 1.5F, 0.6F);
        instance.addMasteryPoint(entity);
    }
}
