/*
 * Traces one damage hit through its stages for players who have switched tracing on, writing each
 * stage to the server log and sending it as gray chat to every online player in the enabled set.
 * toggle and setEnabled change a concurrent UUID set, and every handler checks that set through
 * shouldLog before building any text, so an empty set makes each hook return at once. The two
 * Manas hooks are registered during common setup, while NeoForge calls the annotated handlers
 * directly at HIGH and LOWEST priority. Seeing both ends of a stage shows what listeners in
 * between changed. Every handler ends in logStage, which builds the line and hands it to
 * notifyDebugPlayers.
 */
package com.github.ixrotro.trnightmare.event;

import com.mojang.logging.LogUtils;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.skill.api.EntityEvents;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.slf4j.Logger;

/**
 * Opt-in diagnostic that traces the stages of the damage pipeline. When a player
 * toggles the debug flag:
 *
 *  - we subscribe to the Manas entity damage events; and
 *  - we subscribe to the NeoForge living-damage events at several priorities,
 *    so we can see where damage was blocked or changed.
 *
 * Each line shows the target, attacker, damage type, amount and which stage saw
 * the event. Lines are sent to every player in the debug set.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DamageDebugHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A concurrent key set lets notifyDebugPlayers iterate while toggle or setEnabled change it
     * without a ConcurrentModificationException.
     */
    private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

    private DamageDebugHandler() {}

    /**
     * Toggle debug mode for a player.
     *
     * @return true if debug is now ON, false if now OFF
     */
    public static boolean toggle(ServerPlayer player) {
        // Flips membership: an absent UUID is added and true returned, and a second call removes
        // it and returns false.
        if (ENABLED.contains(player.getUUID())) {
            ENABLED.remove(player.getUUID());
            return false;
        } else {
            ENABLED.add(player.getUUID());
            return true;
        }
    }

    /**
     * Looks the set up by UUID alone, so it also answers for players who are not online.
     */
    public static boolean isEnabled(UUID playerId) {
        return ENABLED.contains(playerId);
    }

    /** Force the debug state for a player (true = on). */
    public static void setEnabled(ServerPlayer player, boolean enabled) {
        if (enabled) {
            ENABLED.add(player.getUUID());
        } else {
            ENABLED.remove(player.getUUID());
        }
    }

    // --- Manas entity damage hooks -------------------------------------------

    /** Registers the Manas entity damage hooks at common setup. */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel setup. The listeners
        // then stay registered and filter each hit through shouldLog.
        event.enqueueWork(() -> {
            EntityEvents.LIVING_PRE_DAMAGED.register((EntityEvent.LivingHurt) (entity, source, amount) -> {
                if (shouldLog(entity, source)) {
                    logStage(entity, source, amount, "pre_damaged", null);
                }
                // pass() leaves the hit to the remaining listeners, so tracing never changes how
                // damage proceeds.
                return EventResult.pass();
            });
            EntityEvents.LIVING_ON_BEING_DAMAGED.register((EntityEvent.LivingHurt) (entity, source, amount) -> {
                if (shouldLog(entity, source)) {
                    logStage(entity, source, amount, "on_being_damaged", null);
                }
                return EventResult.pass();
            });
        });
    }
    }

    // --- NeoForge living-damage hooks ----------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingHigh(LivingIncomingDamageEvent event) {
        if (!shouldLog(event.getEntity(), event.getSource())) return;
        logIncoming(event.getEntity(), event.getSource(), event.getAmount(), "incoming_high", event.isCanceled());
    }

    /**
     * receiveCanceled lets this last listener see hits canceled earlier. Cancellation is checked
     * before the amount, so a canceled hit of 0 is noted as blocked/canceled, not amount_zero.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncomingLow(LivingIncomingDamageEvent event) {
        if (!shouldLog(event.getEntity(), event.getSource())) return;
        String note = event.isCanceled() ? "blocked/canceled"
                : event.getAmount() <= 0f ? "amount_zero"
                : "passed";
        logIncoming(event.getEntity(), event.getSource(), event.getAmount(), "incoming_lowest", event.isCanceled(), note);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamagePreHigh(LivingDamageEvent.Pre event) {
        if (!shouldLog(event.getEntity(), event.getSource())) return;
        // The original damage goes in the note. For example, original=10.0 beside amount=6.00
        // means listeners that ran earlier took 4 off.
        logStage(event.getEntity(), event.getSource(), event.getNewDamage(), "damage_pre_high",
                "original=" + event.getOriginalDamage());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDamagePreLow(LivingDamageEvent.Pre event) {
        if (!shouldLog(event.getEntity(), event.getSource())) return;
        // At LOWEST, the new damage is the value left after all other Pre listeners.
        String note = event.getNewDamage() <= 0f ? "amount_zero" : "final";
        logStage(event.getEntity(), event.getSource(), event.getNewDamage(), "damage_pre_lowest", note);
    }

    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        if (!shouldLog(event.getEntity(), event.getSource())) return;
        // Post reports the damage after it was dealt; a value of 0 or below is labeled
        // no_damage_applied.
        logStage(event.getEntity(), event.getSource(), event.getNewDamage(), "damage_post",
                event.getNewDamage() <= 0f ? "no_damage_applied" : "damage_applied");
    }

    // --- Helpers -------------------------------------------------------------

    private static void logIncoming(LivingEntity target, DamageSource source, float amount, String stage, boolean canceled) {
        // Turns the canceled flag into a note. The six-argument form hands only the note to
        // logStage, so the canceled state shows in the line only as that text.
        logIncoming(target, source, amount, stage, canceled, canceled ? "blocked/canceled" : null);
    }

    private static void logIncoming(LivingEntity target, DamageSource source, float amount, String stage, boolean canceled, String note) {
        logStage(target, source, amount, stage, note);
    }

    /** Log if either the target or the attacker has debug enabled. */
    private static boolean shouldLog(LivingEntity target, DamageSource source) {
        // With no one tracing, this returns before any instanceof checks or lookups.
        if (ENABLED.isEmpty()) return false;
        if (target instanceof ServerPlayer sp && ENABLED.contains(sp.getUUID())) return true;
        // The causing entity counts too, so a player tracing their own attacks sees hits on mobs
        // as well as hits on themselves.
        return source.getEntity() instanceof ServerPlayer attacker && ENABLED.contains(attacker.getUUID());
    }

    private static void logStage(LivingEntity target, DamageSource source, float amount, String stage, String note) {
        // Damage types without a registry key fall back to minecraft:unknown rather than failing.
        ResourceLocation typeId = source.typeHolder().unwrapKey()
                .map(key -> key.location())
                .orElse(ResourceLocation.withDefaultNamespace("unknown"));
        String attacker = source.getEntity() != null ? source.getEntity().getName().getString() : "none";

        // Yields, e.g., "[DamageDebug] damage_post | target=Zombie attacker=Skeleton
        // type=minecraft:arrow amount=6.00 | damage_applied".
        String line = String.format(
                "[DamageDebug] %s | target=%s attacker=%s type=%s amount=%.2f%s",
                stage,
                target.getName().getString(),
                attacker,
                typeId,
                amount,
                note != null ? " | " + note : ""
        );

        LOGGER.info(line);
        notifyDebugPlayers(target, line);
    }

    private static void notifyDebugPlayers(LivingEntity context, String line) {
        MinecraftServer server = context.getServer();
        // With no server, such as on a client-side entity, only the log line above is written.
        if (server == null) return;
        Component msg = Component.literal(line).withStyle(ChatFormatting.GRAY);
        // Every enabled player gets every traced line, not only the players involved; players who
        // are offline resolve to null and are skipped.
        for (UUID id : ENABLED) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                player.sendSystemMessage(msg);
            }
        }
    }
}
