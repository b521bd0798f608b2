package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMilimWrathEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Enforces the spar contract: when player and Milim are sparring, any damage that would bring the
 * player HP to or below 20% max HP clamps them to 20% and ends the spar as a win.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class MilimSparHandler {

    private static final float SPAR_FLOOR = 0.20F;

    private MilimSparHandler() {}

    /**
     * Runs at LOWEST so the clamp applies to the final damage after other handlers have changed
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide()) return;

        DamageSource src = event.getSource();
        if (!(src.getEntity() instanceof TrSentientBossMilimWrathEntity milim)) return;
        if (!milim.isSparringWith(player)) return;

        // For example, at 40 max HP the floor is 8. A player at 12 HP taking 10 would drop to 2,
        // so the damage is cut to 4.
        float minAllowed = player.getMaxHealth() * SPAR_FLOOR;
        float hpAfter = player.getHealth() - event.getNewDamage();
        // Landing exactly on the floor also counts as a win.
        if (hpAfter > minAllowed) return;

        // If health is already at or below the floor, the damage is clamped to 0.
        event.setNewDamage(Math.max(0f, player.getHealth() - minAllowed));
        milim.endSparWon(player);
    }
}
