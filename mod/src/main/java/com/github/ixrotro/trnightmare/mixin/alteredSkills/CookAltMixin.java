/*
 * Replaces CookSkill's touch handler. When the skill tag carries "Handled", the whole touch goes
 * to SkillUpgradeUtils.newSubSkills.alteredCook. Otherwise a touch lowers the target's max health
 * through one modifier under the CookSkill.COOK id. That reduction needs the
 * "ChaoticFateActivated" flag and a free cooldown slot 0, and it clears the flag unless the skill
 * is mastered.
 */
package com.github.ixrotro.trnightmare.mixin.alteredSkills;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.fortuna.FortunaCore;
import com.github.ixrotro.trnightmare.util.SkillUpgradeUtils;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = CookSkill.class, remap = false, priority = 917)
public class CookAltMixin {
    /**
     * Looks the Cook section up again on each call instead of keeping it in a field.
     */
    private static UniqueSkillConfig.Cook cookConfig() {
        return ConfigRegistry.getConfig(UniqueSkillConfig.class).Cook;
    }

    @Overwrite
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // While FortunaCore reports its world active for the target, the touch does nothing, and
        // neither branch below runs.
        if (FortunaCore.worldActive(target)) return true;
        CompoundTag persistentData = instance.getOrCreateTag();
        if (!persistentData.getBoolean("Handled")) {
            if (!persistentData.getBoolean("ChaoticFateActivated")) return true;
            // Slot 0 is the cooldown set to 1 at the end of this branch, so a second touch during
            // that cooldown is ignored.
            if (instance.onCoolDown(0)) return true;
            AttributeInstance healthAttribute = target.getAttribute(Attributes.MAX_HEALTH);
            if (healthAttribute == null) return true;
            boolean ignoreDamage = (TRNHelper.hasLawManipulation(target) && TRNHelper.hasFaustOrNyarlathotep(target)) || TRNHelper.hasAzazelTemptationWorldImmunity(target);
            double amountChange = amount.get();
            //remove cook buffs to calculate properly
            AttributeModifier cookModifier = healthAttribute.getModifier(CookSkill.COOK);
            // The existing Cook modifier is normally negative, so subtracting it adds its size
            // back and lets reductions build up: a hit of 10 with an existing -5 gives 15.
            if (cookModifier != null) amountChange -= cookModifier.amount();
            if (!ignoreDamage) {
                // With amountChange 15 and a multiplier of 2 the modifier is -30; Math.min(0, …)
                // keeps it at or below zero, so an amountChange of -3 gives 0 rather than +6.
                AttributeModifier attributeModifier = new AttributeModifier(CookSkill.COOK, Math.min(0, (amountChange * cookConfig().hpReducedMultiplier * -1)), AttributeModifier.Operation.ADD_VALUE);
                // Clears whatever sits under the COOK id first, so the permanent modifier added
                // next is the only one.
                healthAttribute.removeModifier(attributeModifier);
                healthAttribute.addOrReplacePermanentModifier(attributeModifier);
            }

            // An unmastered skill must be re-armed before it triggers again; a mastered one keeps
            // the flag set.
            if (!instance.isMastered(entity)) persistentData.putBoolean("ChaoticFateActivated", false);
            instance.addMasteryPoint(entity);
            instance.setCoolDown(1, 0);
            entity.level().playSound((Player) null, target.blockPosition(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.AMBIENT, 0.5F, 1.0F);
            return true;
        } else {
            // The altered handler's result is returned as is, in place of the fixed true of the
            // other branch.
            return SkillUpgradeUtils.newSubSkills.alteredCook(instance, entity, target, source, amount);
        }
    }
}
