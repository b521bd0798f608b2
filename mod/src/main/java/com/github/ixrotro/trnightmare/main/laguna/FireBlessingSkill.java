/*
 * Makes a toggleable extra skill that, while on, adds a flat 10 to incoming-damage events whose
 * source counts as fire damage. On being learned, it grants the flame manipulation extra skill.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class FireBlessingSkill extends Skill {


    public FireBlessingSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/laguna/fire.png");
    }

    /**
     * The magicule cost is fixed at 20.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 20;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Per-tick work happens only while the toggle is on.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }


    /**
     * Flame manipulation is granted only to a non-temporary instance whose mastery is at least
     * zero.
     */
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, ExtraSkills.FLAME_MANIPULATION.get());
        }
    }


    /**
     * Fire damage is raised by a constant, so the relative gain shrinks as hits grow. For example,
     * 10 becomes 20, but 100 becomes only 110.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        if (instance.isToggled()) {
            if (TensuraDamageHelper.isFireDamage(e.getSource())) {
                e.setAmount(e.getAmount() + 10);
            }
        }
    }


}
