/*
 * Server-side event hooks that let a player's active Basquias change combat. Incoming damage is
 * scaled down while the Basquias is in EMERALD_OCTO form with its cocoon above 0.5. A player's
 * melee swing at a living target triggers a claw or a dash, depending on the current form.
 */
package com.github.ixrotro.trnightmare.entity.basquias;

import com.github.ixrotro.trnightmare.config.ability.skill.BasquiasConfig;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class BasquiasEvents {
    private BasquiasEvents() {
    }

    /**
     * HIGH priority lets the reduction run before normal-priority listeners read the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Client events, non-positive damage and damage that bypasses invulnerability are left
        // untouched.
        if (victim.level().isClientSide() || event.getAmount() <= 0.0F
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        BasquiasEntity basquias = BasquiasEntity.active(victim);
        if (basquias == null || basquias.form() != BasquiasForm.EMERALD_OCTO || basquias.cocoon() <= 0.5F) return;
        BasquiasConfig cfg = BasquiasConfig.get();
        // The configured reduction is clamped to [0, 1]. For example, 0.4 turns 10 damage into 6,
        // and a value above 1 gives zero damage rather than negative damage.
        event.setAmount(event.getAmount() * (float) (1.0D - Mth.clamp(cfg.octoCocoonReduction, 0.0D, 1.0D)));
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide() || !(event.getTarget() instanceof LivingEntity target)) return;
        BasquiasEntity basquias = BasquiasEntity.active(player);
        if (basquias == null) return;
        // The claw needs an empty main hand. Because of the else-if, a single attack triggers at
        // most one of the two effects.
        if (basquias.form() == BasquiasForm.YGGDRA_ARMOR && player.getMainHandItem().isEmpty()) {
            basquias.claw(target);
        } else if (basquias.form() == BasquiasForm.GUARDIAN && player.isShiftKeyDown()) {
            basquias.dash(target);
        }
    }
}
