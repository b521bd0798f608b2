package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Skill block for the gated player. Revokes any blocked drive if it ever re-lands and
 * pops a red chat line.
 *
 * <p>Three layers:</p>
 * <ol>
 *   <li>{@link SkillEvents#UNLOCK_SKILL} — return {@code interruptFalse} for blocked drives when the
 *       target is gated, so they never get added.</li>
 *   <li>{@link #stripBlockedSkills(Player)} — utility on the helper, callable from any enforcer.</li>
 *   <li>{@link PlayerTickEvent.Post} on the 5-tick check gated + skill-has + server side.</li>
 * </ol>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class WikiWorkGateHelper {

    /** UUID of the player who has not done enough wiki work yet. */
    public static final UUID GATED_PLAYER =
        UUID.fromString("d88df77a-ac16-48c8-84d1-471980c2cebf");

    private static final Component WIKI_MESSAGE = Component
        .literal("Do more wiki work and we'll let you have it")
        .withStyle(ChatFormatting.RED);

    /**
     * Filled on first use rather than at class load, so the registry holders' get() calls run only
     * when a check actually happens.
     */
    @Nullable private static List<ManasSkill> blockedSkills;

    private static List<ManasSkill> blockedSkills() {
        if (blockedSkills == null) {
            blockedSkills = List.of(
                UniqueSkills.DOMINATOR.get(),
                UltimateSkills.MICHAEL.get(),
                UltimateSkills.ALTERNATIVE.get());
        }
        return blockedSkills;
    }

    private static final int STRIP_INTERVAL_TICKS = 5;

    private WikiWorkGateHelper() {}

    public static boolean isGated(LivingEntity entity) {
        return entity instanceof Player p && p.getUUID().equals(GATED_PLAYER);
    }

    /**
     * Currently identical to isGated: every gated entity is denied acquisition.
     */
    public static boolean deniesAcquisition(LivingEntity entity) {
        return isGated(entity);
    }

    public static boolean isBlockedSkill(ManasSkill skill) {
        return blockedSkills().contains(skill);
    }

    public static boolean hasAnyBlocked(Player player) {
        for (ManasSkill s : blockedSkills()) {
            if (SkillUtils.hasSkill(player, s)) return true;
        }
        return false;
    }

    /** Revoke any blocked drive the gated player currently owns. Safe to call from any enforcer. */
    public static void stripBlockedSkills(Player player) {
        if (!isGated(player)) return;
        boolean stripped = false;
        for (ManasSkill s : blockedSkills()) {
            if (SkillUtils.hasSkill(player, s)) {
                SkillAPI.getSkillsFrom(player).forgetSkill(s);
                stripped = true;
            }
        }
        // The message is sent only when at least one skill was actually removed, so repeated calls
        // stay silent once nothing blocked is held.
        if (stripped) notify(player);
    }

    public static void notify(Player player) {
        player.sendSystemMessage(WIKI_MESSAGE);
    }

    public static void registerUnlockHook() {
        SkillEvents.UNLOCK_SKILL.register(
            (skillInstance, entity, unlockMessage) -> {
                // Pass for anyone else or any other skill, so the unlock proceeds normally.
                if (!isGated(entity) || !isBlockedSkill(skillInstance.getSkill()))
                    return EventResult.pass();
                // Also removes any other blocked skill already held before the unlock is
                // cancelled.
                if (entity instanceof Player player)
                    stripBlockedSkills(player);
                // interruptFalse stops this skill from being added.
                return EventResult.interruptFalse();
            });
    }

    /** Layer 3: periodic strip every {@value #STRIP_INTERVAL_TICKS} ticks. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) return;
        // Runs on one tick in five (0, 5, 10, …), which is four times a second at 20 ticks per
        // second.
        if (player.tickCount % STRIP_INTERVAL_TICKS != 0) return;
        // hasAnyBlocked lets ticks with nothing to remove skip the strip call entirely.
        if (!isGated(player) || !hasAnyBlocked(player)) return;
        stripBlockedSkills(player);
    }
}
