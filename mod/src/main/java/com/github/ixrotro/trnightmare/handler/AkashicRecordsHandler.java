/*
 * Links Akashic Records and Astral Light to three game events. Bedrock broken by a server player
 * is counted. Each server-side player tick syncs the Astral memory-mode unlock flag, runs
 * deep-storage protection for Akashic holders and purges invalid memory items. Incoming magicule
 * poison damage is cancelled for entities the helper marks as protected. The only state this class
 * writes itself is the AstralMemoryModeUnlocked boolean in the Astral skill instance's tag;
 * everything else goes through the helper classes.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.util.AkashicMemoryHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Registers cross-system hooks for Akashic Records capability tracking and Astral Memory unlocks. */
public final class AkashicRecordsHandler {

    private AkashicRecordsHandler() {}

    /** Ensures the handler class is loaded and event subscribers are registered. */
    public static void register() {
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaks already cancelled by another handler are skipped, so a stopped break never counts
        // toward the bedrock tally.
        if (event.isCanceled() || !event.getState().is(Blocks.BEDROCK)) {
            return;
        }
        if (event.getPlayer() instanceof ServerPlayer serverPlayer) {
            AkashicRecordsHelper.trackBedrockMined(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Player ticks also fire on the client, and the tag writes and protection logic must run
        // only on the logical server.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ManasSkillInstance astral = AstralLightHelper.astralInstance(player);
        if (astral != null) {
            boolean unlock = AkashicRecordsHelper.zaganPlaceholderMet(player);
            // The tag is written and marked dirty only when the stored value differs from the
            // computed one, so an unchanged state costs no sync each tick. The flag can also flip
            // back to false once the condition stops holding.
            if (astral.getOrCreateTag().getBoolean("AstralMemoryModeUnlocked") != unlock) {
                astral.getOrCreateTag().putBoolean("AstralMemoryModeUnlocked", unlock);
                astral.markDirty();
            }
        }
        if (AkashicRecordsHelper.hasAkashic(player)) {
            AkashicRecordsHelper.tickDeepStorageProtection(player);
        }
        // This runs for every server player, including those without Akashic Records.
        AkashicMemoryHelper.purgeInvalidMemoryItems(player);
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (!AkashicRecordsHelper.blocksMagiculePoison(target)) {
            return;
        }
        // Only the magicule poison damage type is cancelled, and every other source passes through
        // for protected entities too.
        if (event.getSource().is(TensuraDamageTypes.MAGICULE_POISON)) {
            event.setCanceled(true);
        }
    }
}
