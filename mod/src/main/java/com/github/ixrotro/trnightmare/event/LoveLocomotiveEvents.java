/*
 * Applies the Love Locomotive defensive effects by listening to incoming damage and projectile
 * impacts. While REFLECTION is active, incoming damage is cancelled and a living attacker takes
 * 150% of it back. Projectiles that hit the holder are reversed and sped up. INTANGIBLE cancels
 * incoming damage outright. A persistent "LoveReflectPrimed" flag turns into REFLECTION on the
 * next damage the entity receives.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Both damage handlers listen to the same LivingIncomingDamageEvent, and either one can cancel it
 * on its own.
 */
@EventBusSubscriber(modid = "trnightmare")
public class LoveLocomotiveEvents {

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        
        // Prime Reflective Love Shield on trigger
        if (entity.getPersistentData().getBoolean("LoveReflectPrimed")) {
            // The prime flag is used up the first time damage comes in. The effect is added before
            // the check below, so the hit that triggers the shield is also cancelled and
            // reflected.
            entity.getPersistentData().remove("LoveReflectPrimed");
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.REFLECTION, 600, 0)); // 30 seconds
            if (entity instanceof Player player) {
                player.sendSystemMessage(Component.literal("Love Locomotive: Reflective Love Shield activated!"));
            }
        }

        // With REFLECTION active, all incoming damage is cancelled, including damage with no
        // attacker, such as falls or fire.
        if (entity.hasEffect(NightmareMobEffects.REFLECTION)) {
            var source = event.getSource();
            var attacker = source.getEntity();
            
            // Reflect melee damage
            if (attacker instanceof LivingEntity livingAttacker && attacker != entity
                    && !source.is(DamageTypes.THORNS)) {
                // Deal 150% of the incoming damage back to the attacker
                livingAttacker.hurt(entity.damageSources().thorns(entity), event.getAmount() * 1.5f);
                if (entity instanceof Player player) {
                    player.sendSystemMessage(Component.literal("Reflected damage!"));
                }
            }
            
            // Invalidate original damage
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDamageTaken(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // INTANGIBLE cancels every incoming hit and sends a chat line to a player on each one.
        if (entity.hasEffect(NightmareMobEffects.INTANGIBLE)) {
            event.setCanceled(true);
            if (entity instanceof Player player) {
                player.sendSystemMessage(Component.literal("You are intangible!"));
            }
        }
    }

    @SubscribeEvent
    public static void onProjectileHit(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit) {
            if (hit.getEntity() instanceof LivingEntity target) {
                if (target.hasEffect(NightmareMobEffects.REFLECTION)) {
                    // Send the projectile back faster
                    var proj = event.getProjectile();
                    // Scaling by −1.5 reverses the direction and raises the speed by half. A
                    // velocity of (0, 0, 2) becomes (0, 0, −3).
                    proj.setDeltaMovement(proj.getDeltaMovement().scale(-1.5)); // 150% speed
                    // Making the target the owner credits later hits from the returned projectile
                    // to the reflector.
                    proj.setOwner(target);
                    proj.setPos(target.getEyePosition());
                    if (target instanceof Player player) {
                        player.sendSystemMessage(Component.literal("Reflected projectile!"));
                    }
                    // Cancelling the impact stops the projectile from hitting the target, so it
                    // keeps flying on its new course.
                    event.setCanceled(true);
                }
            }
        }
    }
}
