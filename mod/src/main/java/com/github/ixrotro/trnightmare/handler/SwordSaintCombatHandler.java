package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

/**
 * Combat effects of {@link UniqueSkills#SWORD_SAINT} that apply whenever either the attacker or the
 * target has the skill toggled on: incoming Tensura damage bypasses dodging, gets a resistance bypass
 * level of at least 10 and the LIGHT element, and critical hits are turned off.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SwordSaintCombatHandler {

    private SwordSaintCombatHandler() {}

    /**
     * Tags incoming Tensura damage between a living attacker and a target when either side has Sword
     * Saint toggled on.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST,
            receiveCanceled = true
    )
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Runs at HIGHEST priority and even for cancelled events, so lower-priority listeners see
        // the altered source.
        Entity sourceEntity = event.getSource().getEntity();
        // Damage with no living source entity is left as it is.
        if (!(sourceEntity instanceof LivingEntity attacker)) {
            return;
        }
        LivingEntity target = event.getEntity();

        // Either side having Sword Saint toggled on is enough.
        if (!SkillUtils.isSkillToggled(attacker, UniqueSkills.SWORD_SAINT.get())
                && !SkillUtils.isSkillToggled(target, UniqueSkills.SWORD_SAINT.get())) {
            return;
        }

        // Non-Tensura damage sources are left unchanged even when Sword Saint is toggled on.
        if (!(event.getSource() instanceof TensuraDamageSource tds)) {
            return;
        }
        tds.tensura$setDodgeBypass();
        // Raise the resistance bypass level to at least 10, keeping any higher value.
        tds.tensura$setResistanceBypassLevel(Math.max(tds.tensura$getResistanceBypassLevel(), 10f));
        // Overwrites whatever element the source already had.
        tds.tensura$setElement(Element.LIGHT);
    }

    /**
     * Disables critical hits between a living attacker and target when either side has Sword Saint
     * toggled on.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST,
            receiveCanceled = true
    )
    public static void onCriticalHit(CriticalHitEvent event) {
        LivingEntity attacker = event.getEntity();
        if (!(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        // Same either-side-is-Sword-Saint rule as onIncomingDamage above.
        if (!SkillUtils.isSkillToggled(attacker, UniqueSkills.SWORD_SAINT.get())
                && !SkillUtils.isSkillToggled(target, UniqueSkills.SWORD_SAINT.get())) {
            return;
        }
        // The multiplier is reset as well, so the hit deals plain damage instead of keeping the
        // vanilla 1.5 critical bonus.
        event.setCriticalHit(false);
        event.setDamageMultiplier(1.0F);
    }
}
