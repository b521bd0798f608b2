/*
 * Turns a one-shot primed flag into a timed reflection shield against incoming damage and
 * projectile hits. A LoveReflectPrimed flag in an entity's persistent data is used up by the next
 * incoming damage and turned into a 600-tick Reflection effect. While the effect lasts, damage
 * from a living attacker is sent back at 1.5 times its amount as thorns damage, and the original
 * hit is cancelled. Projectiles that strike the entity are reversed, handed to it as owner, and
 * their impact is cancelled.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LoveLocomotiveEvents {

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        var entity = event.getEntity();

        if (entity.getPersistentData().getBoolean("LoveReflectPrimed")) {
            // The flag is removed before the effect is added, so each priming fires once. The hit
            // that fires it then meets the effect check below and is already shielded.
            entity.getPersistentData().remove("LoveReflectPrimed");
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.REFLECTION, 600, 0));
            if (entity instanceof Player player) {
                player.sendSystemMessage(Component.literal("Love Locomotive: Reflective Love Shield activated!"));
            }
        }

        if (entity.hasEffect(NightmareMobEffects.REFLECTION)) {
            // Reflect the damage back
            DamageSource source = event.getSource();
            // Self-inflicted damage, damage without an attacker and thorns damage (such as a
            // reflected hit) are not reflected, but they are still cancelled below.
            if (source.getEntity() instanceof LivingEntity attacker && attacker != entity
                    && !source.is(DamageTypes.THORNS)) {
                // The reflected hit uses a thorns source, which the THORNS check above skips, so
                // two reflecting entities do not bounce one hit back and forth. For example, a
                // 10-damage hit deals 15 to the attacker.
                attacker.hurt(entity.damageSources().thorns(entity), event.getAmount() * 1.5f);
                if (entity instanceof Player player) {
                    player.sendSystemMessage(Component.literal("Reflected damage!"));
                }
            }

            // Every incoming hit is dropped while the effect lasts, whether or not it was
            // reflected.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onProjectileHit(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hitResult)) return;
        if (!(hitResult.getEntity() instanceof LivingEntity target)) return;

        if (!target.hasEffect(NightmareMobEffects.REFLECTION)) return;

        var projectile = event.getProjectile();
        // Negating and scaling by 1.5 sends the projectile back faster. For example, motion (0, 0,
        // 2) becomes (0, 0, -3).
        var motion = projectile.getDeltaMovement().scale(-1.5);
        projectile.setDeltaMovement(motion);
        projectile.setOwner(target); // Mark the reflector as the owner
        // The projectile restarts from the target's eye position, so it begins its return flight
        // from the reflector.
        projectile.setPos(target.getEyePosition());

        if (target instanceof Player player) {
            player.sendSystemMessage(Component.literal("Reflected projectile!"));
        }
        // Cancelling the impact keeps the projectile from hitting the target, so it flies on with
        // the new motion.
        event.setCanceled(true);
    }
}
