/*
 * A holy-element beam that draws three colour layers, deals holy damage to the entities it hits,
 * and burns through soft blocks along its path. dealDamage adds a flash effect on top of the base
 * hit. interactBlocks asks canDestroyBlock first, then runs block removal between the skill grief
 * pre and post events, so a pre handler that returns false leaves the block untouched.
 * hitParticles puts a throttled flash at a given end point.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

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
        // Three layers, each a colour with its alpha mapped to a size fraction: an opaque inner
        // core at a third of the size, out to a faint halo at full size.
        this.beamColorAndSize.put(new Color(66, 161, 245, 255), 0.33f);
        this.beamColorAndSize.put(new Color(42, 113, 176, 120), 0.66f);
        this.beamColorAndSize.put(new Color(103, 167, 224, 30), 1f);
    }
    public HolyCannonProjectile (Level levelIn, LivingEntity shooter) {
        this(NightmareEntityTypes.HOLY_CANNON.get(), levelIn);
        this.setOwner(shooter);
    }

    @Override
    public Element getElement() {return Element.HOLY;}

    @Override
    public ResourceKey<DamageType> getDamageType() {return TensuraDamageTypes.HOLY_DAMAGE;}

    @Override
    protected boolean dealDamage(Entity target) {
        // Zero or negative damage and dropped items are skipped before the base hit runs. The
        // flash particles and the energy call follow only when the base method reports that the
        // hit landed.
        if (!(this.damage <= 0.0F) && !(target instanceof ItemEntity) && super.dealDamage(target)) {
            TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticleTypes.SOLAR_FLASH.get());
            if (target instanceof LivingEntity) {
                LivingEntity eTarget= (LivingEntity)target;
                EnergyHelper.isOutOfEnergy(eTarget, 0.0, 10000.0);
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Fire placement and the post grief event run even when removeBlock fails; only the ash burst
     * depends on removal succeeding. The ServerLevel cast means this path expects to run on the
     * server.
     */
    protected void interactBlocks(BlockPos pos) {
        if (this.canDestroyBlock(pos)) {
            if (!TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(this.getSkill(), this.level(), this.getOwner(), (double)pos.getX(), (double)pos.getY(), (double)pos.getZ()).isFalse()) {
                if (this.level().removeBlock(pos, false)) {
                    ((ServerLevel)this.level()).sendParticles(ParticleTypes.ASH, (double)pos.getX() + (double)0.5F, (double)pos.getY() + (double)0.5F, (double)pos.getZ() + (double)0.5F, 5, 0.04, 0.06, 0.04, 0.05);
                }

                this.placeFires(pos);
                TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(this.getSkill(), this.level(), this.getOwner(), (double)pos.getX(), (double)pos.getY(), (double)pos.getZ());
            }
        }
    }

    /**
     * Blocks tagged as easy to smelt always qualify. Otherwise only replaceable blocks qualify,
     * minus existing fire and fluid source blocks, so tall grass or flowing water is cleared while
     * untagged stone or a still water source is not.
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
        // Runs only on every third tick (0, 3, 6 and so on), with particles spread by the beam's
        // current size.
        if (this.tickCount % 3 == 0) {
            Vec3 end = new Vec3(x, y, z);
            TensuraParticleHelper.addParticlesAroundPos(this.level().random, this.level(), end, (ParticleOptions)TensuraParticleTypes.SOLAR_FLASH.get(), (double)this.getSize(), 1);
        }
    }

}
