/*
 * Defines a space-cut projectile of size 3 that always pierces both blocks and entities and uses
 * its own texture. On a hit, dealDamage builds a severer-blade damage source attributed to the
 * living owner. It tags that source with the projectile's magicule cost and skill instance, and
 * with a resistance bypass for one skill, then applies the stored damage.
 */
package com.github.ixrotro.trnightmare.main.entity.projectile;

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

/**
 * A larger, piercing variant of {@link io.github.manasmods.tensura.entity.projectile.magic.SpaceCutProjectile}.
 * Piercing is forced to {@code true} at both the block and entity level.
 */
public class JudgmentCutterProjectile extends SpaceCutProjectile {

    public JudgmentCutterProjectile(EntityType<? extends SpaceCutProjectile> entityType, Level level) {
        super(entityType, level);
        this.setSize(3.0f);
    }

    public JudgmentCutterProjectile(Level worldIn, LivingEntity shooter) {
        // Delegates to the type constructor, which already sets size 3, then attaches the shooter
        // as owner; the repeated setSize below leaves the same value.
        this(NightmareEntityTypes.JUDGMENT_CUTTER.get(), worldIn);
        this.setOwner(shooter);
        this.setSize(3.0f);
    }

    @Override
    public ResourceLocation[] getTextureLocation() {
        return new ResourceLocation[]{ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/projectiles/judgement_cutter.png")};
    }

    @Override
    public boolean piercingBlock() { return true; }

    @Override
    public boolean piercingEntity() { return true; }

    @Override
    protected boolean dealDamage(Entity target) {
        // A zero or negative damage value applies no hit and reports false to the caller.
        if (this.damage <= 0.0f) return false;
        // A non-living or absent owner gives a source with no attacker.
        LivingEntity ownerLiving = this.getOwner() instanceof LivingEntity l ? l : null;
        var source = TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.SEVERER_BLADE, ownerLiving);
        var tensuraSource = (TensuraDamageSource) source;
        tensuraSource.tensura$setMagiculeCost(this.mpCost);
        ManasSkillInstance skillInst = this.getSkill();
        if (skillInst != null) {
            tensuraSource.tensura$setAbilityInstance(skillInst);
        }
        // Resistance bypass level 1.0 is set only when the firing skill is Absolute Severance;
        // every other skill keeps the source's default.
        if (skillInst != null && skillInst.getSkill().equals(UniqueSkills.ABSOLUTE_SEVERANCE.get())) {
            tensuraSource.tensura$setResistanceBypassLevel(1.0f);
        }
        target.hurt((DamageSource) tensuraSource, this.damage);
        // True is returned once hurt has been called, whatever hurt itself reports.
        return true;
    }
}
