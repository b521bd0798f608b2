/*
 * Ties Akashic Records state to server events. Bedrock broken by a server player is counted. Each
 * server-side player tick syncs the Astral memory mode flag, runs deep storage protection for
 * Akashic holders and purges invalid memory items. Incoming Magicule Poison damage is cancelled
 * for entities that the helper marks as protected.
 */
package com.github.ixrotro.trnightmare.event;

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

/**
 * Akashic server-side hooks: bedrock gate tracking, mode unlock gate, deep storage protection,
 * memory item cleanup and Magicule Poison immunity.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AkashicRecordsHandler {
    private AkashicRecordsHandler() {}

    public static void register() {
        // @EventBusSubscriber registers the static handlers.
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // A break already cancelled by another handler is not counted, nor is any block other than
        // bedrock.
        if (event.isCanceled() || !event.getState().is(Blocks.BEDROCK)) {
            return;
        }
        if (event.getPlayer() instanceof ServerPlayer player) {
            AkashicRecordsHelper.trackBedrockMined(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A player without the Astral instance skips the flag sync, but the steps below still run.
        ManasSkillInstance astral = AstralLightHelper.astralInstance(player);
        if (astral != null) {
            boolean unlocked = AkashicRecordsHelper.zaganPlaceholderMet(player);
            boolean current = astral.getOrCreateTag().getBoolean("AstralMemoryModeUnlocked");
            // The tag is written and the instance marked dirty only when the stored flag differs
            // from the live check. This way a change is flagged once per transition, not on every
            // tick.
            if (current != unlocked) {
                astral.getOrCreateTag().putBoolean("AstralMemoryModeUnlocked", unlocked);
                astral.markDirty();
            }
        }
        if (AkashicRecordsHelper.hasAkashic(player)) {
            AkashicRecordsHelper.tickDeepStorageProtection(player);
        }
        // Runs every tick for every server player, whether or not they hold either skill.
        AkashicMemoryHelper.purgeInvalidMemoryItems(player);
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // The protection check runs first, so unprotected entities never have their damage source
        // inspected.
        if (!AkashicRecordsHelper.blocksMagiculePoison(entity)) {
            return;
        }
        if (event.getSource().is(TensuraDamageTypes.MAGICULE_POISON)) {
            event.setCanceled(true);
        }
    }
}
