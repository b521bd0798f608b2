package com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt;

import com.github.ixrotro.trnightmare.config.ability.skill.HerrittLordConfig;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittArrowEntity;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Herritt, Lord of the Mind — event wiring.
 *  - Herritt arrows shot by a holder of the skill deal damage scaled by the configured multiplier.
 *  - Death/logout release the doll army and dissolve the phantoms; a dimension change releases the
 *    doll army.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class HerrittLordEvents {

    private HerrittLordEvents() {
    }

    /** Whether the player has the Herritt skill. */
    private static boolean holds(Player player) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill(ResourceLocation.fromNamespaceAndPath("trnightmare", "herritt_lord_of_the_mind"))
                .isPresent();
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Server only, and only when the arrow itself is the direct damage source.
        if (event.getEntity().level().isClientSide()
                || !(event.getSource().getDirectEntity() instanceof HerrittArrowEntity arrow)) {
            return;
        }
        // Herritt arrows owned by non-holders, or with no player owner, keep their damage.
        if (arrow.getOwner() instanceof Player owner && holds(owner)) {
            // The multiplier is floored at 0: with 1.5, 10 damage becomes 15, and a negative value
            // gives 0.
            event.setAmount(event.getAmount()
                    * (float) Math.max(0.0, HerrittLordConfig.get().mindAuthority.herrittDamageMultiplier));
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only player deaths release dolls and dissolve phantoms.
        if (event.getEntity() instanceof ServerPlayer player) {
            HerrittDolls.releaseAll(player);
            HerrittIllusions.vanishAll(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            HerrittDolls.releaseAll(player);
            HerrittIllusions.vanishAll(player);
            // Also drops the ward cadence and the nightmare state for this player.
            HerrittLordPowers.forget(player.getUUID());
        }
    }

    /** Changing dimension releases the doll army and resets the nightmare state. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Phantoms are not dissolved on a dimension change.
            HerrittDolls.releaseAll(player);
            HerrittNightmare.forget(player.getUUID());
        }
    }

    /** Clears all per-player state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This also drops doll tracking without releasing the puppets.
        HerrittLordPowers.clear();
    }
}
