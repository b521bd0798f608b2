package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.blood.BloodTechnique;
import com.github.ixrotro.trnightmare.ability.magic.blood.ConvergenceMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;
import com.github.ixrotro.trnightmare.gear.BloodWeaponItem;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Routes NeoForge events into {@link BloodTechnique}. This class only decides
 * when a technique takes effect; the rules live in the engine.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BloodTechniqueHandler {

    /** Set while the splash damage is being dealt so it cannot re-trigger the strike. */
    private static boolean echoing;

    private BloodTechniqueHandler() {
    }

    /** Advances the technique clocks on the server tick. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        BloodTechnique.tickAll(event.getServer());
    }

    /**
     * The Converged Blow. At HIGH priority the stored charges are spent to
     * amplify the hit, a share of it splashes onto nearby enemies, and a burst
     * is drawn at the victim.
     *
     * Only the wielder's own direct strike counts ({@code getDirectEntity}
     * rules out projectiles and indirect sources), and only while a blood
     * weapon is actually wielded in the main hand.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onConvergedStrike(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // The flag is set only while splash hurts are dealt below. Each of those hurts fires this
        // event again, and without the check each one would spend more charges and splash again.
        if (echoing || !(victim.level() instanceof ServerLevel sl)) {
            return;
        }
        DamageSource source = event.getSource();
        // The direct entity must be the attacker, so projectiles and indirect damage never trigger
        // the blow. A self-hit is also ignored.
        if (!(source.getEntity() instanceof Player attacker)
                || source.getDirectEntity() != attacker
                || attacker == victim) {
            return;
        }
        // Only a blood-drain hit or a plain player attack.
        if (!(source.is(TensuraDamageTypes.BLOOD_DRAIN) || source.is(DamageTypes.PLAYER_ATTACK))) {
            return;
        }
        // The main-hand item must be a blood weapon wielded by the attacker.
        if (!BloodWeaponItem.isWieldedBy(attacker.getMainHandItem(), attacker)) {
            return;
        }
        // Charges are spent here at HIGH priority. They are gone even if a later handler cancels
        // the hit or the shell absorbs it.
        int carried = BloodTechnique.consumeCharges(attacker);
        if (carried <= 0) {
            return;
        }
        NightmareBloodTechniqueConfig.Convergence c = NightmareBloodTechniqueConfig.get().Convergence;

        float amplified = (float) (event.getAmount() * ConvergenceMagic.meleeDamage(carried));
        event.setAmount(amplified);
        Vec3 centre = victim.getBoundingBox().getCenter();

        // A negative radius or share in the config is clamped to 0, which turns the splash off.
        double radius = Math.max(0.0, c.meleeBurstRadius);
        // The splash is a share of the amplified hit. For example, 20 damage with a share of 0.25
        // deals 5 to each nearby enemy.
        float arc = (float) (amplified * Math.max(0.0, c.meleeBurstShare));
        if (radius > 0.0 && arc > 0.0F) {
            DamageSource ray = attacker.damageSources()
                    .source(TensuraDamageTypes.BLOOD_RAY, null, attacker);
            // The box is only a broad query. The predicate keeps mobs whose box centre lies within
            // the radius, measured centre to centre.
            AABB reach = new AABB(centre, centre).inflate(radius);
            echoing = true;
            try {
                for (LivingEntity mob : sl.getEntitiesOfClass(LivingEntity.class, reach, e ->
                        e != victim && BloodTechnique.enemy(attacker, e)
                        && e.getBoundingBox().getCenter().distanceToSqr(centre) <= radius * radius)) {
                    BloodTechnique.hurt(mob, ray, arc);
                }
            } finally {
                // Reset in finally, so a hurt that throws cannot leave the strike disabled for
                // good.
                echoing = false;
            }
        }

        // The burst size grows with the spent charges and is never below 1. With radius 4 and 3
        // charges, the size is 4 × (0.6 + 0.6) = 4.8. The seed changes with each tick and each
        // victim.
        BloodTechnique.burst(sl, centre, (float) Math.max(1.0, radius * (0.6 + 0.2 * carried)),
                sl.getGameTime() * 11L + victim.getId());
        sl.playSound(null, centre.x, centre.y, centre.z, SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH,
                SoundSource.PLAYERS, 1.4F, 0.5F);
        sl.playSound(null, centre.x, centre.y, centre.z, SoundEvents.HONEY_BLOCK_BREAK,
                SoundSource.PLAYERS, 1.4F, 0.6F);
    }

    /**
     * The Flow's Shell. Runs at LOW priority so earlier handlers adjust or
     * cancel the hit first; if the shell absorbs the remaining damage, the hit
     * is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onShellHit(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel)) {
            return;
        }
        if (!BloodTechnique.shelled(victim)) {
            return;
        }
        // Sees the amount after all earlier handlers, including the converged amplification.
        // Cancelling here also keeps the LOWEST handlers, such as the pact split, from ever seeing
        // the hit.
        if (BloodTechnique.absorb(victim, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }
}
