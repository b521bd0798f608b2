package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

/**
 * Sword Saint: whenever the attacker or the target has the skill toggled on, no critical hits
 * land and every hit ignores dodge and resistance as light-elemental damage.
 */
public final class SwordSaintCombatHandler {

    private SwordSaintCombatHandler() {}

    /** A hit where either party has Sword Saint toggled bypasses dodge, raises the resistance
     * bypass level to at least 10 and becomes light-elemental. The flags are set on the event's
     * damage source and read later when the damage is applied. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage with no living source entity, such as falls or the environment, is left alone
        // even when the target has Sword Saint toggled.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        LivingEntity target = event.getEntity();
        if (!SkillUtils.isSkillToggled(attacker, UniqueSkills.SWORD_SAINT.get())
                && !SkillUtils.isSkillToggled(target, UniqueSkills.SWORD_SAINT.get())) return;
        // Only a TensuraDamageSource carries these flags; any other source passes through
        // unchanged.
        if (!(event.getSource() instanceof TensuraDamageSource tds)) return;
        tds.tensura$setDodgeBypass();
        // Math.max keeps a higher level set by another handler: an existing 25 stays 25, and 3
        // becomes 10.
        tds.tensura$setResistanceBypassLevel(Math.max(tds.tensura$getResistanceBypassLevel(), 10.0F));
        tds.tensura$setElement(Element.LIGHT);
    }

    /** No critical hits while either party has Sword Saint toggled; the damage multiplier is reset to 1. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onCriticalHit(CriticalHitEvent event) {
        LivingEntity attacker = event.getEntity();
        // Critical hits against a target that is not a LivingEntity are left alone.
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        if (!SkillUtils.isSkillToggled(attacker, UniqueSkills.SWORD_SAINT.get())
                && !SkillUtils.isSkillToggled(target, UniqueSkills.SWORD_SAINT.get())) return;
        // This runs at HIGHEST priority, so a later handler can still turn the critical hit back
        // on.
        event.setCriticalHit(false);
        // The multiplier is reset along with the flag, so a multiplier raised earlier does not
        // still scale the hit.
        event.setDamageMultiplier(1.0F);
    }
}
