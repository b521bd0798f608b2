/*
 * Holy-element beam projectile built on the library's BeamProjectile, supplying the element, the
 * damage type, per-hit effects, block interaction and hit particles. The constructor fills three
 * layered beam colours; the second constructor also sets the shooter as owner. A hit that damages
 * a target adds a flash and an energy check, and blocks on the beam path may be removed and set
 * alight when the grief events allow it.
 */
package com.github.ixrotro.trnightmare.main.entity.beam;

import com.github.ixrotro.trnightmare.registry.main.NeoNightmareEntityTypes;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.awt.Color;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class HolyCannonProjectile extends BeamProjectile {
    public HolyCannonProjectile(EntityType<? extends HolyCannonProjectile> entityType, Level level) {
        super(entityType, level);
        this.setElementalAttack(true);
        // Each colour is paired with a relative size: an opaque core at 0.33, a half-transparent
        // middle at 0.66, and a faint outer layer at 1.0.
        this.beamColorAndSize.put(new Color(66, 161, 245, 255), 0.33F);
        this.beamColorAndSize.put(new Color(42, 113, 176, 120), 0.66F);
        this.beamColorAndSize.put(new Color(103, 167, 224, 30), 1.0F);
    }

    public HolyCannonProjectile(Level levelIn, LivingEntity shooter) {
        this(NeoNightmareEntityTypes.HOLY_CANNON.get(), levelIn);
        this.setOwner(shooter);
    }

    public Element getElement() {
        return Element.HOLY;
    }

    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.HOLY_DAMAGE;
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // Zero or negative damage and item entities skip the hit entirely; the flash and energy
        // call follow only when the parent class reports that it dealt damage.
        if (!(this.damage <= 0.0F) && !(target instanceof ItemEntity)) {
            if (super.dealDamage(target)) {
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.SOLAR_FLASH.get());
                if (target instanceof LivingEntity eTarget) {
                    EnergyHelper.isOutOfEnergy(eTarget, 0.0, 10000.0);
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected void interactBlocks(BlockPos pos) {
        if (this.canDestroyBlock(pos)) {
            // The pre-grief event can veto the action; a false result skips removal, fire and the
            // post event.
            if (!TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(this.getSkill(), this.level(), this.getOwner(), (double) pos.getX(), (double) pos.getY(), (double) pos.getZ()).isFalse()) {
                // Ash is sent only when a block was actually removed; the cast assumes this runs
                // on the server.
                if (this.level().removeBlock(pos, false)) {
                    ((ServerLevel) this.level()).sendParticles(ParticleTypes.ASH, (double) pos.getX() + 0.5, (double) pos.getY() + 0.5, (double) pos.getZ() + 0.5, 5, 0.04, 0.06, 0.04, 0.05);
                }

                // Fire placement is attempted even when the removal did not succeed.
                this.placeFires(pos);
                TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(this.getSkill(), this.level(), this.getOwner(), (double) pos.getX(), (double) pos.getY(), (double) pos.getZ());
            }

        }
    }

    /**
     * Blocks tagged as easy to smelt are always destroyable; otherwise only replaceable blocks
     * that are neither fire nor a fluid source qualify, so tall grass passes but a water source or
     * stone does not.
     */
    protected boolean canDestroyBlock(BlockPos pos) {
        BlockState state = this.level().getBlockState(pos);
        if (state.is(TensuraBlockTags.SKILL_SMELT_EASY)) {
            return true;
        } else if (!state.canBeReplaced()) {
            return false;
        } else if (state.is(Blocks.FIRE)) {
            return false;
        } else {
            return !this.level().getFluidState(pos).isSource();
        }
    }

    public void hitParticles(double x, double y, double z) {
        // Every third tick, particles sized to the beam are spawned around the given end point.
        if (this.tickCount % 3 == 0) {
            Vec3 end = new Vec3(x, y, z);
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), end, (ParticleOptions) TensuraParticleTypes.SOLAR_FLASH.get(), this.getSize(), 1);
        }
    }
}
