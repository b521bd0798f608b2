/*
 * Stops mobs from targeting entities that AzraelSkill reports as peaceful, at two points. When a
 * mob is about to pick a new target, that target is cleared and the mob is pacified. After each
 * server-side mob tick, a peaceful current target also triggers pacify. This catches a target
 * chosen before it became peaceful.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AzraelSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class AzraelHostilityHandler {

    private AzraelHostilityHandler() {
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // A null new target, meaning the mob is dropping its target, passes through unchanged.
        if (newTarget != null && AzraelSkill.isPeaceful(newTarget)) {
            event.setNewAboutToBeSetTarget(null);
            AzraelSkill.pacify(mob);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        // The tick check runs only on the server, where mob targeting is decided.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (mob.getTarget() instanceof LivingEntity target && AzraelSkill.isPeaceful(target)) {
            AzraelSkill.pacify(mob);
        }
    }
}
