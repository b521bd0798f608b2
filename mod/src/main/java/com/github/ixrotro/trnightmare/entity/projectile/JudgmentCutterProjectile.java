/*
 * Makes the space cut projectile larger (size 3) and able to pass through blocks and entities. It
 * replaces the parent's damage step with one that builds a severer-blade damage source. That
 * source carries the projectile's magicule cost and skill instance, and gets a full resistance
 * bypass only when the skill is the absolute severance unique skill.
 */
package com.github.ixrotro.trnightmare.entity.projectile;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.magic.SpaceCutProjectile;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class JudgmentCutterProjectile extends SpaceCutProjectile {
    public JudgmentCutterProjectile(EntityType<? extends SpaceCutProjectile> type, Level level) {
        super(type, level);
        // The size is set in both constructors; the shooter constructor chains here first, then
        // sets the same size again after assigning the owner.
        this.setSize(3F);
    }

    public JudgmentCutterProjectile(Level worldIn, LivingEntity shooter) {
        this(NightmareEntityTypes.JUDGMENT_CUTTER.get(), worldIn);
        this.setOwner(shooter);
        this.setSize(3F);
    }

    public ResourceLocation[] getTextureLocation() {
        // A new one-element array is built on every call.
        return new ResourceLocation[]{ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/projectiles/judgement_cutter.png")};
    }

    public boolean piercingBlock() {
        return true;
    }

    public boolean piercingEntity() {
        return true;
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // Zero or negative damage skips the hurt call entirely and reports that no damage was
        // dealt.
        if (this.damage <= 0) {
            return false;
        } else {
            LivingEntity ownerLiving = null;
            Entity owner = this.getOwner();
            // A missing or non-living owner means null is passed as the attacker when the source
            // is built.
            if (owner instanceof LivingEntity) {
                ownerLiving = (LivingEntity) owner;
            }
            DamageSource damageSource = TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.SEVERER_BLADE, ownerLiving);
            // This cast relies on the source returned by the damage helper also implementing
            // TensuraDamageSource.
            TensuraDamageSource tensuraSource = (TensuraDamageSource) damageSource;
            tensuraSource.tensura$setMagiculeCost(this.mpCost);
            ManasSkillInstance skillInst = this.getSkill();
            if (skillInst != null) {
                tensuraSource.tensura$setAbilityInstance(skillInst);
            }
            // The 1.0 bypass level applies to this one skill only; sources from any other skill
            // keep whatever bypass level they already had.
            if (skillInst != null && skillInst.getSkill().equals(UniqueSkills.ABSOLUTE_SEVERANCE.get())) {
                tensuraSource.tensura$setResistanceBypassLevel(1.0F);
            }
            // Returns true after the hurt call whether or not the target actually took damage;
            // super.dealDamage is never called.
            target.hurt((DamageSource) tensuraSource, this.damage);
            return true;
        }
    }
}
