/*
 * Shared base for the Laguna blessing skills. It answers whether a blessing counts as slotted,
 * passively active or toggle-active for an entity, and what damage bonus the entity's other skills
 * give it. Slot checks read the entity's ability storage. For blessings held under a parent skill,
 * they resolve through that parent's loadout or its sub-mode slots. isLagunaPassiveActive and
 * isLagunaAvailable both reduce to the mode-0 slot check.
 */
package com.github.ixrotro.trnightmare.main.laguna;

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
    return isLagunaModeInSlot(instance, entity, 0);
  }

  protected final boolean isLagunaModeInSlot(ManasSkillInstance instance, LivingEntity entity, int mode) {
    IAbility ability = TensuraStorages.getAbilityFrom(entity);
    // With no ability storage, the blessing never counts as slotted.
    if (ability == null) {
      return false;
    } else {
      // Blessings held by a parent skill resolve their slot through that parent.
      ManasSkill parentSkill = instance.getParentSkill();
      if (parentSkill != null) {
        Optional<ManasSkillInstance> parentInstance = SkillAPI.getSkillsFrom(entity).getSkill(parentSkill);
        if (parentInstance.isPresent() && BlessingLoadoutHelper.isBlessingEquipped(parentInstance.get(), instance.getSkill())) {
          // Blessing equipped in the parent's loadout: slotted when the parent is in the active preset.
          return ability.isAbilityInActivePreset(parentSkill);
        }
        // Otherwise the blessing counts only if this entity has the parent instance and it holds
        // this skill's mode in a slot. A missing parent instance gives false.
        return parentInstance.filter(holder -> ISubAbilityModeHolder.isModeInSlot(holder, entity, this, mode)).isPresent();
      } else {
        // A standalone blessing checks the given mode of this skill in the active preset.
        return ability.isAbilityInActivePreset(this, mode);
      }
    }
  }

  protected final boolean isLagunaPassiveActive(ManasSkillInstance instance, LivingEntity entity) {
    return this.isLagunaInSlot(instance, entity);
  }

  protected final boolean isLagunaToggleActive(ManasSkillInstance instance, LivingEntity entity) {
    // A blessing equipped on its parent counts as active whenever it is slotted, ignoring its own
    // toggle state. Any other blessing must be both toggled on and slotted.
    if (instance.getParentSkill() != null && BlessingLoadoutHelper.isBlessingEquippedOnParent(entity, instance)) {
      if (this.isLagunaInSlot(instance, entity)) {
        return true;
      }

    } else if (instance.isToggled() && this.isLagunaInSlot(instance, entity)) {
      return true;
    }

    return false;
  }

  protected final boolean isLagunaAvailable(ManasSkillInstance instance, LivingEntity entity) {
    if (!this.isLagunaInSlot(instance, entity)) {
      return false;
    }
    return true;
  }

  protected final float getLagunaBlessingDamageBonus(LivingEntity entity) {
    // Checks run from highest to lowest bonus and the first match wins. An entity with both
    // ZEHIRETE and ASTRAEA gets 100, not 135, and one with none of the three gets 0.
    if (SkillUtils.hasSkill(entity, UltimateSkills.ZEHIRETE.get())) {
      return 100.0F;
    } else if (SkillUtils.hasSkill(entity, UltimateSkills.ASTRAEA.get())) {
      return 35.0F;
    } else if (SkillUtils.hasSkill(entity,UniqueSkills.GIFT.get())) {
      return 10.0F;
    } else {
      return 0.0F;
    }
  }
}
