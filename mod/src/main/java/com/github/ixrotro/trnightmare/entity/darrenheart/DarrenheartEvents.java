/*
 * Server-side hooks that let an active Darrenheart companion change what happens to its owner.
 * Both handlers find the companion with DarrenheartEntity.active and act only when it is in a
 * matching form. The damage handler runs at HIGH priority. In YGGDRA_PLATE form it cancels fall
 * damage while kickGuard() returns true, and otherwise scales the damage down. In GUARDIAN form,
 * shift-attacking a living target makes the companion pounce on it.
 */
package com.github.ixrotro.trnightmare.entity.darrenheart;

import com.github.ixrotro.trnightmare.config.ability.skill.DarrenheartConfig;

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
public final class DarrenheartEvents {

    private DarrenheartEvents() {}

    // Plate: cancel guarded fall damage, otherwise cut incoming damage.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs only on the server; hits of zero or less pass through untouched.
        if (entity.level().isClientSide() || event.getAmount() <= 0.0F) {
            return;
        }
        DarrenheartEntity dh = DarrenheartEntity.active(entity);
        if (dh == null || dh.form() != DarrenheartForm.YGGDRA_PLATE) {
            return;
        }
        // The fall check comes first, so a guarded fall is cancelled outright instead of only
        // being reduced.
        if (event.getSource().is(DamageTypeTags.IS_FALL) && dh.kickGuard()) {
            event.setCanceled(true);
            return;
        }
        if (!event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // The configured reduction is clamped to 0..1, so 0.3 turns 10 damage into 7 and an
            // out-of-range setting can neither heal nor amplify. Sources tagged as bypassing
            // invulnerability keep their full amount.
            event.setAmount(event.getAmount() * (float) (1.0 - Mth.clamp(DarrenheartConfig.get().plateDamageReduction, 0.0, 1.0)));
        }
    }

    // Guardian: shift-attacking makes the companion pounce at the struck mob.
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide() || !player.isShiftKeyDown() || !(event.getTarget() instanceof LivingEntity living)) {
            return;
        }
        DarrenheartEntity dh = DarrenheartEntity.active(player);
        if (dh != null && dh.form() == DarrenheartForm.GUARDIAN) {
            dh.pounce(living);
        }
    }

}
