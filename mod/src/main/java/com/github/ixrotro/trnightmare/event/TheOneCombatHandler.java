package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineSkill;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Two combat rules for The One (see {@link GalatineSkill#isTheOne}), each toggled in the Galatine config:
 *  1. Immune to fire damage — vanilla fire and Tensura fire/heat sources are cancelled on incoming.
 *  2. Its own fire/heat hits get at least {@link #NULLIFICATION_BYPASS} resistance bypass.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TheOneCombatHandler {

    /**
     * Applied through Math.max, so a source that already bypasses more keeps its higher level.
     */
    private static final float NULLIFICATION_BYPASS = 2.0f;

    private TheOneCombatHandler() {}

    // Priority HIGH to cancel fire dmg before lower-priority consumers read it
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFlameImmunity(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Cancelling and clearing fire happen only on the server.
        if (victim.level().isClientSide()) return;
        if (!GalatineHelper.cfg().theOneFlameImmunity) return;
        if (!GalatineSkill.isTheOne(victim)) return;

        DamageSource src = event.getSource();
        // Includes the vanilla fire tag, so lava, burning and similar vanilla fire are also
        // blocked.
        boolean isFire = TensuraDamageHelper.isFireDamage(src)
                || TensuraDamageHelper.isHeat(src)
                || src.is(DamageTypeTags.IS_FIRE);
        if (isFire) {
            // Cancelling stops only this hit. clearFire also ends the burning state, so fire ticks
            // do not keep coming.
            event.setCanceled(true);
            victim.clearFire();
        }
    }

    // Priority HIGHEST + receiveCanceled so the bypass is set before other handlers see the damage.
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        if (!(src.getEntity() instanceof LivingEntity attacker)) return;
        if (attacker == event.getEntity()) return; // self-inflicted damage, no bypass
        if (!GalatineHelper.cfg().theOneBypassNullification) return;
        if (!GalatineSkill.isTheOne(attacker)) return;

        // Unlike the immunity check, the vanilla fire tag is not included, so only Tensura fire or
        // heat qualifies.
        boolean isFire = TensuraDamageHelper.isFireDamage(src)
                || TensuraDamageHelper.isHeat(src);
        if (!isFire) return;

        // Only a TensuraDamageSource carries a resistance bypass level; other sources pass through
        // unchanged.
        if (src instanceof TensuraDamageSource tds) {
            tds.tensura$setResistanceBypassLevel(Math.max(tds.tensura$getResistanceBypassLevel(), NULLIFICATION_BYPASS));
        }
    }
}
