/*
 * Routes NeoForge game events into Vidar logic held in VidarCombat, VidarRivals and VidarBattle.
 * Death and incoming-damage events, on the server side, first resolve a living source entity other
 * than the victim, then pass it on. A per-player check every 100 ticks lets Reprisal and Seer
 * grant each other when their gates are met. The server tick every 10 ticks drives cut timers and
 * pending rival teleports. Logout drops the leaving player's pending teleport and ends their
 * battle.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalData;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Vidar's event hooks: victories on kills, melee damage snapping, the Reprisal/Seer
 * unlocks, periodic cut and teleport upkeep, and cleanup on logout.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VidarEvents {

    private VidarEvents() {
    }

    /** Lowest priority: a kill by a Vidar holder counts as a victory. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) return;
        // Only a living source other than the dead entity counts as the killer, so self-inflicted
        // deaths and non-living sources give no victory.
        LivingEntity killer = (event.getSource().getEntity() instanceof LivingEntity k
                && k != dead) ? k : null;
        if (killer == null) return;
        // Continues only when VidarCombat.held finds a Vidar instance on the killer.
        ManasSkillInstance vidar = VidarCombat.held(killer);
        if (vidar == null) return;
        VidarCombat.victory(vidar, killer, dead);
    }

    /** Direct hits with a held item have their damage passed through Vidar's snapping. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        LivingEntity attacker = (event.getSource().getEntity() instanceof LivingEntity a
                && a != victim) ? a : null;
        if (attacker == null) return;
        // A hit where the direct entity differs from the attacker, such as a projectile, is left
        // unchanged.
        if (event.getSource().getDirectEntity() != attacker) return;   // direct hits only
        if (attacker.getMainHandItem().isEmpty()) return;              // needs a held item
        // The amount is replaced outright. At LOW priority this runs after handlers at NORMAL and
        // higher, so it sees their adjusted amount.
        event.setAmount(VidarCombat.snappedDamage(attacker, victim, event.getAmount()));
    }

    /** Every 100 ticks: Reprisal and Seer can unlock each other. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Uses each player's own tick count, so players are checked on different ticks, about once
        // every five seconds at 20 ticks per second.
        if (player.tickCount % 100 != 0) return;
        NightmareUltSkillConfig.Vidar cfg = VidarSkill.cfg();

        // ── auto-unlock: the two halves find each other ──
        Skills skills = SkillAPI.getSkillsFrom(player);
        ManasSkill seer = UniqueSkills.SEER.get();
        ManasSkill reprisal = com.github.ixrotro.trnightmare.registry.UniqueSkills.REPRISAL.get();
        // An instance with negative mastery is treated as not owned here.
        ManasSkillInstance reprisalInst = skills.getSkill(reprisal)
                .filter(i -> i.getMastery() >= 0).orElse(null);
        ManasSkillInstance seerInst = skills.getSkill(seer)
                .filter(i -> i.getMastery() >= 0).orElse(null);

        // Reprisal → Seer, by the marks gate
        if (reprisalInst != null && seerInst == null && skills.getSkill(seer).isEmpty()
                && ReprisalData.totalMarks(reprisalInst) >= cfg.seerUnlockMarks
                && VidarData.rivalCount(reprisalInst) >= cfg.seerUnlockRivals) {
            // Seer is granted only if the player has no Seer instance at all, so even a
            // negative-mastery Seer blocks this. Both the total marks and the number of marked
            // rivals must reach their configured gates.
            unlock(player, seer, "trnightmare.vidar.unlock.seer");
        }
        // Seer → Reprisal, by Fortuna dodges and a mastered Demon Lord Haki
        if (seerInst != null && reprisalInst == null && skills.getSkill(reprisal).isEmpty()
                && LevelFiveProgress.get(player, "trnightmare_fortuna_dodges")
                >= cfg.reprisalUnlockDodges
                && skills.getSkill(ExtraSkills
                        .DEMON_LORD_HAKI.get()).map(i -> i.isMastered(player)).orElse(false)) {
            // Needs the Fortuna dodge counter at the configured gate and Demon Lord Haki present
            // and mastered. A missing Haki maps to false, and any existing Reprisal instance
            // blocks the grant.
            unlock(player, reprisal, "trnightmare.vidar.unlock.reprisal");
        }
    }

    private static void unlock(ServerPlayer player, ManasSkill skill, String message) {
        // A TensuraSkill is learned through a fresh default instance and other skills directly.
        // The chat message is sent only when learnSkill reports success.
        boolean learned = skill instanceof TensuraSkill ts
                ? SkillHelper.learnSkill(player, ts.createDefaultInstance())
                : SkillHelper.learnSkill(player, skill);
        if (learned) player.sendSystemMessage(
                Component.translatable(message).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    }

    /** Every 10 ticks: advance cuts and pending rival teleports. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every tenth server tick, so a teleport whose due time falls between runs can land
        // up to nine ticks late.
        if (event.getServer().getTickCount() % 10 != 0) return;
        VidarCombat.tickCuts(event.getServer());
        VidarRivals.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's scheduled teleport first. The battle is ended only when a server is
        // available.
        VidarRivals.cancel(event.getEntity().getUUID());
        if (event.getEntity().getServer() != null)
            VidarBattle.end(event.getEntity().getUUID(), event.getEntity().getServer(), false);
    }
}
