/*
 * A darkness beam built on the inherited beam projectile. Each landed hit deals darkness elemental
 * damage through the parent, then a separate holy hit worth half the beam damage. On the server,
 * when griefing is allowed, a block at the collision point that is tagged as easily broken is
 * destroyed without drops, between a vetoable pre-grief check and a post-grief event. The particle
 * overrides throttle redstone dust at the start point, at the impact point and along the ray.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;

import java.awt.Color;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Darkness Cannon beam: deals darkness elemental damage plus bonus holy damage on each hit,
 * and breaks easily broken blocks when griefing is allowed.
 */
public class DarkRayProjectile extends BeamProjectile {

    public DarkRayProjectile(EntityType<? extends DarkRayProjectile> type, Level level) {
        super(type, level);
        // Adds an opaque black entry at size 0.2 and a half-transparent purple entry at size 0.4
        // to the beam's color-size table.
        beamColorAndSize.put(new Color(0, 0, 0, 255), 0.2f);
        beamColorAndSize.put(new Color(128, 0, 128, 150), 0.4f);
    }

    public DarkRayProjectile(Level levelIn, LivingEntity shooterIn) {
        // The raw cast lets the registered type satisfy this constructor's generic parameter.
        this((EntityType) MiscEntityTypes.DARKNESS_CANNON.get(), levelIn);
        this.setOwner(shooterIn);
    }

    @Override
    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.DARKNESS_ELEMENTAL;
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // The extra holy hit follows only when the parent reports a landed hit, and only living
        // targets take it.
        boolean hit = super.dealDamage(target);
        if (hit && target instanceof LivingEntity livingTarget) {
            // Half the beam damage, never less than 1: damage 10 gives 5, and damage 1.2 gives 1.
            float extraHolyDamage = Math.max(1f, this.damage * 0.5f);
            // The holy source is credited to the owner, or to the beam itself when it has no
            // owner.
            livingTarget.hurt(LegacyTensuraDamageSources.holyDamage(this.getOwner() != null ? this.getOwner() : this), extraHolyDamage);
        }
        return hit;
    }

    @Override
    protected void handleBlockInteraction() {
        // Blocks change only on the server and only when grief is permitted.
        if (!this.level().isClientSide && this.shouldGrief()) {
            this.interactBlocks(BlockPos.containing(this.getCollideX(),
                    this.getCollideY(), this.getCollideZ()));
        }
    }

    protected void interactBlocks(BlockPos blockPos) {
        BlockState state = level().getBlockState(blockPos);
        // Only blocks tagged SKILL_BREAK_EASY are affected. The pre-grief check can cancel before
        // anything changes, destroyBlock with false drops nothing, and the post-grief event fires
        // only after the block is gone.
        if (state.is(TensuraBlockTags.SKILL_BREAK_EASY)) {
            if (TensuraEventCompat.isSkillGriefPreVetoed(this.getSkill(), this.level(), this.getOwner(), blockPos)) return;
            level().destroyBlock(blockPos, false);
            TensuraEventCompat.fireSkillGriefPost(this.getSkill(), this.level(), this.getOwner(), blockPos);
        }
    }


    @Override
    public void startParticles(Vec3 startVec) {
        // Start-point dust is emitted only on every third tick.
        if (this.tickCount % 3 == 0) {
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), startVec, DustParticleOptions.REDSTONE, this.getSize(), 2);
        }
    }

    @Override
    public void hitParticles(double collideX, double collideY, double collideZ) {
        if (this.tickCount % 3 == 0) {
            Vec3 hitVec = new Vec3(collideX, collideY, collideZ);
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), hitVec, DustParticleOptions.REDSTONE, this.getSize(), 3);
        }
    }

    @Override
    public void rayParticles(Vec3 rayVec, int posNum) {
        // The divisor is drawn again on each call from 15 to 19, so ray dust appears at irregular
        // intervals rather than on a fixed period, spread over half the visual size.
        if (this.tickCount % random.nextInt(15, 20) == 0) {
            TensuraParticleHelper.addParticlesAroundPos(this.random, this.level(), rayVec, DustParticleOptions.REDSTONE, this.getVisualSize() / 2, 1);
        }
    }
}
