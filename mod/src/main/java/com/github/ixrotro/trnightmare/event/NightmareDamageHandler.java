package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.util.damage.NuclearDamageHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Hooks for TR Nightmare's void and nuclear damage: such hits are uncancelled and clear the
 * post-attack invulnerability window, and the matching resistance is applied to the damage
 * in {@link LivingDamageEvent.Pre}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NightmareDamageHandler {

    private NightmareDamageHandler() {}

    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Void and nuclear damage are handled the same way here.
        if (VoidDamageHelper.isVoidDamage(source) || NuclearDamageHelper.isNuclear(source)) {
            event.setCanceled(false);
            // Post-attack invulnerability would block every hit after the first;
            // clearing it lets per-tick damage land every tick.
            event.getContainer().setPostAttackInvulnerabilityTicks(0);
        }
    }

    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        DamageSource source = event.getSource();
        // Void is checked first, so a source that counts as both gets only void resistance.
        // Resistance applies to getNewDamage, so changes made earlier in Pre are kept.
        if (VoidDamageHelper.isVoidDamage(source)) {
            float clamped = VoidDamageHelper.applyVoidResistance(event.getEntity(), event.getNewDamage());
            event.setNewDamage(clamped);
        } else if (NuclearDamageHelper.isNuclear(source)) {
            float clamped = NuclearDamageHelper.applyNuclearResistance(event.getEntity(), event.getNewDamage());
            event.setNewDamage(clamped);
        }
    }
}
