package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMichaelManasEntity;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Justice EGO rebellion: at the configured animosity threshold a Michael Manas boss manifests
 * from the player. While the EGO rebels, its mapped ultimate cannot be activated; if the boss is
 * absent for the configured respawn interval it manifests again. Defeating it reclaims the EGO
 * and resets animosity to 0.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class JusticeEgoRebellionHelper {

    /** EgoInstance tag: UUID of the currently-spawned rebellion boss. present == rebelling. */
    public static final String TAG_BOSS = "manasRebellionBoss";
    /**
     * This is kept on the player's persistent data, not on the EGO tag, and holds the game time
     * the boss was last seen alive.
     */
    private static final String TAG_SEEN = "trnightmare_manas_rebellion_seen";

    /** Hosts whose boss died while they were offline; their EGO is reclaimed on a later tick. */
    private static final Set<UUID> PENDING_RECLAIM = new HashSet<>();

    private JusticeEgoRebellionHelper() {
    }

    private static NightmarePersonalityConfig.Justice cfg() {
        return ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Justice;
    }

    public static Optional<EgoInstance> justiceEgo(LivingEntity player) {
        return EgoAPI.getFrom(player).getEgos().stream()
                .filter(e -> e.getEgo() == PersonalityRegistry.JUSTICE.get())
                .findFirst();
    }

    public static boolean isRebelling(EgoInstance ego) {
        CompoundTag tag = ego.getTag();
        // A stored boss UUID alone marks rebellion. The boss's life is not checked here.
        return tag != null && tag.hasUUID(TAG_BOSS);
    }

    /** Whether {@code bossId} is the currently-spawned rebellion boss of {@code host}. */
    public static boolean isCurrentManas(ServerPlayer host, UUID bossId) {
        return justiceEgo(host).filter(JusticeEgoRebellionHelper::isRebelling)
                .map(e -> bossId.equals(e.getTag().getUUID(TAG_BOSS)))
                .orElse(false);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Server players only, checked once every 40 ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 0) {
            return;
        }
        Optional<EgoInstance> opt = justiceEgo(player);
        if (opt.isEmpty()) {
            return;
        }
        EgoInstance ego = opt.get();

        // remove returns true only once, so a deferred reclaim runs a single time and skips the
        // rest of this check.
        if (PENDING_RECLAIM.remove(player.getUUID())) {
            reclaim(player, ego);
            return;
        }

        if (!isRebelling(ego)) {
            int threshold = cfg().rebellionAnimosity;
            // A threshold of 0 or below disables rebellion entirely.
            if (threshold > 0 && ego.getAnimosity() >= threshold && player.isAlive() && !player.isSpectator()) {
                manifest(player, ego);
            }
            return;
        }

        // rebellion in progress: refresh the last-seen time while the boss is alive
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // The lookup covers only the player's current level, so a boss in another dimension counts
        // as absent.
        Entity boss = level.getEntity(ego.getTag().getUUID(TAG_BOSS));
        if (boss instanceof TrSentientBossMichaelManasEntity manas && manas.isAlive()) {
            player.getPersistentData().putLong(TAG_SEEN, now);
            return;
        }
        // boss absent: start the respawn timer, or manifest again once it has run out
        long lastSeen = player.getPersistentData().getLong(TAG_SEEN);
        // A missing time (0) or one later than now restarts the timer instead of respawning at
        // once.
        if (lastSeen <= 0 || lastSeen > now) {
            player.getPersistentData().putLong(TAG_SEEN, now);
            return;
        }
        if (now - lastSeen >= cfg().rebellionRespawnTicks && player.isAlive()) {
            // Only manifests again while the player is alive and the interval has fully elapsed.
            manifest(player, ego);
        }
    }

    private static void manifest(ServerPlayer player, EgoInstance ego) {
        TrSentientBossMichaelManasEntity boss = TrSentientBossMichaelManasEntity.manifest(player);
        // With no boss, no tag is written, so the next check tries again.
        if (boss == null) {
            return;
        }
        ego.getOrCreateTag().putUUID(TAG_BOSS, boss.getUUID());
        ego.markDirty();
        // Setting the seen time here makes the respawn interval count from the moment of spawning.
        player.getPersistentData().putLong(TAG_SEEN, player.serverLevel().getGameTime());
        player.displayClientMessage(
                Component.translatable("trnightmare.ego.justice.rebellion.start")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), false);
    }

    /**
     * Boss death hook: reclaims the host's Justice EGO. If the host is offline, reclaim is
     * deferred until they are ticked again.
     */
    public static void onManasDefeated(TrSentientBossMichaelManasEntity boss) {
        UUID hostId = boss.hostUuid();
        if (hostId == null || !(boss.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer host = level.getServer().getPlayerList().getPlayer(hostId);
        if (host == null) {
            PENDING_RECLAIM.add(hostId);
            return;
        }
        // An online host is reclaimed only when this boss is the one stored on the EGO.
        justiceEgo(host).filter(e -> isRebelling(e) && boss.getUUID().equals(e.getTag().getUUID(TAG_BOSS)))
                .ifPresent(ego -> reclaim(host, ego));
    }

    private static void reclaim(ServerPlayer player, EgoInstance ego) {
        // Resetting animosity to 0 keeps the next threshold check from manifesting a boss again
        // right away.
        ego.setAnimosity(0);
        ego.getOrCreateTag().remove(TAG_BOSS);
        ego.markDirty();
        player.getPersistentData().remove(TAG_SEEN);
        player.displayClientMessage(
                Component.translatable("trnightmare.ego.justice.rebellion.reclaimed")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
    }
}
