package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.mob.GrayroadConfig;
import com.github.ixrotro.trnightmare.entity.demon.GrayroadEntity;
import com.github.ixrotro.trnightmare.entity.demon.GrayroadSpawnEntity;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Pacifismo da Grayroad:
 *
 *   1) toda morte não cancelada é repassada a {@link GrayroadEntity#onKill};
 *   2) com {@code lashSpares} ativo, o golpe corpo a corpo de uma Grayroad ou cria nunca mata,
 *      deixa a vítima com 1 de vida.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GrayroadPacifismHandler {

    private GrayroadPacifismHandler() {
    }

    /**
     * Roda por último; repassa cada morte que não foi cancelada para a Grayroad.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled()) {
            GrayroadEntity.onKill(event.getEntity(), event.getSource());
        }
    }

    /**
     * Limita o dano de ataque corpo a corpo de uma Grayroad ou cria para que o alvo fique
     * com pelo menos 1 de vida.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        // Only direct hits count. Damage where a Grayroad is the causing but not the direct entity
        // is left alone.
        if (!(event.getSource().getDirectEntity() instanceof GrayroadEntity)
                && !(event.getSource().getDirectEntity() instanceof GrayroadSpawnEntity)) {
            return;
        }
        // This needs both the mob-attack damage type and the config switch. Other Grayroad damage
        // types can still kill.
        if (!event.getSource().is(DamageTypes.MOB_ATTACK) || !GrayroadConfig.get().lashSpares) {
            return;
        }
        LivingEntity target = event.getEntity();
        // This never raises damage. At health 5 a 12-point hit becomes 4, leaving 1. At health 1
        // or less the hit becomes 0.
        event.setNewDamage(Math.min(event.getNewDamage(), Math.max(0.0F, target.getHealth() - 1.0F)));
    }
}
