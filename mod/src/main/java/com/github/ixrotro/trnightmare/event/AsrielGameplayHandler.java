/*
 * Routes server-side game events to the Asriel skill logic in AsrielCore and to the presence
 * bookkeeping in AsrielPresence. Each player tick drives AsrielCore.tick for players who hold the
 * skill. Incoming-damage, swing and post-damage events feed its attacker checks, its on-attack
 * hook and its debuffs. The death of an awakened entity is cancelled and restoreLife runs instead.
 * Presence state is dropped for one player at logout and entirely when the server stops.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielCore;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielPresence;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class AsrielGameplayHandler {

    /**
     * Period of the refresh flag passed to AsrielCore.tick. The flag is true when tickCount is a
     * multiple of 20, so it fires once a second per player.
     */
    private static final int PRESENCE_REFRESH_TICKS = 20;

    private AsrielGameplayHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ManasSkillInstance instance = AsrielDreemurrSkill.instance(player);
        if (instance != null) {
            AsrielCore.tick(instance, player, player.tickCount % PRESENCE_REFRESH_TICKS == 0);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        // Self-hits are skipped, so only a qualifying attacker hitting someone else has its damage
        // source handed to makeUnstoppable.
        if (attacker == event.getEntity() || !AsrielCore.isUnstoppableAttacker(attacker)) return;

        AsrielCore.makeUnstoppable(event.getSource());
    }

    /**
     * With receiveCanceled, this listener also sees hits that another listener already cancelled.
     * AsrielCore.onAttacked therefore hears of every attempt, blocked or not.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onAttemptedHit(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Sources tagged as bypassing invulnerability are never reported as attacks.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;

        // Credits the causing entity and falls back to the direct entity when there is none, as
        // with a projectile that has no recorded shooter. Both may be null.
        AsrielCore.onAttacked(event.getEntity(), source.getEntity() != null ? source.getEntity() : source.getDirectEntity());
    }

    /**
     * Reports melee swings at living targets even when the attack event was cancelled, so the
     * attempt counts before any damage is worked out.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onAttackSwing(AttackEntityEvent event) {
        if (!(event.getTarget() instanceof LivingEntity target)) return;

        AsrielCore.onAttacked(target, event.getEntity());
    }

    @SubscribeEvent
    public static void onDamageDealt(LivingDamageEvent.Post event) {
        Entity attacker = event.getSource().getEntity();
        LivingEntity target = event.getEntity();
        // Only real damage on the server counts. Zero or negative final damage and self-hits never
        // trigger the debuffs.
        if (event.getNewDamage() <= 0.0F || attacker == target || target.level().isClientSide()) return;

        if (AsrielCore.isUnstoppableAttacker(attacker)) {
            AsrielCore.applyAttackDebuffs(target);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || !AsrielDreemurrSkill.isAwakened(entity)) return;

        // Cancelling the death event keeps the entity alive, and restoreLife then runs on that
        // same entity.
        event.setCanceled(true);
        AsrielCore.restoreLife(entity);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only server players have their presence state removed here.
            AsrielPresence.onLogout(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears all of AsrielPresence's state at server stop, not just one player's as at logout.
        AsrielPresence.clear();
    }
}
