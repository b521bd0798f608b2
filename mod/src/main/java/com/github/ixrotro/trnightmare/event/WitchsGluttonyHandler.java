/*
 * Enforces the shell and suspension states that WitchsGluttonyHelper reports through NeoForge
 * events, and routes left-hand damage and kills to the helper. Shells take no damage or healing
 * and are not targeted by their natural allies. Suspended entities cannot deal damage, take
 * targets, attack, or use entities and items. Entities are also frozen each tick until a stored
 * game time. The helper makes every state decision; these handlers only cancel events, replace
 * damage amounts or stop motion.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.WitchsGluttonyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Shell prisons: damage isolation, heal blocking, AI suppression, and frozen motion. */
@EventBusSubscriber(modid = "trnightmare")
public final class WitchsGluttonyHandler {

    private WitchsGluttonyHandler() {
    }

    /**
     * Highest priority lets shell immunity and the suspension block cancel damage before other
     * listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }

        if (WitchsGluttonyHelper.isShell(victim)) {
            event.setCanceled(true);
            return;
        }

        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }

        if (WitchsGluttonyHelper.isSuspended(attacker)) {
            event.setCanceled(true);
            return;
        }

        Optional<ManasSkillInstance> instance = WitchsGluttonyHelper.skill(attacker);
        if (instance.isEmpty() || !WitchsGluttonyHelper.isLeftHand(instance.get())) {
            return;
        }

        // Counts as melee only when the attacker is itself the direct source; a projectile or
        // other go-between makes it false.
        boolean melee = event.getSource().getDirectEntity() == attacker;
        event.setAmount(WitchsGluttonyHelper.onLeftHandAttack(instance.get(), attacker, victim, melee, event.getAmount()));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof LivingEntity killer) || killer == victim) {
            return;
        }
        WitchsGluttonyHelper.skill(killer)
                .filter(WitchsGluttonyHelper::isLeftHand)
                .ifPresent(instance -> WitchsGluttonyHelper.onLeftHandKill(killer, victim));
    }

    /**
     * Every heal to a shell is cancelled, so its health cannot rise while shelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeal(LivingHealEvent event) {
        if (WitchsGluttonyHelper.isShell(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity seeker = event.getEntity();
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target == null || seeker.level().isClientSide()) {
            return;
        }

        // A suspended seeker cannot take any new target; otherwise a shell can still be targeted,
        // except by entities the helper calls its natural allies.
        if (WitchsGluttonyHelper.isSuspended(seeker)) {
            event.setCanceled(true);
        } else if (WitchsGluttonyHelper.isShell(target) && WitchsGluttonyHelper.isNaturalAlly(seeker, target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (WitchsGluttonyHelper.isSuspended(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        if (WitchsGluttonyHelper.isSuspended(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onInteractItem(PlayerInteractEvent.RightClickItem event) {
        if (WitchsGluttonyHelper.isSuspended(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide() || !(entity instanceof LivingEntity living)) {
            return;
        }

        // getLong gives 0 when the key is absent, so entities that were never suspended leave
        // here.
        long until = living.getPersistentData().getLong("trnightmare_shell_suspend_until");
        if (until <= 0L) {
            return;
        }

        // Expiry goes by world game time: with until 1200 the entity stays frozen through tick
        // 1199, and the key is removed at 1200.
        if (living.level().getGameTime() >= until) {
            living.getPersistentData().remove("trnightmare_shell_suspend_until");
            return;
        }

        Vec3 motion = living.getDeltaMovement();
        // Horizontal and upward motion are zeroed while downward motion is kept, so a suspended
        // entity still falls; hurtMarked makes the server send the changed motion to clients.
        living.setDeltaMovement(0.0D, Math.min(motion.y, 0.0D), 0.0D);
        living.hurtMarked = true;
        // Mobs also drop their path and target every tick, so their AI can neither move them nor
        // keep a target.
        if (living instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
    }
}
