package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.necro.NecroUndead;
import com.github.ixrotro.trnightmare.entity.necro.NecroUndeadEntity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps Necro undead on permitted targets (see {@link NecroUndead#mayTarget}) and following
 * their owner.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NecroUndeadEvents {

    private NecroUndeadEvents() {}

    /** The retaliation guard: an undead can't be aimed at a protected friendly. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Only server-side Necro mobs are checked. Clearing the target (null) is always allowed.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()
                || !NecroUndead.isNecro(mob)) return;
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (newTarget == null) return;
        LivingEntity owner = NecroUndead.owner(mob);
        // If the owner can't be resolved, every new target is refused as well.
        if (owner == null || !NecroUndead.mayTarget(mob, owner, newTarget, NecroUndead.command(mob))) {
            event.setCanceled(true);
        }
    }

    /** Cancel incoming damage if the attacker is a Necro undead whose owner is friendly
     *  with the victim. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        // Only the attacker entity of the damage source is checked, and the hit is cancelled when
        // the victim is friendly with that undead's owner.
        if (!(attacker instanceof LivingEntity living) || living.level().isClientSide()) return;
        LivingEntity victim = event.getEntity();
        if (NecroUndead.isNecro(living)) {
            LivingEntity owner = NecroUndead.owner(living);
            if (owner != null && NecroUndead.friendly(owner, victim)) event.setCanceled(true);
        }
    }

    /** Light periodic upkeep: expire timers, reacquire a target per the command, and follow
     *  the owner when idle. */
    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // Upkeep runs only every 10th tick of the mob.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()
                || !NecroUndead.isNecro(mob) || mob.tickCount % 10 != 0) return;

        long expire = mob.getPersistentData().getLong("trnightmareNecroExpire");
        // A value of 0, or no value at all, means no time limit. Otherwise the mob is discarded
        // once game time reaches the stored tick.
        if (expire > 0L && mob.level().getGameTime() >= expire) {
            mob.discard();
            return;
        }
        UUID ownerId = NecroUndead.ownerId(mob);
        if (ownerId == null) {
            NecroUndead.release(mob);   // no recorded owner — release control
            return;
        }
        LivingEntity owner = NecroUndead.owner(mob);
        // This differs from a missing id: the undead keeps its owner and does nothing this pass.
        if (owner == null) return;      // owner not available; hold until they return
        NecroUndead.Command cmd = NecroUndead.command(mob);

        LivingEntity target = mob.getTarget();
        // A target that is no longer permitted, for example after the command changed, is dropped
        // before a new one is picked.
        if (target != null && !NecroUndead.mayTarget(mob, owner, target, cmd)) {
            mob.setTarget(null);
            target = null;
        }
        if (target == null) {
            LivingEntity best = NecroUndead.pickTarget(mob, owner, cmd);
            if (best != null) {
                mob.setTarget(best);
                target = best;
            }
        }
        // follow when idle; NecroUndeadEntity instances are excluded
        if (target == null && !(mob instanceof NecroUndeadEntity)) NecroUndead.follow(mob, owner, 12, 1.15);
    }
}
