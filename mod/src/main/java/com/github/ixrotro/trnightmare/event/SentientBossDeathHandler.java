/*
 * On a sentient boss's server-side death, flags its EP to skip the usual drop. If a player is the
 * killer and the boss definition enables EP, it grants that player a tenth of the boss EP as
 * magicule and as aura. The skip flags are set before any killer check, so the drop is suppressed
 * for non-player or missing killers too.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Suppresses the normal EP drop of sentient bosses and instead grants a player killer
 * 10% of the boss EP as magicule and aura.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SentientBossDeathHandler {

    private SentientBossDeathHandler() {}

    @SubscribeEvent
    public static void onSentientBossDeath(final LivingDeathEvent event) {
        final LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide() || !(dead instanceof AbstractTrNightmareSentientBossEntity boss)) {
            return;
        }

        TensuraStorages.getExistenceFrom(dead).setSkippingEPDrop(true);
        // Both the Tensura existence storage and the legacy EP capability get the flag.
        TensuraEPCapability.setSkippingEPDrop(dead, true);

        final LivingEntity killer = resolveKiller(event.getSource());
        if (!(killer instanceof ServerPlayer player)) {
            return;
        }
        final SentientBossDefinition def = boss.publicDefinition();
        if (!def.shouldApplyEp()) {
            return;
        }
        // The larger of maxEp and minEp is used; e.g. a max of 2,000,000 yields 200,000 magicule
        // and 200,000 aura, while anything under one million grants nothing.
        final double bossEp = Math.max(def.maxEp(), def.minEp());
        if (bossEp < 1_000_000D) {
            return;
        }
        final double grant = bossEp * 0.1D;
        if (grant <= 0.0D) {
            return;
        }
        EnergyHelper.gainMagicule(player, grant, EnergyHelper.GainType.NORMAL);
        EnergyHelper.gainAura(player, grant, EnergyHelper.GainType.NORMAL);
    }

    /**
     * Prefers the causing entity and falls back to the direct one; returns null when neither is
     * living.
     */
    private static LivingEntity resolveKiller(final DamageSource source) {
        if (source.getEntity() instanceof LivingEntity living) {
            return living;
        }
        if (source.getDirectEntity() instanceof LivingEntity living) {
            return living;
        }
        return null;
    }
}
