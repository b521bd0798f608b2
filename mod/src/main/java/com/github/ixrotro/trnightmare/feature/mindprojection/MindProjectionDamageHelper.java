/*
 * While a player is projecting, damage to that player is cancelled and charged to the host
 * instead. The host pays in magicule at Infinite Regeneration's per-point rates, and only the
 * share it cannot afford reaches the host as ordinary or spiritual damage. tickMagiculeSupport
 * separately moves magicule from host to guest once the guest has none left. Session state
 * (projecting, host, ending) comes from MindProjectionSessionHelper. Every storage change is
 * pushed through syncEntity.
 */
package com.github.ixrotro.trnightmare.feature.mindprojection;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.skill.extra.InfiniteRegenerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class MindProjectionDamageHelper {
    private MindProjectionDamageHelper() {
    }

    @SubscribeEvent
    public static void onProjectionDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer guest)
                || !MindProjectionSessionHelper.isProjecting(guest)) {
            return;
        }

        LivingEntity host = MindProjectionSessionHelper.resolveHost(guest);
        // The session is ended and the event is not cancelled, so the guest takes this hit
        // normally.
        if (host == null || !host.isAlive()) {
            MindProjectionSessionHelper.endProjection(guest, true);
            return;
        }

        float amount = event.getAmount();
        // Zero or negative damage is left to the normal handling.
        if (amount <= 0f) {
            return;
        }

        // Cancelled before redirecting, so the guest takes nothing whether or not the host can
        // pay.
        event.setCanceled(true);
        redirectDamageToHost(guest, host, event.getSource(), amount);
    }

    /** Refills a drained guest's magicule from the host's reserve, keeping the host
     *  above 1% of her max. */
    public static void tickMagiculeSupport(ServerPlayer guest, LivingEntity host) {
        if (!MindProjectionSessionHelper.isProjecting(guest)
                || host == null || !host.isAlive()) {
            return;
        }

        IExistence guestEx = TensuraStorages.getExistenceFrom(guest);
        double guestMax = EnergyHelper.getMaxMagicule(guest);
        // Acts only once the guest's magicule is at or below zero; a guest with no magicule pool
        // is skipped.
        if (guestMax <= 0.0 || guestEx.getMagicule() > 0.0) {
            return;
        }

        // Top up toward 5% of the guest's max, only once drained to zero.
        double target = guestMax * 0.05;
        // Example: guest max 1000 gives a target of 50. A host with max 2000 and 60 magicule keeps
        // a floor of 20, so it has 40 to give. The guest gets 40, and 10 is still needed.
        double need = target - guestEx.getMagicule();
        if (need <= 0.0) {
            return;
        }

        IExistence hostEx = TensuraStorages.getExistenceFrom(host);
        double hostMax = EnergyHelper.getMaxMagicule(host);
        double hostFloor = hostMax * 0.01;
        double available = Math.max(0.0, hostEx.getMagicule() - hostFloor);
        double transfer = Math.min(need, available);

        if (transfer > 0.0) {
            hostEx.setMagicule(hostEx.getMagicule() - transfer);
            // The guest's new value is capped at its own max.
            guestEx.setMagicule(Math.min(guestEx.getMagicule() + transfer, guestMax));
            hostEx.markDirty();
            guestEx.markDirty();
            syncEntity(host);
            syncEntity(guest);
            need -= transfer;
        }

        // The host's reserve is exhausted: pin her to the floor and run the
        // out-of-magicule check.
        if (need > 0.0) {
            // Continuing the example: after the transfer the host sits at the floor of 20 and the
            // remaining need of 10 triggers the check.
            hostEx.setMagicule(Math.min(hostEx.getMagicule(), hostFloor));
            hostEx.markDirty();
            syncEntity(host);
            EnergyHelper.isOutOfMagiculeConsuming(host, 1.0, 0.0);
        }
    }

    private static void redirectDamageToHost(ServerPlayer guest, LivingEntity host, DamageSource source, float amount) {
        // Spiritual damage is recognised only through the flag on a TensuraDamageSource; any other
        // source counts as ordinary damage.
        boolean spiritual = source instanceof TensuraDamageSource tds && tds.tensura$isSpiritual();
        double hpCost = regenHpCost(host);
        double shpCost = regenShpCost(host);
        // The cost is truncated to an int: 7.5 damage at 10 per point needs 75 magicule.
        int magiculeNeeded = spiritual ? (int) (amount * shpCost) : (int) (amount * hpCost);

        // The return value is the magicule the host could not pay; zero or less means the host
        // paid in full and takes no damage. The last argument differs between player and
        // non-player hosts.
        double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(host, magiculeNeeded,
                host instanceof Player ? 0.0 : 10.0);
        if (lackedMagicule <= 0.0) {
            syncEntity(host);
            return;
        }

        double cost = spiritual ? shpCost : hpCost;
        // The unpaid magicule is turned back into damage at the same rate: needing 75 and lacking
        // 30 at 10 per point deals 3 to the host.
        float unpaid = (float) (lackedMagicule / cost);
        if (unpaid <= 0f) {
            syncEntity(host);
            return;
        }

        if (spiritual) {
            TensuraDamageHelper.directSpiritualHurt(host, source.getEntity(), source, unpaid);
        } else {
            host.hurt(source, unpaid);
        }
        syncEntity(host);
    }

    private static void syncEntity(LivingEntity entity) {
        // A player holding storage is synced directly; any other entity only has its existence
        // marked dirty.
        if (entity instanceof ServerPlayer player && entity instanceof StorageHolder holder) {
            holder.manasCore$sync(player);
        } else {
            TensuraStorages.getExistenceFrom(entity).markDirty();
        }
    }

    /**
     * The mastered rate applies only when the host has Infinite Regeneration and has mastered it;
     * every other host pays the unmastered rate.
     */
    private static double regenHpCost(LivingEntity host) {
        return infiniteRegen(host)
                .filter(inst -> inst.isMastered(host))
                .map(inst -> InfiniteRegenerationSkill.CONFIG.magiculeCostMastered)
                .orElse(InfiniteRegenerationSkill.CONFIG.magiculeCost);
    }

    private static double regenShpCost(LivingEntity host) {
        return infiniteRegen(host)
                .filter(inst -> inst.isMastered(host))
                .map(inst -> InfiniteRegenerationSkill.CONFIG.shpMagiculeCostMastered)
                .orElse(InfiniteRegenerationSkill.CONFIG.shpMagiculeCost);
    }

    private static java.util.Optional<ManasSkillInstance> infiniteRegen(LivingEntity host) {
        // A null registry entry means no host can have the skill, so the unmastered costs apply.
        var skill = ExtraSkills.INFINITE_REGENERATION.get();
        if (skill == null) {
            return java.util.Optional.empty();
        }
        return SkillAPI.getSkillsFrom(host).getSkill(skill);
    }
}
