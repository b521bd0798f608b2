/*
 * An extra skill that can be toggled and, while on, adds a flat 10 to any wind-type damage passed
 * through onDamageEntity. Learning it as a permanent skill also teaches Wind Manipulation through
 * the legacy helper.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class WindBlessingSkill extends Skill {
    public WindBlessingSkill() { super(SkillType.EXTRA); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/laguna/windb.png");
    }

    /**
     * A flat cost of 20, whatever the entity or instance.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 20;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, SkillEvents.@NotNull UnlockSkillEvent event) {
        // Temporary grants and instances with negative mastery do not pass on Wind Manipulation.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, (ManasSkill) ExtraSkills.WIND_MANIPULATION.get());
        }
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e){
        if (instance.isToggled()) {
            // Only sources that the Tensura helper classes as wind damage are changed, and all
            // others pass through untouched.
            if (TensuraDamageHelper.isWindDamage(e.getSource())) {
                // The bonus is additive and independent of the hit, so a hit of 8 becomes 18.
                e.setAmount(e.getAmount() + 10);
            }
        }
    }
}
