/*
 * At highest priority before damage is applied, adjusts Tensura damage that has a living attacker.
 * Damage already flagged mystic is halved when the victim has Anti Skill toggled or slotted.
 * Ability damage from an attacker with both the Mystic Aura effect and the mastered skill is
 * zeroed and dealt again as mystic damage.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.unique.AntiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber
public class MysticDamageHandler {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onNDamage(LivingDamageEvent.Pre event) {
        if (event.getSource().getEntity() instanceof LivingEntity entity && event.getSource() instanceof TensuraDamageSource tSource) {
            // Mystic hits stop here, so only they get the Anti Skill halving; for example, 20
            // damage becomes 10.
            if (event.getSource() instanceof NightmareDamageSource nSource && nSource.nightmare$isMystic()) {
                if (hasActiveAntiSkill(event.getEntity())) {
                    event.setNewDamage(event.getOriginalDamage() * 0.5f);
                }
                return;
            }

            // Only damage tied to an ability instance is converted.
            if (tSource.tensura$getAbilityInstance() != null) {
                if (entity.hasEffect(NightmareMobEffects.MYSTIC_AURA)) {
                    if (SkillUtils.isSkillMastered(entity, ExtraSkills.MYSTIC_AURA.get())) {
                        // Cancel this hit and re-apply the same amount as mystic damage
                        float mDamage = event.getOriginalDamage();
                        // The cast requires the Tensura source to also implement
                        // NightmareDamageSource.
                        DamageSource source = ((NightmareDamageSource) tSource).nightmare$setMystic();
                        event.setNewDamage(0);
                        // Clearing the victim's hurt cooldown keeps the nested hurt call from
                        // being rejected by the invulnerability frames of the hit being zeroed.
                        event.getEntity().invulnerableTime = 0;
                        event.getEntity().hurt(source, mDamage);
                    }
                }
            }

        }
    }

    /**
     * True only when the entity owns Anti Skill and the instance is toggled on or, for an
     * AntiSkill, sits in one of its slots.
     */
    private static boolean hasActiveAntiSkill(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.ANTI_SKILL.get())
                .filter(instance -> instance.isToggled()
                        || (instance.getSkill() instanceof AntiSkill antiSkill && antiSkill.isInSlot(entity, instance)))
                .isPresent();
    }
}
