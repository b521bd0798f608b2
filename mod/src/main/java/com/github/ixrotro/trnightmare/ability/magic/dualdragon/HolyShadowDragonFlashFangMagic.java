/*
 * Fires a 48-block beam from the caster's eyes along the look direction, strikes one living target
 * on it, then bursts around the impact point. Damage, blast radius and cooldown come from the
 * FlashFang config section, read once per release, and the cost is a fixed 40000 magicules.
 * Particles trace the beam before the cooldown, sound and mastery are applied.
 */
package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDualDragonMagicConfig;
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
 * Holy Shadow Dragon Flash Fang: the unison art of the white and shadow dragon slayers, a beam of light and shadow that strikes the first target in line and bursts around it. Values in NightmareDualDragonMagicConfig.FlashFang.
 */
public class HolyShadowDragonFlashFangMagic extends AspectualMagic {

    /**
     * A missing config or a null section gives a fresh FlashFang with its field defaults, so
     * callers never get null.
     */
    private static NightmareDualDragonMagicConfig.FlashFang cfg() {
        NightmareDualDragonMagicConfig root = ConfigRegistry.getConfig(NightmareDualDragonMagicConfig.class);
        return root != null && root.FlashFang != null ? root.FlashFang : new NightmareDualDragonMagicConfig.FlashFang();
    }

    public HolyShadowDragonFlashFangMagic() {
        super(AspectualMagic.AspectualType.MISC);
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 40000.0;
    }

    /** Whether the block may be broken by this spell (not unbreakable, not a block entity). */
    protected static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks an unbreakable block; air and any block holding a block
        // entity are refused too.
        return !state.isAir() && state.getDestroySpeed(level, pos) >= 0 && level.getBlockEntity(pos) == null;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < this.getCastingTime(instance, entity)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        Vec3 start = entity.getEyePosition();
        Vec3 dir = entity.getLookAngle().normalize();
        NightmareDualDragonMagicConfig.FlashFang c = cfg();
        Vec3 end = start.add(dir.scale(48));
        LivingEntity first = null;
        double best = Double.MAX_VALUE;
        // The beam box, widened by 1.5, is only a coarse filter; the clip test below decides
        // whether the segment really crosses each candidate.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(1.5), e -> e != entity && e.isAlive())) {
            if (e.getBoundingBox().inflate(0.5).clip(start, end).isEmpty()) continue;
            // Nearness is measured to the caster's position, not the eye start, and only a
            // strictly smaller distance replaces the current pick.
            double dist = e.distanceToSqr(entity);
            if (dist < best) { best = dist; first = e; }
        }
        // With no target, the burst centres on the beam's far end, 48 blocks out.
        Vec3 impact = first != null ? first.position() : end;
        if (first != null) {
            // Zeroing the hurt cooldown lets this hit land at once; the target also lies inside
            // the blast box and is reset again there, so it takes both hits.
            first.invulnerableTime = 0;
            first.hurt(createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode), c.beamDamage);
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(impact, impact).inflate(c.blastRadius), e -> e != entity && e.isAlive())) {
            e.invulnerableTime = 0;
            e.hurt(createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode), c.blastDamage);
        }
        // Splitting eye-to-impact into 40 steps gives 41 points including both ends; an impact 20
        // blocks away spaces them 0.5 apart, with light on even and smoke on odd indices.
        Vec3 step = impact.subtract(start).scale(1.0 / 40);
        Vec3 p = start;
        for (int i = 0; i <= 40; i++, p = p.add(step)) {
            level.sendParticles(i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.SMOKE, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.0);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, impact.x, impact.y, impact.z, 3, c.blastRadius / 3, 1, c.blastRadius / 3, 0.0);
        instance.setCoolDown(c.unisonCooldown, mode);
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5F, 1.2F);
        instance.addMasteryPoint(entity);
    }
}
