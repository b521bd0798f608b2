package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.blood.BloodRite;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Routes NeoForge events into {@link BloodRite}. All gameplay rules live in
 * the server-side engine; this class only wires the hooks and advances the
 * curse timers.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BloodRiteHandler {

    private BloodRiteHandler() {
    }

    /** Advances the rite timers on the server clock. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs on the Post phase, so the timers advance after the rest of that server tick's work.
        BloodRite.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Empties the engine's rite state on shutdown, so the next server started in the same
        // process does not begin with it.
        BloodRite.clear();
    }

    /**
     * A puppet's blow against its master is cancelled outright. Runs at HIGH
     * priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPuppetStrike(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Only the server decides this; on the client the hit passes through untouched.
        if (!victim.level().isClientSide() && BloodRite.puppetStrikesMaster(victim, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** Lets the rite boost damage from a crowned source. */
    @SubscribeEvent
    public static void onCrownedDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Runs at NORMAL, after the HIGH puppet check. A strike cancelled there never reaches this
        // handler, so it is never boosted.
        float boosted = BloodRite.crownBoost(event.getSource(), event.getAmount());
        // The amount is only written back when the engine changed it.
        if (boosted != event.getAmount()) {
            event.setAmount(boosted);
        }
    }

    /**
     * Blood pact: part of a bonded victim's wound may be shared. LOWEST so
     * earlier handlers adjust the amount first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPactDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        // shareDamage returns what the victim itself keeps. It sees the amount after the HIGH,
        // NORMAL and LOW handlers, including the crown boost.
        float kept = BloodRite.shareDamage(victim, event.getSource(), event.getAmount());
        if (kept != event.getAmount()) {
            event.setAmount(kept);
        }
    }

    /** Co-life: the healing is shared. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHeal(LivingHealEvent event) {
        LivingEntity healed = event.getEntity();
        if (!healed.level().isClientSide()) {
            // The heal amount is passed on unchanged; this handler never alters or cancels the
            // event.
            BloodRite.shareHeal(healed, event.getAmount());
        }
    }

    /** Cancels target changes the rite forbids. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity mob = event.getEntity();
        if (!mob.level().isClientSide() && BloodRite.forbiddenTarget(mob, event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true);
        }
    }

    /** The amulet's tithe, at LOW priority. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // At LOW, any handler at NORMAL or higher that cancels the death runs first, and a
        // cancelled death never reaches the tithe.
        BloodRite.tithe(event.getEntity());
    }

    /**
     * A puppeted player cannot use items or interact with blocks and
     * entities.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getEntity().level().isClientSide() && BloodRite.puppeted(event.getEntity())) {
            // Cancelling alone blocks the use. FAIL is the result reported back for the cancelled
            // click.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getEntity().level().isClientSide() && BloodRite.puppeted(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!event.getEntity().level().isClientSide() && BloodRite.puppeted(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        if (!event.getEntity().level().isClientSide() && BloodRite.puppeted(event.getEntity())) {
            // Stops a puppeted player from starting a held use, such as eating or drawing a bow.
            event.setCanceled(true);
        }
    }
}
