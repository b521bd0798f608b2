package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWaterMagicConfig;
import com.github.ixrotro.trnightmare.gear.FrozenWeaponItem;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

/**
 * Sweep behaviour for the frozen weaponry (see {@link FrozenWeaponItem}), applied only when
 * {@link FrozenWeaponItem#isWieldedBy} accepts the wielder.
 *
 * <ul>
 *   <li><b>Gauntlets:</b> never sweep.</li>
 *   <li><b>Scythe:</b> always sweeps.</li>
 *   <li><b>Longsword:</b> every target caught by the sweep also takes Frost.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class FrozenWeaponHandler {
    private FrozenWeaponHandler() {
    }

    @SubscribeEvent
    public static void onSweepAttack(SweepAttackEvent event) {
        Player player = event.getEntity();
        ItemStack weapon = player.getMainHandItem();
        // Non-frozen items, and wielders rejected by isWieldedBy, leave the sweep decision as it
        // was.
        if (!(weapon.getItem() instanceof FrozenWeaponItem frozen)
                || !FrozenWeaponItem.isWieldedBy(weapon, player)) return;
        switch (frozen.kind()) {
            // setSweeping overrides the existing decision in both directions: gauntlets never
            // sweep, scythes always do.
            case GAUNTLETS -> event.setSweeping(false);
            case SCYTHE -> event.setSweeping(true);
            case LONGSWORD -> {
                // The longsword keeps the existing decision. Frost is applied only when a sweep
                // actually happens, and only on the server.
                if (event.isSweeping() && !player.level().isClientSide()) {
                    freezeSwept(player, event.getTarget());
                }
            }
            default -> {
            }
        }
    }

    /** Applies Frost to every living entity around the primary target except the player, the target
     *  itself, allies, marker armor stands and anything out of the player's reach. */
    private static void freezeSwept(Player player, Entity target) {
        // The config value is in seconds and effect durations are in ticks, so 3 seconds gives 60
        // ticks.
        int duration = ConfigRegistry.getConfig(NightmareWaterMagicConfig.class).FrozenArmory.sweepFreezeSeconds * 20;
        double range = player.entityInteractionRange();
        for (LivingEntity swept : player.level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(1.0, 0.25, 1.0))) {
            if (swept == player || swept == target) continue;
            if (player.isAlliedTo(swept)) continue;
            if (swept instanceof ArmorStand stand && stand.isMarker()) continue;
            // Compares squared distances to avoid a square root. With a reach of 3.0, anything at
            // a squared distance of 9.0 or more is skipped.
            if (player.distanceToSqr(swept) >= range * range) continue;
            // Amplifier 0, not ambient, with visible particles and icon. The player is credited as
            // the source.
            swept.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FROST),
                    duration, 0, false, true, true), player);
        }
    }
}
