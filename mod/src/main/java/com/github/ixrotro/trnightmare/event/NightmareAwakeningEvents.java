package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Only the nested Handler is subscribed to the event bus; this class holds the shared logic.
 */
public final class NightmareAwakeningEvents {

    /** Default EP threshold for Demon Lord Seed. */
    public static final int DEFAULT_ENTITY_AWAKENING_EP = 200_000;

    /** Default raw soul-points threshold for True Demon Lord. */
    public static final int DEFAULT_ENTITY_AWAKENING_SOUL_POINTS_RAW = 10_000_000;

    private NightmareAwakeningEvents() {}

    /**
     * Reads the EP-required gamerule, falling back to the default while the gamerule
     * is not registered yet.
     */
    public static int getEntityAwakeningEpThreshold(Level level) {
        // The gamerule key is null until it is registered, so the default covers that window.
        if (TRNightmareGamerules.ENTITY_AWAKENING_EP_MIN == null) return DEFAULT_ENTITY_AWAKENING_EP;
        return level.getGameRules().getInt(TRNightmareGamerules.ENTITY_AWAKENING_EP_MIN);
    }

    public static int getEntityAwakeningSoulThresholdRaw(Level level) {
        if (TRNightmareGamerules.ENTITY_AWAKENING_SOUL_POINTS_RAW == null) return DEFAULT_ENTITY_AWAKENING_SOUL_POINTS_RAW;
        return level.getGameRules().getInt(TRNightmareGamerules.ENTITY_AWAKENING_SOUL_POINTS_RAW);
    }

    /**
     * Sets or clears majin status on both Tensura's {@code IExistence} alignment and the
     * {@link TensuraEPCapability}. Returns whether either of them was present.
     */
    public static boolean setMajin(LivingEntity target, boolean isMajin) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence != null) {
            if (isMajin) {
                // CHAOS already counts as majin and is left alone. Any other alignment is
                // overwritten in both current and original alignment.
                if (existence.getAlignment() != Alignment.MAJIN && existence.getAlignment() != Alignment.CHAOS) {
                    existence.setAlignment(Alignment.MAJIN);
                    existence.setOriginalAlignment(Alignment.MAJIN);
                    existence.markDirty();
                }
            } else if (existence.getAlignment() == Alignment.MAJIN) {
                existence.setAlignment(Alignment.DEFAULT);
                existence.setOriginalAlignment(Alignment.DEFAULT);
                existence.markDirty();
            }
        }
        // Returns true when the EP capability exists. Otherwise it returns whether the existence
        // storage was present.
        return TensuraEPCapability.getFrom(target).map(cap -> {
            cap.setMajin(isMajin);
            cap.markDirty();
            TensuraPlayerCapability.sync(target);
            return true;
        }).orElse(existence != null);
    }

    /** True when entity has Tensura's IExistence on MAJIN or CHAOS alignment. */
    public static boolean isTensuraMajin(LivingEntity target) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        return existence != null && (existence.getAlignment() == Alignment.MAJIN || existence.getAlignment() == Alignment.CHAOS);
    }

    /**
     * Awakens a non-player entity: to Demon Lord Seed when it is majin and meets the EP
     * threshold, and from seed to True Demon Lord when it meets the soul-points threshold.
     * Returns {@code true} when anything changed this call.
     */
    public static boolean enforceEntityAwakening(LivingEntity target) {
        if (target.level().isClientSide()) return false;
        // Players are excluded from this awakening path.
        if (target instanceof Player) return false;
        // Awakening is off entirely while the ENTITY_AWAKENING gamerule is false.
        if (!target.level().getGameRules().getBoolean(TRNightmareGamerules.ENTITY_AWAKENING)) return false;

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null) return false;

        boolean changed = false;
        int epThreshold = getEntityAwakeningEpThreshold(target.level());
        int soulPointsThreshold = getEntityAwakeningSoulThresholdRaw(target.level());

        // True Demon Lord is final; once it is set, nothing more changes.
        if (!existence.isTrueDemonLord()) {
            // The majin test here reads the EP capability flag, not the alignment checked by
            // isTensuraMajin.
            if (!existence.isDemonLordSeed() && TensuraEPCapability.isMajin(target) && existence.getEP() >= epThreshold) {
                existence.setDemonLordSeed(true);
                changed = true;
            }
            // This is checked after the seed step, so a majin that meets both thresholds goes
            // straight to True Demon Lord in one call.
            if (existence.isDemonLordSeed() && existence.getSoulPoints() >= soulPointsThreshold) {
                existence.setTrueDemonLord(true);
                changed = true;
            }
        }
        // The entity is marked dirty and synced only when something actually changed.
        if (!changed) return false;
        existence.markDirty();
        TensuraPlayerCapability.sync(target);
        return true;
    }

    /**
     * Event listeners that trigger entity awakening checks.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public static class Handler {

        /** On entity death, re-run enforcement for the killer so awakening fires as soon as
         *  a threshold is crossed. */
        @SubscribeEvent
        public static void onLivingDeath(LivingDeathEvent event) {
            LivingEntity victim = event.getEntity();
            Entity attacker = event.getSource().getEntity();
            // Self-kills and non-living killers don't trigger a check.
            if (attacker instanceof LivingEntity killer && killer != victim) {
                NightmareAwakeningEvents.enforceEntityAwakening(killer);
            }
        }

        @SubscribeEvent
        public static void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
            if (event.getLevel().isClientSide()) return;
            if (!(event.getTarget() instanceof LivingEntity entity) || entity instanceof Player) return;

            Player player = event.getEntity();
            ItemStack stack = player.getItemInHand(event.getHand());
            if (!isMarionetteHeart(stack)) return;

            // Force-set majin regardless of the target's current state.
            if (!setMajin(entity, true)) return;

            // The heart is used up only when setMajin found storage to change, and never in
            // creative mode.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            enforceEntityAwakening(entity);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }

    }

    private static boolean isMarionetteHeart(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null || !"tensura".equals(id.getNamespace())) return false;
        String path = id.getPath();
        // Matches the exact id or any "tensura" item path that contains both "marionette" and
        // "heart".
        return "marionette_heart".equals(path) || (path.contains("marionette") && path.contains("heart"));
    }
}
