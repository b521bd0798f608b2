/*
 * Turns the Reprisal rival records on a Vidar instance into player actions: a chat roster, a
 * packet that opens the roster screen, and a choice handler. The choice handler either reports a
 * rival's position or schedules a teleport to it. Scheduled teleports live in the static PENDING
 * map, one per player UUID. choose writes to the map, tick lands and removes the entries that are
 * due, and cancel drops an entry. The map is held only in memory, so scheduled teleports do not
 * survive a server restart.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar;

import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentCommon;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalData;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.VidarRivalsOpenPacket;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Vidar rival roster: chat list, the view screen, location readout and the delayed
 * teleport. Picked UUIDs are checked against the instance's Reprisal data before use.
 */
public final class VidarRivals {

    private VidarRivals() {
    }

    /** Chat roster of all recorded rivals. */
    public static void list(ManasSkillInstance vidar, LivingEntity caster) {
        // Casters that are not players get nothing.
        if (!(caster instanceof Player player)) return;
        List<ReprisalData.Rival> rivals = ReprisalData.all(vidar);
        // The header counts every record, including rivals with zero marks, and the loop below
        // lists them all. open, unlike this, shows marked rivals only.
        player.sendSystemMessage(Component.translatable("trnightmare.reprisal.list.header",
                ReprisalData.totalMarks(vidar), rivals.size())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        if (rivals.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.reprisal.list.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        for (ReprisalData.Rival rival : rivals)
            player.sendSystemMessage(Component.translatable("trnightmare.vidar.list.entry",
                    name(rival), rival.marks(), VidarData.losses(vidar, rival.id()),
                    rival.archive().size()).withStyle(ChatFormatting.RED));
    }

    private static String name(ReprisalData.Rival rival) {
        // Falls back to the UUID text when no name is stored.
        return rival.name().isEmpty() ? rival.id().toString() : rival.name();
    }

    /** Open the GUI — roster built live from the same data the chat list reads. */
    public static void open(ManasSkillInstance vidar, LivingEntity caster) {
        if (!(caster instanceof ServerPlayer player) || player.getServer() == null) return;
        NightmareUltSkillConfig.Vidar cfg = VidarSkill.cfg();
        if (!cfg.viewEnabled) {
            VidarSkill.message(player, Component.translatable("trnightmare.vidar.view.disabled")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        List<VidarRivalsOpenPacket.Entry> entries = new ArrayList<>();
        for (ReprisalData.Rival rival : ReprisalData.all(vidar)) {
            if (rival.marks() <= 0) continue; // only marked rivals are shown
            // Online status is taken once, when the packet is built, and is not refreshed while
            // the screen is open.
            boolean online = CommandmentCommon.findLiving(player.getServer(), rival.id()) != null;
            entries.add(new VidarRivalsOpenPacket.Entry(rival.id(), name(rival),
                    rival.marks(), VidarData.losses(vidar, rival.id()), online));
        }
        // The teleport option needs both the config switch and mastery. choose checks both again
        // rather than relying on the screen.
        boolean teleport = cfg.viewTeleport && vidar.isMastered(player);
        PacketDistributor.sendToPlayer(player, new VidarRivalsOpenPacket(entries, teleport));
    }

    /** Apply. teleport=false → location readout; true (mastered only) → a wind-up, then the teleport.
     *  The UUID echoed by the packet is never trusted on its own — it must still be a marked
     *  rival in this Vidar instance's Reprisal data before any location/timer is created. */
    public static void choose(ServerPlayer player, UUID rivalId, boolean teleport) {
        ManasSkillInstance vidar = VidarCombat.held(player);
        MinecraftServer server = player.getServer();
        NightmareUltSkillConfig.Vidar cfg = VidarSkill.cfg();
        if (vidar == null || server == null || !cfg.viewEnabled) return;
        // Rejects any UUID that is not a marked rival in this instance, including ids with no
        // record at all.
        if (ReprisalData.marks(vidar, rivalId) <= 0) return;
        ReprisalData.Rival canonical = ReprisalData.rival(vidar, rivalId);
        // With no stored record the message falls back to the UUID text.
        String rivalName = canonical == null ? rivalId.toString() : name(canonical);
        LivingEntity target = CommandmentCommon.findLiving(server, rivalId);
        // If the rival cannot be found as a living entity, only a message is sent and nothing is
        // scheduled.
        if (target == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.vidar.view.missing",
                    rivalName).withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!teleport) {
            player.sendSystemMessage(Component.translatable("trnightmare.vidar.view.location",
                    target.getDisplayName(), target.getBlockX(), target.getBlockY(),
                    target.getBlockZ(),
                    target.level().dimension().location().toString())
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        // Checked again here, since the mastery or config may have changed after the screen
        // opened.
        if (!cfg.viewTeleport || !vidar.isMastered(player)) {
            VidarSkill.message(player, Component.translatable("trnightmare.vidar.view.teleport_locked")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The wind-up: the target is warned, the teleport lands once the timer runs out.
        long at = player.level().getGameTime() + Math.max(0, cfg.viewTeleportWindupSeconds) * 20L;
        // put replaces any earlier pending teleport by this player, so only the latest choice
        // lands.
        PENDING.put(player.getUUID(), new Pending(rivalId, at));
        // Only player targets are warned and hear the heartbeat; other living targets get no
        // warning.
        if (target instanceof Player marked) {
            marked.sendSystemMessage(Component.translatable("trnightmare.vidar.view.warning")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            marked.level().playSound(null, marked.getX(), marked.getY(), marked.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.6f, 0.6f);
        }
        player.sendSystemMessage(Component.translatable("trnightmare.vidar.view.windup",
                target.getDisplayName(), cfg.viewTeleportWindupSeconds)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private record Pending(UUID rival, long at) {
    }

    /**
     * Keyed by the teleporting player's UUID.
     */
    private static final Map<UUID, Pending> PENDING =
            new ConcurrentHashMap<>();

    /** Land due teleports behind their target; due entries are dropped either way. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        long now = server.overworld().getGameTime();
        var iter = PENDING.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            // An entry due at 1060 is skipped at 1050 and handled once the game time reaches 1060
            // or later.
            if (now < entry.getValue().at()) continue;
            // Removed before the checks below, so a teleport that cannot land is dropped, not
            // retried.
            iter.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            LivingEntity target = CommandmentCommon.findLiving(server,
                    entry.getValue().rival());
            // Gives up if the player is offline or dead, the target is gone or dead, or the player
            // no longer holds Vidar.
            if (player == null || !player.isAlive() || target == null || !target.isAlive()
                    || VidarCombat.held(player) == null) continue;
            // Only the horizontal part of the target's look is kept. If it is nearly zero, as when
            // looking straight up or down, the player lands on the target's position.
            Vec3 look = target.getLookAngle().multiply(1, 0, 1);
            // Otherwise the landing spot is two blocks behind the target: a target at (10, 64, 5)
            // facing +X puts the player at (8, 64, 5).
            Vec3 at = look.lengthSqr() < 1.0E-4 ? target.position()
                    : target.position().subtract(look.normalize().scale(2.0));
            // The player takes the target's yaw and so faces the target's back, while keeping
            // their own pitch. This works across dimensions.
            SpawnPointHelper.teleportToAcrossDimensions(player,
                    target.level().dimension(), at.x, target.getY(), at.z,
                    target.getYRot(), player.getXRot());
            target.level().playSound(null, at.x, target.getY(), at.z,
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 0.6f);
        }
    }

    /**
     * Removes the player's scheduled teleport, if any.
     */
    public static void cancel(UUID player) {
        PENDING.remove(player);
    }
}
