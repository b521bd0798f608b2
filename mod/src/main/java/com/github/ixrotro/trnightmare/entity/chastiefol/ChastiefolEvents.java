package com.github.ixrotro.trnightmare.entity.chastiefol;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.ChastiefolConfig;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Event hooks for {@link ChastiefolEntity}: cleave, guard, cushion, shelter and kill credit. */
@EventBusSubscriber(modid = "trnightmare")
public final class ChastiefolEvents {
    private ChastiefolEvents() {
    }

    /**
     * A clothed attacker's melee hits cleave, a clothed owner shrugs off
     * incoming hits, a guardian may parry a blow outright, a pillow cushions
     * it, and a nearby garden may shelter the victim.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Server side only. Zero or negative damage is ignored.
        if (entity.level().isClientSide() || event.getAmount() <= 0.0F) {
            return;
        }
        // Offense: a clothed attacker's own melee strikes also cleave.
        if (event.getSource().getDirectEntity() instanceof LivingEntity attacker
                && event.getSource().getEntity() == attacker
                && event.getSource().is(DamageTypes.PLAYER_ATTACK)) {
            ChastiefolEntity clothed = ChastiefolEntity.active(attacker);
            if (clothed != null && clothed.clothed()) {
                clothed.cleave(entity, event.getAmount());
            }
        }
        ChastiefolEntity outfit = ChastiefolEntity.active(entity);
        if (outfit != null) {
            // Order matters. Shrug reduces first, and parry and cushion see the reduced amount. A
            // parry cancels and returns, so no garden is consulted.
            if (outfit.clothed()) {
                event.setAmount(outfit.shrug(event.getSource(), event.getAmount()));
            }
            if (outfit.form() == ChastiefolForm.GUARDIAN
                    && outfit.parry(event.getSource(), event.getAmount())) {
                event.setCanceled(true);
                return;
            }
            if (outfit.form() == ChastiefolForm.PILLOW) {
                float cushioned = outfit.cushion(event.getSource(), event.getAmount());
                if (cushioned > 0.0F) {
                    // The floor at zero keeps the amount from going negative.
                    event.setAmount(Math.max(0.0F, event.getAmount() - cushioned));
                }
            }
        }
        // Passive protection: the first surrounding garden that absorbs
        // anything takes the hit.
        for (ChastiefolEntity caster : ChastiefolEntity.gardensAround(entity)) {
            float absorbed = caster.shelter(entity, event.getSource(), event.getAmount());
            if (absorbed > 0.0F) {
                event.setAmount(Math.max(0.0F, event.getAmount() - absorbed));
                break;
            }
        }
    }

    /** Shift-attacking with a guardian summon seizes the target. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        net.minecraft.world.entity.player.Player player = event.getEntity();
        if (player.level().isClientSide() || !player.isShiftKeyDown()) {
            return;
        }
        if (!(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        ChastiefolEntity summon = ChastiefolEntity.active(player);
        if (summon != null && summon.form() == ChastiefolForm.GUARDIAN) {
            summon.grab(target);
        }
    }

    /** Kills made directly by a Chastiefol count toward its player owner's progress. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Credit needs the Chastiefol as the direct entity and a player as the causing entity.
        // Each death adds one.
        if (event.getSource().getDirectEntity() instanceof ChastiefolEntity
                && event.getSource().getEntity() instanceof Player owner) {
            LevelFiveProgress.add(owner, "trnightmare_chastiefol_kills", 1);
        }
    }

    /** While cushioning, knockback is scaled by the configured pillow factor. */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        ChastiefolEntity outfit = ChastiefolEntity.active(entity);
        if (outfit != null && outfit.cushioning()) {
            // The clamp to 0..1 means the config can only weaken knockback. At 0, knockback is
            // removed.
            event.setStrength(event.getStrength()
                    * (float) Mth.clamp(ChastiefolConfig.get().pillowGuardKnockback, 0.0D, 1.0D));
        }
    }
}
