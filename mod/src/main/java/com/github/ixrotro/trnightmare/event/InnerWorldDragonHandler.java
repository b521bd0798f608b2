/*
 * Handles two kinds of death. The first is an Architectury death hook that only runs once
 * registerArchitecturyHooks has been called; when a boss whose type maps to a DragonType with a
 * seed item dies, it spawns that seed 25% of the time. The second is a NeoForge LivingDeathEvent
 * subscriber, registered through the annotation. It passes dragon-clone deaths to
 * InnerWorldDragonLogic and reports every non-player kill made by a server player. Neither path
 * cancels the death, and the hook always returns pass.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonLogic;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.skill.api.EntityEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Event wiring for the Inner World Dragon feature.
 *
 * <ul>
 *   <li>NeoForge {@link net.neoforged.bus.api.SubscribeEvent}: dragon-clone deaths, mob kills</li>
 *   <li>ManasCore Architectury death hook: dragon boss seed drops</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class InnerWorldDragonHandler {

    private InnerWorldDragonHandler() {
    }

    /** Registers the ManasCore Architectury hooks. */
    public static void registerArchitecturyHooks() {
        // The cast picks the LivingDeath functional interface for the method reference, so
        // onBossDeath is called on each normal-priority death.
        EntityEvents.DEATH_EVENT_NORMAL.register((EntityEvent.LivingDeath) InnerWorldDragonHandler::onBossDeath);
    }

    // --- Dragon boss seed drops ---

    private static EventResult onBossDeath(Entity entity, DamageSource source) {
        // Only server-side deaths of entities that are no longer alive can roll a drop.
        if (entity.level().isClientSide() || entity.isAlive()) {
            return EventResult.pass();
        }
        if (!(entity instanceof LivingEntity)) {
            return EventResult.pass();
        }
        if (!(entity.level() instanceof ServerLevel level)) {
            return EventResult.pass();
        }
        // A null DragonType means the entity is not a dragon boss. A null seed item means the boss
        // has nothing to drop.
        DragonType bossDragonType = DragonType.fromBoss(entity.getType());
        if (bossDragonType == null || bossDragonType.seedItem() == null) {
            return EventResult.pass();
        }
        // 25% chance to drop the boss's seed
        if (level.getRandom().nextFloat() >= 0.25F) {
            return EventResult.pass();
        }
        ItemStack seed = new ItemStack(bossDragonType.seedItem());
        // A single seed stack is spawned at the dead entity's exact coordinates.
        ItemEntity drop = new ItemEntity(level, entity.getX(), entity.getY(), entity.getZ(), seed);
        level.addFreshEntity(drop);
        // The hook returns pass whether or not a seed dropped, so other listeners and the normal
        // death still run.
        return EventResult.pass();
    }

    // --- Dragon clone deaths + mob kill counters ---

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        if (entity instanceof AbstractTrDragonCloneEntity clone) {
            // The return stops a clone death from also being counted as a mob kill.
            InnerWorldDragonLogic.onDragonCloneDeathInInnerWorld(clone);
            return;
        }
        LivingEntity killer = resolveKiller(event.getSource());
        if (!(killer instanceof ServerPlayer player)) {
            return;
        }
        // Player victims never count toward the kill counter, even when the killer is a player.
        if (entity instanceof Player) {
            return;
        }
        InnerWorldDragonLogic.onMobKill(player);
    }

    /**
     * The attributed entity is preferred, such as a projectile's shooter, over the direct entity.
     * The result is null when neither is living, as with fall damage.
     */
    private static LivingEntity resolveKiller(DamageSource source) {
        if (source.getEntity() instanceof LivingEntity living) {
            return living;
        }
        if (source.getDirectEntity() instanceof LivingEntity direct) {
            return direct;
        }
        return null;
    }
}
