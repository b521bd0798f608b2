/*
 * Server-side listeners, registered automatically on the mod's event bus, that link two vanilla
 * events to the Tusk skill. Armour wear from a bare-handed attacker with Nail Spin active is
 * multiplied by a config factor. Finishing a milk bucket calls into the skill's clip cooldown.
 */
package com.github.ixrotro.trnightmare.entity.tusk;

import com.github.ixrotro.trnightmare.ability.skill.unique.TuskSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.TuskConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.MilkBucketItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/** Event hooks for the Tusk skill: nail-spin armour wear and the milk cooldown bonus. */
@EventBusSubscriber(modid = "trnightmare")
public final class TuskEvents {

    private TuskEvents() {
    }

    // A bare-handed attacker with Nail Spin active scales the armour wear dealt to the target.
    @SubscribeEvent
    public static void onArmorHurt(ArmorHurtEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getDamageSource().getEntity() instanceof LivingEntity attacker)) return;
        if (!TuskSkill.bareHanded(attacker, event.getDamageSource()) || !TuskSkill.nailSpinOn(attacker)) return;

        // The factor multiplies each piece's pending wear in place. A factor of 0.5 turns 4 wear
        // into 2, and a factor above 1 increases the wear instead.
        float keep = (float) TuskConfig.get().nailSpinArmorWear;
        for (ArmorHurtEvent.ArmorEntry piece : event.getArmorMap().values()) {
            piece.newDamage *= keep;
        }
    }

    @SubscribeEvent
    public static void onFinishUsing(LivingEntityUseItemEvent.Finish event) {
        LivingEntity entity = event.getEntity();
        // Client-side finishes are skipped, so the cooldown call runs only on the server.
        if (entity.level().isClientSide()) return;
        if (event.getItem().getItem() instanceof MilkBucketItem) {
            TuskSkill.halveClipCooldown(entity);
        }
    }
}
