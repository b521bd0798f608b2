/*
 * Gives EP from kills to dragon boss cores carried by the killing player. register() hooks a death
 * listener that only acts on the server, for a dead, non-excluded entity whose responsible
 * attacker is a player. The gain comes from EnergyHelper scaled by the EP gain multiplier game
 * rule. It is added to every core in the inventory except those held in either hand, and then both
 * held stacks are refreshed and mirrored to durability. Every branch returns pass, so other death
 * listeners still run.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.item.DragonBossCoreItem;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DragonBossCoreEpHandler {

    private DragonBossCoreEpHandler() {}

    public static void register() {
        EntityEvents.DEATH_EVENT_NORMAL.register((entity, source) -> {
            if (entity.level().isClientSide()) return EventResult.pass();
            if (entity.isAlive()) return EventResult.pass();

            // Excluded entity types give no EP.
            if (entity.getType().is(TensuraEntityTags.EP_DROP_EXCLUDED)) return EventResult.pass();

            // Prefers the entity credited with the damage over the direct one, so a player's
            // projectile kill counts for that player.
            LivingEntity killer = resolveAttacker(source);
            if (!(killer instanceof Player attacker)) return EventResult.pass();

            double epGain = EnergyHelper.getEPGain(entity, killer, false);
            if (epGain <= 0) return EventResult.pass();

            var existenceOfDead = TensuraStorages.getExistenceFrom(entity);
            if (existenceOfDead.isSkippingEPDrop()) return EventResult.pass();

            // The game rule is an integer; for example, a gain of 150 with the rule at 2 feeds 300
            // EP to each eligible core.
            float multiplier = entity.level().getGameRules().getInt(TensuraGameRules.EP_GAIN_MULTIPLIER);
            double totalEpGain = epGain * multiplier;

            feedInventoryCores(attacker, totalEpGain);
            // Held cores are mirrored after feeding, even when no inventory core was fed.
            mirrorAllHeldCores(attacker);
            return EventResult.pass();
        });
    }

    private static void feedInventoryCores(Player player, double epGain) {
        // Held stacks are compared by reference, so only the exact held instances are skipped.
        var main = player.getMainHandItem();
        var off = player.getOffhandItem();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            var stack = player.getInventory().getItem(i);
            if (!(stack.getItem() instanceof DragonBossCoreItem)) continue;
            // Held cores are not fed here; they are only mirrored afterwards.
            if (stack == main || stack == off) continue;
            // Already at cap → skip.
            if (DragonBossCoreItem.getExistencePoints(stack) >= 30_099_999D) continue;
            DragonBossCoreItem.addExistencePoints(stack, epGain);
        }
    }

    private static void mirrorAllHeldCores(Player player) {
        mirrorCoreStack(player.getMainHandItem());
        mirrorCoreStack(player.getOffhandItem());
    }

    private static void mirrorCoreStack(ItemStack stack) {
        if (!(stack.getItem() instanceof DragonBossCoreItem)) return;
        DragonBossCoreItem.ensureEpComponents(stack);
        DragonBossCoreItem.mirrorExistencePointToDurability(stack);
    }

    private static LivingEntity resolveAttacker(DamageSource source) {
        // Returns null when neither entity is living, which ends the death handling.
        if (source.getEntity() instanceof LivingEntity e) return e;
        if (source.getDirectEntity() instanceof LivingEntity e) return e;
        return null;
    }
}
