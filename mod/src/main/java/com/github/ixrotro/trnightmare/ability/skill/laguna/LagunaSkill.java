/*
 * Base class for the Laguna extra skills, deciding when a blessing counts as slotted or active.
 * The slot check returns false without ability storage. If the parent instance has this blessing
 * equipped, the check defers to whether the parent is in the active preset; with a parent but no
 * equipped blessing, it asks whether the parent holds this skill's mode in a slot; with no parent,
 * it checks this skill's own mode in the active preset. The passive, availability and toggle
 * checks build on that test, and the toggle check also requires the skill to be toggled unless it
 * is equipped on a parent.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.BlessingLoadoutHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public abstract class LagunaSkill extends Skill implements ISubAbilityModeHolder {
    protected LagunaSkill(SkillType type) {
        super(SkillType.EXTRA);
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        return 1;
    }

    protected final boolean isLagunaInSlot(ManasSkillInstance instance, LivingEntity entity) {
        // Mode 0 is the one checked for passive, toggle and availability purposes.
        return isLagunaModeInSlot(instance, entity, 0);
    }

    protected final boolean isLagunaModeInSlot(ManasSkillInstance instance, LivingEntity entity, int mode) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        if (ability == null) {
            return false;
        }
        ManasSkill parentSkill = instance.getParentSkill();
        if (parentSkill != null) {
            Optional<ManasSkillInstance> parentInstance = SkillAPI.getSkillsFrom(entity).getSkill(parentSkill);
            // An equipped blessing is judged by the parent alone, ignoring the mode argument.
            if (parentInstance.isPresent() && BlessingLoadoutHelper.isBlessingEquipped(parentInstance.get(), instance.getSkill())) {
                return ability.isAbilityInActivePreset(parentSkill);
            }
            // If the parent instance is absent, the filter yields empty and the result is false.
            return parentInstance.filter(holderInstance -> ISubAbilityModeHolder.isModeInSlot(holderInstance, entity, this, mode))
                    .isPresent();
        }
        return ability.isAbilityInActivePreset(this, mode);
    }

    protected final boolean isLagunaPassiveActive(ManasSkillInstance instance, LivingEntity entity) {
        return isLagunaInSlot(instance, entity);
    }

    protected final boolean isLagunaToggleActive(ManasSkillInstance instance, LivingEntity entity) {
        // When the blessing is equipped on its parent, the toggle state is ignored and slotting
        // alone decides.
        if (instance.getParentSkill() != null && BlessingLoadoutHelper.isBlessingEquippedOnParent(entity, instance)) {
            return isLagunaInSlot(instance, entity);
        }
        return instance.isToggled() && isLagunaInSlot(instance, entity);
    }

    protected final boolean isLagunaAvailable(ManasSkillInstance instance, LivingEntity entity) {
        return isLagunaInSlot(instance, entity);
    }

    protected final float getLagunaBlessingDamageBonus(LivingEntity entity) {
        // Checked from highest to lowest, so the first match wins. An entity with both Astraea and
        // Gift gets 35.
        if (SkillUtils.hasSkill(entity, UltimateSkills.ZEHIRETE.get())) {
            return 100.0F;
        }
        if (SkillUtils.hasSkill(entity, UltimateSkills.ASTRAEA.get())) {
            return 35.0F;
        }
        if (SkillUtils.hasSkill(entity, UniqueSkills.GIFT.get())) {
            return 10.0F;
        }
        return 0.0F;
    }
}
