package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.flame.ParadoxFlameHelper;
import com.github.ixrotro.trnightmare.ability.flame.VirtualWorldHelper;
import com.github.ixrotro.trnightmare.util.damage.NuclearDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Applies the Paradox flame riders to outgoing flame damage.
 *
 * <ul>
 *   <li><b>Paradox On-Hit:</b> on {@link LivingIncomingDamageEvent} (LOW priority), when the
 *       attacker has Paradox active and the damage counts as flame damage, the target's fire is
 *       cleared and the Paradox on-hit effect is applied.</li>
 *   <li><b>Flame SpiritualHealth:</b> on {@link LivingDamageEvent.Post}, when the attacker has
 *       Paradox active, the dealt damage is passed to
 *       {@link VirtualWorldHelper#applyFlameSpiritual}.</li>
 *   <li><b>Nuclear damage:</b> nuclear damage sources reduce the target's max health.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ParadoxFlameHandler {

    private ParadoxFlameHandler() {}

    /**
     * Low priority runs after default listeners; if one cancels the event, this hook never runs.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Only damage with a living source entity counts; flame with no attacker is ignored.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity le ? le : null;
        if (attacker == null) return;
        if (!ParadoxFlameHelper.isParadoxActive(attacker)) return;
        // Black flame counts as flame damage only when the attacker qualifies for it.
        boolean hasBelial = ParadoxFlameHelper.includeBlackFlame(attacker);
        if (!ParadoxFlameHelper.isFlameDamage(source, hasBelial)) return;
        // Clear the target's fire before applying the Paradox on-hit effect.
        target.setRemainingFireTicks(0);
        ParadoxFlameHelper.applyParadoxOnHit(target, attacker);
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        LivingEntity attacker = source.getEntity() instanceof LivingEntity le ? le : null;
        if (attacker == null) return;
        // In Post this is the damage actually dealt after all reductions.
        float amount = event.getNewDamage();
        // No flame check here; every hit by a Paradox-active attacker passes its source and amount
        // on.
        if (ParadoxFlameHelper.isParadoxActive(attacker)) {
            VirtualWorldHelper.applyFlameSpiritual(attacker, target, source, amount);
        }
        // Nuclear damage types also reduce the target's max health.
        if (NuclearDamageHelper.isNuclear(source)) {
            NuclearDamageHelper.applyMaxHpReduction(target, amount);
        }
    }
}
