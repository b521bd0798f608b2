package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.space.star.StellarMagic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stellar magic's lifecycle + game mechanics.
 *
 * <ul>
 *   <li>{@link ServerTickEvent.Post} -- {@link StellarMagic#tickAll}.</li>
 *   <li>{@link ServerStoppingEvent} -- {@link StellarMagic#clear}.</li>
 *   <li>{@link LivingFallEvent} -- cancels fall damage for entities {@link StellarMagic#safeFall} allows.</li>
 *   <li>{@link LivingDamageEvent.Post} -- sparkle on damage dealt by a blessed attacker.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class StellarMagicHandler {

    private StellarMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Stellar magic state advances once per server tick.
        StellarMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears stellar state on shutdown so it doesn't outlive the server.
        StellarMagic.clear();
    }

    /** Entities marked safe by stellar magic take no fall damage. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (StellarMagic.safeFall(event.getEntity())) {
            // Both the distance and the multiplier are zeroed, so no fall damage remains.
            event.setDistance(0.0F);
            event.setDamageMultiplier(0.0F);
        }
    }

    /**
     * Melee or projectile damage from a blessed attacker triggers a sparkle on the victim, aimed along the hit
     * direction. Fires only when the damage actually applied ({@code newDamage > 0}).
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        var victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        // Post fires after reductions; a final amount of 0 means the hit was fully absorbed, so it
        // gets no sparkle.
        if (event.getNewDamage() <= 0.0F) return;
        var source = event.getSource();
        // Hits with no living attacker, and self-hits, are skipped.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) return;
        if (!StellarMagic.blessed(attacker)) return;
        Entity direct = source.getDirectEntity();
        if (direct == attacker && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))) {
            // Aimed from the attacker's eyes to the victim's centre.
            StellarMagic.sparkle(level, attacker, victim, victim.getBoundingBox().getCenter().subtract(attacker.getEyePosition()));
        } else if (direct instanceof Projectile proj) {
            Vec3 dir = proj.getDeltaMovement();
            // A near-still projectile has no usable heading; aim from the projectile to the victim instead.
            if (dir.lengthSqr() < 1.0E-4) dir = victim.getBoundingBox().getCenter().subtract(proj.position());
            // Any other direct entity, neither the attacker nor a projectile, gives no sparkle.
            StellarMagic.sparkle(level, attacker, victim, dir);
        }
    }
}
