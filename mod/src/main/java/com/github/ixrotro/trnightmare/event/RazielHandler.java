package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielSkill;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * <ul>
 *   <li>{@link EntityTickEvent.Post} — while temporary rename is active, sync it; otherwise clear it.</li>
 *   <li>{@link LivingIncomingDamageEvent} — damage dealt by a temporarily renamed attacker is reduced to 20%.</li>
 *   <li>{@link OwnerChangeEvent} — cancel when a player with an active secret identity would be tamed.</li>
 *   <li>PlayerTickEvent — periodic grant roll; strip all CharmEffect (mind control) while secret identity is active.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class RazielHandler {

    private RazielHandler() {}

    /**
     * Skill plunder is blocked from living entities protected by Raziel (Tensura events).
     */
    public static void register() {
        TensuraSkillEvents.SKILL_PLUNDER.register((target, owner, steal, skillHolder) -> {
            // Protected targets stop the plunder with a false result. Every other target passes on
            // to other listeners.
            if (target instanceof LivingEntity living && RazielHelper.blocksSkillCopyFrom(living)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        // Runs on the server only.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;

        // The grant roll happens every 40 ticks, or 2 seconds. It is keyed to each player's own
        // tickCount, so players roll at different moments.
        if (player.tickCount % 40 == 0) {
            RazielHelper.tryGrantRaziel(player);
        }

        // Charm effects are stripped every tick while the identity is active, so a charm never
        // outlasts the next tick.
        if (RazielHelper.isSecretIdentityActive(player)) {
            RazielHelper.stripCharmEffects(player);
        }

        // If the player was temporarily renamed but fell below threshold, clear it
        if (RazielSkill.getInkedLevel(player) < RazielHelper.cfg().renameThreshold
                && RazielHelper.isTemporarilyRenamed(player)) {
            RazielHelper.clearTemporaryRename(player);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(final EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;

        // Re-apply temporary rename each tick so changing names stay updated
        if (RazielSkill.getInkedLevel(living) >= RazielHelper.cfg().renameThreshold
                && RazielHelper.isTemporarilyRenamed(living)) {
            RazielHelper.syncTemporaryRename(living);
        } else if (RazielHelper.isTemporarilyRenamed(living)) {
            RazielHelper.clearTemporaryRename(living);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        // Zero or negative damage is left alone.
        if (event.getAmount() <= 0.0F) return;

        // Uses the causing entity, so projectiles from a renamed shooter are reduced too. For
        // example, 10 damage becomes 2.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && RazielHelper.isTemporarilyRenamed(attacker)) {
            event.setAmount(event.getAmount() * 0.2F);
        }
    }

    @SubscribeEvent
    public static void onOwnerChange(final OwnerChangeEvent event) {
        // Only tamed players are protected. Taming other entities is unaffected.
        if (event.getTamed() instanceof ServerPlayer player
                && RazielHelper.isSecretIdentityActive(player)) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.translatable("trnightmare.skill.raziel.message.owner_blocked")
                    .withStyle(ChatFormatting.RED));
        }
    }
}
