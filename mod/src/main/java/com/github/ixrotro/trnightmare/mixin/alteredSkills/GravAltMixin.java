/*
 * Makes a gravity field deal configured damage to living targets inside it, but only while the
 * owner's Gravity Field skill instance has the "Handled" tag flag set. Extending AreaField lets
 * the mixin call the inherited owner, damage-setting and damage-dealing methods directly on the
 * field entity.
 */
package com.github.ixrotro.trnightmare.mixin.alteredSkills;

import com.github.ixrotro.trnightmare.util.SkillUpgradeUtils;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.magic.field.AreaField;
import io.github.manasmods.tensura.entity.magic.field.GravityField;
import io.github.manasmods.tensura.registry.skill.CommonSkills;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = GravityField.class, remap = false, priority = 917)
public class GravAltMixin extends AreaField {

    public GravAltMixin(EntityType<? extends Projectile> pEntityType, Level pLevel) {
        super((EntityType) pEntityType, pLevel);
    }

    public void applyEffect(LivingEntity target, boolean isEnter) {
        // The owner is skipped, so the field never damages whoever cast it.
        if (target == this.getOwner()) {
            return;
        }
        if (getOwner() instanceof LivingEntity owner) {
            // If the skill is missing, the flag is unset, or the owner is not a living entity, the
            // field deals no damage here.
            if (SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill) CommonSkills.GRAVITY_FIELD.get()).isPresent() &&
                    SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill) CommonSkills.GRAVITY_FIELD.get()).get().getOrCreateTag().getBoolean("Handled")) {
                this.setDamage(SkillUpgradeUtils.gravityConfig().gravityDamage);
                this.dealDamage(target);
            }
        }
    }
}
