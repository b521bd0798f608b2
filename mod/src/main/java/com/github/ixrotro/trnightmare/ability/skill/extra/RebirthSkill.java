/*
 * Defines an extra skill that anyone with the Lust ego or the Asmodeus ultimate skill can acquire
 * and use. Pressing it hands off to a Rebirth Essence held in the main hand. Acquisition and
 * interaction run the same two-part check, so an entity that loses both the ego and the skill can
 * no longer interact with it.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.item.RebirthEssenceItem;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Rebirth: available to holders of the Lust ego or Asmodeus.
 * Pressing it while holding a Rebirth Essence triggers that item.
 */
public class RebirthSkill extends Skill {

    public RebirthSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The Lust ego is checked first; without it the Asmodeus skill decides. newEP plays no
        // part.
        if(EgoAPI.getFrom(entity).getEgos().stream().anyMatch(egoInstance -> egoInstance.getEgo()==PersonalityRegistry.LUST.get())){
            return true;
        }
        return SkillUtils.hasSkill(entity, UltimateSkills.ASMODEUS.get());
    }

    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Same test as acquisition, but for any LivingEntity, not just players.
        if(EgoAPI.getFrom(entity).getEgos().stream().anyMatch(egoInstance -> egoInstance.getEgo()==PersonalityRegistry.LUST.get())){
            return true;
        }
        return SkillUtils.hasSkill(entity, UltimateSkills.ASMODEUS.get());

    }


    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Non-players and entities out of energy for this mode get nothing.
        if(!EnergyHelper.isOutOfEnergy(entity,instance,mode) && entity instanceof Player player){
            // The identity comparison against the registered essence guarantees the cast on the
            // next line succeeds.
            if(entity.getMainHandItem().getItem()== NightmareMobDrops.REBIRTH_ESSENCE.get()) {
                RebirthEssenceItem item = (RebirthEssenceItem) entity.getMainHandItem().getItem();
                item.trigger(entity.level(),player,entity.getUsedItemHand());
            }
        }
    }
}
