package com.github.ixrotro.trnightmare.ability.skill.unique.host;

import com.github.ixrotro.trnightmare.network.play2client.HostHiddenPacket;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side handlers for the Host skill: the hivemind commands, the session lifecycle, and the
 * shield around a riding player.
 *
 * A riding player can neither be affected by the world nor act on it: damage to or from it, attacks,
 * block breaking, interactions, item and experience pickup and being targeted are all cancelled.
 *
 * One exemption: a damage source flagged `BYPASSES_INVULNERABILITY` always goes through.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class HostEvents {
    private static boolean hooked;

    private HostEvents() {}

    /** Registers the skill activation hook, only once. */
    public static void hook() {
        // Every later call is a no-op, so the activation listener is registered at most once.
        if (hooked) return;
        hooked = true;

        // While riding, only the Host skill itself may be activated.
        SkillEvents.ACTIVATE_SKILL.register((instance, entity, key, mode) -> {
            // Only server players are checked. An activation whose instance is not a
            // ManasSkillInstance passes.
            if (entity instanceof ServerPlayer player && HostRide.riding(player)
                    && instance.get() instanceof ManasSkillInstance held
                    && !(held.getSkill() instanceof HostSkill)) return EventResult.interruptFalse();
            return EventResult.pass();
        });
    }

    @SubscribeEvent
    public static void onCommands(final RegisterCommandsEvent event) {
        // Each subcommand returns 1 when the session call succeeds and 0 otherwise.
        // getPlayerOrException makes them fail when the source is not a player, and "player" is a
        // single word argument.
        event.getDispatcher().register(Commands.literal("hivemind")
                .then(Commands.literal("accept").then(Commands.argument("player", StringArgumentType.word())
                        .executes(context -> HostSessions.answer(context.getSource().getPlayerOrException(),
                                StringArgumentType.getString(context, "player"), true) ? 1 : 0)))
                .then(Commands.literal("decline").then(Commands.argument("player", StringArgumentType.word())
                        .executes(context -> HostSessions.answer(context.getSource().getPlayerOrException(),
                                StringArgumentType.getString(context, "player"), false) ? 1 : 0)))
                .then(Commands.literal("consent").then(Commands.argument("player", StringArgumentType.word())
                        .executes(context -> HostSessions.consent(context.getSource().getPlayerOrException(),
                                StringArgumentType.getString(context, "player")) ? 1 : 0)))
                .then(Commands.literal("leave")
                        .executes(context -> HostSessions.leave(context.getSource().getPlayerOrException()) ? 1 : 0)));
    }

    // --- Riding protection -------------------------------------------------------------------------

    /** Cancels the event when the entity is riding, on the server. */
    private static void cancel(final LivingEntity entity, final net.neoforged.bus.api.ICancellableEvent event) {
        // The client side is never cancelled here.
        if (!entity.level().isClientSide() && HostRide.riding(entity)) event.setCanceled(true);
    }

    /**
     * HIGHEST priority, so the cancellation happens before ordinary-priority listeners see the
     * damage. Those listeners do not run on a cancelled event unless they ask to receive cancelled
     * events.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(final LivingIncomingDamageEvent event) {
        // Damage that bypasses invulnerability always goes through.
        final boolean inescapable = event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // The exemption works both ways: a bypassing source also lets a riding attacker's damage
        // through.
        if (inescapable) return;

        // Cancelled when the victim is riding, the attacker is riding, or both.
        cancel(event.getEntity(), event);

        // A riding player deals no damage either.
        if (event.getSource().getEntity() instanceof LivingEntity attacker) cancel(attacker, event);
    }

    @SubscribeEvent
    public static void onHurt(final LivingDamageEvent.Post event) {
        // Records the game time the player last took damage.
        if (event.getEntity() instanceof ServerPlayer victim && event.getNewDamage() > 0) {
            // Only damage that actually landed (more than 0) is recorded. The stamp is the level's
            // game time in ticks.
            victim.getPersistentData().putLong("trnightmare_host_hurt_at", victim.level().getGameTime());
        }
    }

    @SubscribeEvent
    public static void onAttack(final AttackEntityEvent event) {
        cancel(event.getEntity(), event);
    }

    @SubscribeEvent
    public static void onBreak(final BlockEvent.BreakEvent event) {
        cancel(event.getPlayer(), event);
    }

    @SubscribeEvent
    public static void onRightBlock(final PlayerInteractEvent.RightClickBlock event) {
        cancel(event.getEntity(), event);
    }

    @SubscribeEvent
    public static void onRightItem(final PlayerInteractEvent.RightClickItem event) {
        cancel(event.getEntity(), event);
    }

    @SubscribeEvent
    public static void onRightEntity(final PlayerInteractEvent.EntityInteract event) {
        cancel(event.getEntity(), event);
    }

    @SubscribeEvent
    public static void onPickup(final ItemEntityPickupEvent.Pre event) {
        // Pickup is blocked through setCanPickup rather than cancellation. riding() is false on
        // the client, so this only acts on the server.
        if (HostRide.riding(event.getPlayer())) event.setCanPickup(TriState.FALSE);
    }

    @SubscribeEvent
    public static void onExperience(final PlayerXpEvent.PickupXp event) {
        cancel(event.getEntity(), event);
    }

    @SubscribeEvent
    public static void onTarget(final LivingChangeTargetEvent event) {
        // A null target means the target is being cleared. That is left alone so mobs can still
        // drop a target.
        if (event.getNewAboutToBeSetTarget() != null) cancel(event.getNewAboutToBeSetTarget(), event);
    }

    /** A player who dies leaves their Host session. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(final LivingDeathEvent event) {
        // LOWEST priority, so a death cancelled by an earlier listener never reaches this handler.
        if (event.getEntity() instanceof ServerPlayer player) HostSessions.departed(player);
    }

    /** Using a race or character reset scroll frees every main-Host slot the player holds. */
    @SubscribeEvent
    public static void onReset(final net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getItem().is(TensuraMaterialItems.RACE_RESET_SCROLL.get())
                || event.getItem().is(TensuraMaterialItems.CHARACTER_RESET_SCROLL.get())) {
            // Only the main-Host slots are freed. The player stays linked as a member.
            HiveData.get(player.getServer()).clearMainHost(player.getUUID());
        }
    }

    // --- Lifecycle ---------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A player still marked as riding is released on rejoin.
        HostRide.part(player, null);
        // The ride is released before reclaim, so reclaim sees a player who is not riding.
        HostSessions.reclaim(player);
        // Tell the joining client which players are currently riding and hidden.
        for (final var other : player.getServer().getPlayerList().getPlayers()) {
            // The joining player is skipped. Having just been parted, it is not riding anyway.
            if (other != player && HostRide.riding(other)) {
                PacketDistributor.sendToPlayer(player, new HostHiddenPacket(other.getUUID(), true));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) HostSessions.departed(player);
    }

    @SubscribeEvent
    public static void onStopping(final ServerStoppingEvent event) {
        // Every online player's sessions are ended before shutdown.
        for (final var player : event.getServer().getPlayerList().getPlayers()) HostSessions.endAll(player);
    }
}
