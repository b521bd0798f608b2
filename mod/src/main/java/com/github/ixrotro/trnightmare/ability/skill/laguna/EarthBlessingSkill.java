/*
 * Lets a player who is not crouching stand on powder snow while the Laguna toggle check passes.
 * While the skill sits in the Laguna slot, it halves incoming earth damage at high EP and adds a
 * flat bonus to earth damage dealt. Learning it also grants EARTH_MANIPULATION.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

public class EarthBlessingSkill extends LagunaSkill {
    public EarthBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/earth.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Flat cost of 20, whatever the mode.
        return 20.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return this.isLagunaToggleActive(instance,entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // Crouching skips the effect, so the player can still sink into powder snow on
            // purpose.
            if (player.isCrouching()) {
                return;
            }

            // getOnPos is the block under the player. Zeroing vertical speed, clearing fall
            // distance and marking the player grounded turns powder snow into a walkable floor
            // with no fall damage on landing.
            if (player.level().getBlockState(player.getOnPos()).is(Blocks.POWDER_SNOW)) {
                player.setDeltaMovement(player.getDeltaMovement().x, 0.0, player.getDeltaMovement().z);
                player.resetFallDistance();
                player.setOnGround(true);
            }
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Needs mastery of 0 or more and a permanent instance, so a temporary copy does not hand
        // out the manipulation skill.
        if (instance.getMastery() >= 0.0F && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, (ManasSkill) ExtraSkills.EARTH_MANIPULATION.get());
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Both damage hooks check the slot, not the toggle, so they apply even while the skill is
        // toggled off. Returning true on every path lets the damage go ahead.
        if (!this.isLagunaInSlot(instance, entity)) {
            return true;
        } else {
            if (TensuraDamageHelper.isEarthDamage(source)) {
                double ep = TensuraEPCapability.getEP(entity);
                // Applies only at 2000000 EP or more; for example, 12 earth damage becomes 6.
                if (ep >= 2000000.0) {
                    amount.set(amount.get() * 0.5F);
                }
            }

            return true;
        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (this.isLagunaInSlot(instance, owner) && TensuraDamageHelper.isEarthDamage(source)) {
            // Adds a flat amount from getLagunaBlessingDamageBonus instead of scaling the hit; for
            // example, 10 damage with a bonus of 4 becomes 14.
            amount.set(amount.get() + this.getLagunaBlessingDamageBonus(owner));
        }

        return true;
    }
}
