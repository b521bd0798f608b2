/*
 * Keeps the Conceptual Existence state of a player in that skill instance's NBT tag and acts on
 * it. The state covers the active and bound host, the boost and merge selections, the
 * energy-optimize toggle, and a timed unity possession. Host mode puts the player into spectator
 * with the camera on the host, and exiting restores survival and the player's own view. Boost and
 * merge record the chosen host skill on the owner's tag and also mark the host's skill instance
 * with the owner's UUID, and clearing removes both sides. tickState runs the per-owner checks in a
 * fixed order, while tickAllSupportedCooldowns sweeps every online player's skills to run down
 * cooldowns on skills that carry a mark.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.ManasHostSessionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionBodyHelper;
import com.github.ixrotro.trnightmare.menu.ConceptualHostManagementMenu;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.util.HostMergeSkillHelper;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

/**
 * Shared runtime helpers for Conceptual Existence host linking, menu handling,
 * Unity handoff, and temporary skill-support effects.
 */
public final class ConceptualExistenceHelper {
    /**
     * Keys on the owner's Conceptual Existence tag. The active host UUID is present only while
     * hosting. The bound host UUID stays after an exit so that tryEnterBoundHostMode can reattach
     * later.
     */
    public static final String TAG_ACTIVE_HOST_UUID = "ConceptualActiveHostUUID";
    public static final String TAG_BOUND_HOST_UUID = "ConceptualBoundHostUUID";
    /**
     * Boost and merge each store a skill id string and the UUID of the host it came from.
     * Validation and syncing ignore an entry unless both keys are present.
     */
    public static final String TAG_BOOST_SKILL = "ConceptualBoostSkillId";
    public static final String TAG_BOOST_HOST_UUID = "ConceptualBoostHostUUID";
    public static final String TAG_MERGE_SKILL = "ConceptualMergeSkillId";
    public static final String TAG_MERGE_HOST_UUID = "ConceptualMergeHostUUID";
    /**
     * Read both when building the menu and by channelOptimizeEnergy, and written by
     * setOptimizeEnergySelected.
     */
    public static final String TAG_OPTIMIZE_SELECTED = "ConceptualOptimizeEnergySelected";

    /**
     * These keys are written onto the host's skill instance, not the owner's. The "by" UUID lets
     * clearHostTag remove only marks set by that same owner, and tickAllSupportedCooldowns checks
     * the two active flags.
     */
    public static final String TAG_HOST_BOOST_ACTIVE = "ConceptualHostBoostActive";
    public static final String TAG_HOST_BOOSTED_BY = "ConceptualHostBoostedBy";
    public static final String TAG_HOST_MERGE_ACTIVE = "ConceptualHostMergeActive";
    public static final String TAG_HOST_MERGED_BY = "ConceptualHostMergedBy";
    /**
     * Key names handed to HostMergeSkillHelper to track the merged copy granted to the owner. What
     * is stored under them is decided inside that helper.
     */
    private static final String TAG_GRANTED_MERGE_COPY = "ConceptualMergeGrantedCopy";
    private static final String TAG_GRANTED_MERGE_HOST_UUID = "ConceptualMergeGrantedHostUUID";
    /**
     * Warning thresholds in seconds, ordered from largest to smallest. tickTemporaryUnity breaks
     * on the first match, so it relies on this descending order.
     */
    private static final long[] WARN_SECONDS = {120L, 60L, 30L, 10L, 5L};

    private ConceptualExistenceHelper() {
    }

    /**
     * Returns a freshly constructed settings object when the registry or its section is null, so
     * callers never receive null. The defaults are whatever that class's constructor sets.
     */
    private static NightmareIntrinsicSkillConfig.ConceptualExistenceSettings cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.ConceptualExistence != null
                ? root.ConceptualExistence
                : new NightmareIntrinsicSkillConfig.ConceptualExistenceSettings();
    }

    /**
     * Returns null when the player has not learned the skill, so nearly every method here checks
     * for null first.
     */
    public static @Nullable ManasSkillInstance getSkillInstance(Player player) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill((ManasSkill) IntrinsicSkills.CONCEPTUAL_EXISTENCE.get())
                .orElse(null);
    }

    /**
     * Reads the UUID only when it is stored as a UUID. It is null when the skill is missing or the
     * player is not hosting.
     */
    public static @Nullable UUID getActiveHostUuid(Player player) {
        ManasSkillInstance instance = getSkillInstance(player);
        return instance != null && instance.getOrCreateTag().hasUUID(TAG_ACTIVE_HOST_UUID)
                ? instance.getOrCreateTag().getUUID(TAG_ACTIVE_HOST_UUID)
                : null;
    }

    public static @Nullable UUID getBoundHostUuid(Player player) {
        ManasSkillInstance instance = getSkillInstance(player);
        return instance != null && instance.getOrCreateTag().hasUUID(TAG_BOUND_HOST_UUID)
                ? instance.getOrCreateTag().getUUID(TAG_BOUND_HOST_UUID)
                : null;
    }

    /**
     * Needs both spectator mode and a stored active host. A stored UUID while not spectating is
     * dropped by validateHostView on the next tick.
     */
    public static boolean isHostMode(Player player) {
        return player.isSpectator() && getActiveHostUuid(player) != null;
    }

    /**
     * Outside host mode every skill is allowed. In host mode Conceptual Existence is always
     * allowed, and any other skill only if its registry id equals the stored merge skill id. For
     * example, a merge of "a:b" allows only skill a:b, and a skill with no registry name is
     * refused.
     */
    public static boolean mayUseSkill(Player player, ManasSkill skill, @Nullable ManasSkillInstance instance) {
        if (!isHostMode(player)) {
            return true;
        }
        if (skill == IntrinsicSkills.CONCEPTUAL_EXISTENCE.get()) {
            return true;
        }
        ResourceLocation skillId = skill.getRegistryName();
        if (skillId == null) {
            return false;
        }
        ManasSkillInstance conceptual = getSkillInstance(player);
        if (conceptual == null || !conceptual.getOrCreateTag().contains(TAG_MERGE_SKILL)) {
            return false;
        }
        ResourceLocation merged = ResourceLocation.tryParse(conceptual.getOrCreateTag().getString(TAG_MERGE_SKILL));
        return merged != null && merged.equals(skillId);
    }

    /**
     * Resolves only player hosts that are online in the server's player list. Non-player hosts
     * give null here; resolveActiveHostEntity covers them.
     */
    public static @Nullable ServerPlayer resolveActiveHost(ServerPlayer player) {
        return resolvePlayerHost(player, getActiveHostUuid(player));
    }

    /**
     * Looks the host up through DivineWisdomCoreHelper, so the result can be a non-player entity.
     * A dead host is reported as null.
     */
    public static @Nullable LivingEntity resolveActiveHostEntity(ServerPlayer player) {
        UUID hostUuid = getActiveHostUuid(player);
        if (hostUuid == null) {
            return null;
        }
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(player, hostUuid);
        return host != null && host.isAlive() ? host : null;
    }

    public static @Nullable ServerPlayer resolveBoundHost(ServerPlayer player) {
        return resolvePlayerHost(player, getBoundHostUuid(player));
    }

    public static @Nullable LivingEntity resolveBoundHostEntity(ServerPlayer player) {
        UUID hostUuid = getBoundHostUuid(player);
        if (hostUuid == null) {
            return null;
        }
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(player, hostUuid);
        return host != null && host.isAlive() ? host : null;
    }

    /**
     * Returns null when there is no UUID, no server, or the UUID belongs to no online player.
     */
    private static @Nullable ServerPlayer resolvePlayerHost(ServerPlayer player, @Nullable UUID hostUuid) {
        if (hostUuid == null || player.server == null) {
            return null;
        }
        return player.server.getPlayerList().getPlayer(hostUuid);
    }

    /**
     * Menu actions pass the UUID of the host the menu was opened for. A null UUID falls back to
     * the current active host.
     */
    private static @Nullable ServerPlayer resolveMenuHost(ServerPlayer player, @Nullable UUID hostUuid) {
        if (hostUuid == null) {
            return resolveActiveHost(player);
        }
        return resolvePlayerHost(player, hostUuid);
    }

    public static boolean hasBoundHost(ServerPlayer player) {
        return resolveBoundHostEntity(player) != null;
    }

    /**
     * The host's liveness is already checked inside resolveBoundHostEntity. A successful re-entry
     * always sends the attach message.
     */
    public static boolean tryEnterBoundHostMode(ServerPlayer player) {
        LivingEntity host = resolveBoundHostEntity(player);
        if (host == null || !host.isAlive()) {
            return false;
        }
        return enterHostMode(player, host, true);
    }

    /**
     * Rebinding to a different player first clears the existing boost and merge, so the marks on
     * the old host's skills go while the old UUIDs are still stored. A running unity hijack is
     * ended silently before entering host mode. enterHostMode then overwrites the bound UUID again
     * with its own rule.
     */
    public static boolean bindPlayerHost(ServerPlayer player, ServerPlayer host) {
        if (host == null || host == player || !host.isAlive()) {
            return false;
        }
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }
        UUID previousBound = getBoundHostUuid(player);
        if (previousBound != null && !previousBound.equals(host.getUUID())) {
            clearBoostState(player, false);
            clearMergeState(player, false);
        }
        if (DivineWisdomCoreHelper.hasActiveHijack(player, instance)) {
            endTemporaryUnity(player, instance, false);
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_BOUND_HOST_UUID, host.getUUID());
        instance.markDirty();
        return enterHostMode(player, host, true);
    }

    /**
     * Steps run in order: end the session with a previous, different player host, store both
     * UUIDs, switch to spectator, point the camera, and start a session with a player host.
     * Returns false for a null host, the player itself, a dead host, or a missing skill.
     */
    public static boolean enterHostMode(ServerPlayer player, LivingEntity host, boolean notify) {
        if (host == null || host == player || !host.isAlive()) {
            return false;
        }
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        LivingEntity previousHost = tag.hasUUID(TAG_ACTIVE_HOST_UUID)
                ? DivineWisdomCoreHelper.resolveHostEntity(player, tag.getUUID(TAG_ACTIVE_HOST_UUID))
                : null;
        // Re-attaching to the same player skips the end call. onHostingStarted is still called
        // again further down.
        if (previousHost instanceof ServerPlayer previousPlayer && !previousPlayer.getUUID().equals(host.getUUID())) {
            ManasHostSessionHelper.onHostingEnded(player, previousPlayer);
        }
        // For an offline owner clone, as judged by PlayerManasHelper, the bound entry records the
        // linked owner UUID rather than the clone's own UUID. It falls back to the host's UUID
        // when no link exists. The active entry is always the entity the camera follows.
        UUID storedHostUuid = PlayerManasHelper.isOfflineOwnerCloneFor(host, player)
                ? PlayerManasHelper.getLinkedOwnerUuid(player)
                : host.getUUID();
        if (storedHostUuid == null) {
            storedHostUuid = host.getUUID();
        }
        tag.putUUID(TAG_BOUND_HOST_UUID, storedHostUuid);
        tag.putUUID(TAG_ACTIVE_HOST_UUID, host.getUUID());
        instance.markDirty();
        // The game mode is only changed when needed, so calling this again while already
        // spectating does not reset it.
        if (!player.isSpectator()) {
            player.setGameMode(GameType.SPECTATOR);
        }
        player.setCamera(host);
        if (host instanceof ServerPlayer hostPlayer) {
            ManasHostSessionHelper.onHostingStarted(player, hostPlayer);
        }
        if (notify) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.host.attached", host.getDisplayName())
                    .withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    /**
     * Returns false when the skill is missing or no active host is stored. The host is resolved
     * before its UUID is removed so the session end can receive the player host, or null if the
     * host is gone or not a player. Survival is restored whatever mode the player had before
     * hosting. The bound host UUID is kept.
     */
    public static boolean exitHostMode(ServerPlayer player, boolean notify) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_ACTIVE_HOST_UUID)) {
            return false;
        }
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(player, tag.getUUID(TAG_ACTIVE_HOST_UUID));
        ManasHostSessionHelper.onHostingEnded(player, host instanceof ServerPlayer hostPlayer ? hostPlayer : null);
        tag.remove(TAG_ACTIVE_HOST_UUID);
        instance.markDirty();
        if (player.isSpectator()) {
            player.setGameMode(GameType.SURVIVAL);
        }
        player.setCamera(player);
        if (notify) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.host.detached")
                    .withStyle(ChatFormatting.GRAY));
        }
        return true;
    }

    /**
     * When there is no living active host, the message tells a still-living bound host (rejoin)
     * apart from no host at all. The entries and flags are computed once here, and the same values
     * feed both the server-side menu and the buffer sent to the client.
     */
    public static void openHostManagementMenu(ServerPlayer player) {
        LivingEntity host = resolveActiveHostEntity(player);
        if (host == null || !host.isAlive()) {
            LivingEntity bound = resolveBoundHostEntity(player);
            if (bound != null && bound.isAlive()) {
                player.sendSystemMessage(Component
                        .translatable("trnightmare.skill.conceptual_existence.host_management.rejoin", bound.getDisplayName())
                        .withStyle(ChatFormatting.RED));
            } else {
                player.sendSystemMessage(Component
                        .translatable("trnightmare.skill.conceptual_existence.host_management.no_host")
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }
        List<ConceptualHostManagementMenu.SkillEntry> entries = buildSkillEntries(player, host);
        // Host actions are enabled only for player hosts, because boost, merge and study all
        // resolve their host through the online player list.
        boolean hostActionsEnabled = host instanceof ServerPlayer;
        player.openMenu(
                new SimpleMenuProvider(
                        (syncId, inventory, menuPlayer) -> new ConceptualHostManagementMenu(
                                syncId,
                                entries,
                                host.getUUID(),
                                host.getDisplayName().getString(),
                                isOptimizeEnergySelected(player),
                                isHostMode(player),
                                hostActionsEnabled
                        ),
                        Component.translatable("trnightmare.skill.conceptual_existence.host_management.title")
                ),
                buf -> ConceptualHostManagementMenu.writeOpenBuffer(
                        buf,
                        entries,
                        host.getUUID(),
                        host.getDisplayName().getString(),
                        isOptimizeEnergySelected(player),
                        isHostMode(player),
                        hostActionsEnabled
                )
        );
    }

    /**
     * Boost and merge markers appear only when the stored host UUID matches this host, with an
     * offline owner clone mapped to its linked owner. This way a merge taken from another host
     * does not highlight a skill with the same id here.
     */
    public static List<ConceptualHostManagementMenu.SkillEntry> buildSkillEntries(ServerPlayer owner, LivingEntity host) {
        UUID effectiveHostUuid = PlayerManasHelper.isOfflineOwnerCloneFor(host, owner)
                ? PlayerManasHelper.getLinkedOwnerUuid(owner)
                : host.getUUID();
        if (effectiveHostUuid == null) {
            effectiveHostUuid = host.getUUID();
        }
        ResourceLocation boosted = getStoredSkillId(owner, TAG_BOOST_SKILL, TAG_BOOST_HOST_UUID, effectiveHostUuid);
        ResourceLocation merged = getStoredSkillId(owner, TAG_MERGE_SKILL, TAG_MERGE_HOST_UUID, effectiveHostUuid);
        List<ConceptualHostManagementMenu.SkillEntry> entries = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(host).getLearnedSkills()) {
            ResourceLocation skillId = instance.getSkillId();
            ManasSkill skill = instance.getSkill();
            // Skills with a null id, null skill or null name are left out of the menu rather than
            // shown with blanks.
            if (skillId == null || skill == null || skill.getName() == null) {
                continue;
            }
            entries.add(new ConceptualHostManagementMenu.SkillEntry(
                    skillId.toString(),
                    skill.getName().getString(),
                    canStudySkill(instance),
                    canSupportSkill(instance),
                    boosted != null && boosted.equals(skillId),
                    merged != null && merged.equals(skillId),
                    instance.getMastery(),
                    instance.getMaxMastery()
            ));
        }
        // Sorted by display name ignoring case, with ties broken by the id string. For example,
        // "alpha" sorts before "Beta", and two skills both named "Sense" fall back to id order.
        entries.sort(Comparator
                .comparing(ConceptualHostManagementMenu.SkillEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ConceptualHostManagementMenu.SkillEntry::skillId));
        return entries;
    }

    /**
     * A skill can be studied when it is not scheduled for removal (remove time -1) and its mastery
     * lies in [0, max). For example, 50 of 100 passes, while 100 of 100 or a negative mastery
     * fails.
     */
    private static boolean canStudySkill(@Nullable ManasSkillInstance instance) {
        return instance != null
                && instance.getSkill() != null
                && instance.getSkillId() != null
                && instance.getRemoveTime() == -1
                && instance.getMastery() >= 0.0D
                && instance.getMastery() < instance.getMaxMastery();
    }

    /**
     * The same test gates both boost and merge. The skill must not be scheduled for removal and
     * must be accepted by DivineWisdomCoreHelper.isEgoBoostCandidate.
     */
    private static boolean canSupportSkill(@Nullable ManasSkillInstance instance) {
        return instance != null
                && instance.getSkill() != null
                && instance.getSkillId() != null
                && instance.getRemoveTime() == -1
                && DivineWisdomCoreHelper.isEgoBoostCandidate(instance.getSkill());
    }

    /**
     * The order matters: a possession ended this tick is settled before the host view is checked,
     * and merge syncing runs last so only a merge entry that survived validation is re-synced.
     */
    public static void tickState(ServerPlayer player, ManasSkillInstance instance) {
        tickTemporaryUnity(player, instance);
        validateHostView(player);
        validateSupportState(player, instance);
        syncMergedSkill(player);
    }

    /**
     * A player who left spectator some other way has the active host dropped without exitHostMode,
     * so no session end or game mode change happens. A spectator whose host is gone or dead gets
     * the full exit.
     */
    private static void validateHostView(ServerPlayer player) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_ACTIVE_HOST_UUID)) {
            return;
        }
        if (!player.isSpectator()) {
            tag.remove(TAG_ACTIVE_HOST_UUID);
            instance.markDirty();
            return;
        }
        LivingEntity host = resolveActiveHostEntity(player);
        if (host == null || !host.isAlive()) {
            exitHostMode(player, false);
        }
    }

    private static void validateSupportState(ServerPlayer player, ManasSkillInstance instance) {
        validateStoredSupportState(player, instance, TAG_BOOST_SKILL, TAG_BOOST_HOST_UUID, false);
        validateStoredSupportState(player, instance, TAG_MERGE_SKILL, TAG_MERGE_HOST_UUID, true);
    }

    /**
     * Unparseable ids and offline or dead hosts are cleared silently, since nothing meaningful can
     * be reported. A host that is online but whose skill no longer passes canSupportSkill
     * (removed, scheduled for removal or not a candidate) is cleared with a message.
     */
    private static void validateStoredSupportState(
            ServerPlayer player,
            ManasSkillInstance instance,
            String skillKey,
            String hostKey,
            boolean merge
    ) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(skillKey) || !tag.hasUUID(hostKey)) {
            return;
        }
        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(skillKey));
        ServerPlayer host = resolvePlayerHost(player, tag.getUUID(hostKey));
        if (skillId == null || host == null || !host.isAlive()) {
            if (merge) {
                clearMergeState(player, false);
            } else {
                clearBoostState(player, false);
            }
            return;
        }
        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        boolean valid = merge ? canSupportSkill(hostSkill) : canSupportSkill(hostSkill);
        if (!valid) {
            if (merge) {
                clearMergeState(player, true);
            } else {
                clearBoostState(player, true);
            }
        }
    }

    /**
     * Runs only while a hijack target UUID is stored. Mind projection, being a mind guest in an
     * inner world, or spiritual form ends the unity silently. Running out of time ends it with the
     * collapse message.
     */
    private static void tickTemporaryUnity(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID("ManasHijackTargetUUID")) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            return;
        }
        if (player.getPersistentData().getBoolean("trnightmare_mind_projection_active")
                || InnerWorldAccess.isMindGuestInInnerWorld(player)
                || existence.isSpiritualForm()) {
            endTemporaryUnity(player, instance, false);
            return;
        }
        long remainingTicks = DivineWisdomCoreHelper.hijackRemainingTicks(player, instance);
        if (remainingTicks <= 0L) {
            endTemporaryUnity(player, instance, true);
            return;
        }
        // Integer division truncates, so 2399 ticks left reads as 119 seconds.
        long remainingSeconds = remainingTicks / 20L;
        // Starting a session at 150 seconds, warnings fire once each at 120, 60, 30, 10 and 5. At
        // 45 seconds with 60 already stored, 60 is not below 60 and 45 exceeds 30, so nothing is
        // sent.
        long lastWarn = tag.contains("ManasHijackLastWarnSec")
                ? tag.getLong("ManasHijackLastWarnSec")
                : -1L;
        for (long warn : WARN_SECONDS) {
            // Checks thresholds from largest to smallest and sends at most one warning per tick.
            // The threshold just announced is stored in the skill tag, and only a smaller one is
            // sent after it.
            if (remainingSeconds <= warn && (lastWarn < 0L || warn < lastWarn)) {
                tag.putLong("ManasHijackLastWarnSec", warn);
                instance.markDirty();
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.divine_wisdom_core.hijack.warn", warn)
                                .withStyle(ChatFormatting.RED),
                        true
                );
                break;
            }
        }
    }

    /**
     * Zero or negative remaining ticks report that there is no body instead of a duration.
     */
    public static void reportUnityRemaining(ServerPlayer player, ManasSkillInstance instance) {
        long remaining = DivineWisdomCoreHelper.hijackRemainingTicks(player, instance);
        if (remaining <= 0L) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.divine_wisdom_core.hijack.no_body")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        player.sendSystemMessage(Component
                .translatable(
                        "trnightmare.skill.divine_wisdom_core.hijack.remaining",
                        DivineWisdomCoreHelper.formatDurationTicks(remaining)
                )
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Only living non-player targets qualify. Each gate sends its own refusal and returns false: a
     * blocked hijack, a mind-projection body, too high an EP, an already running session, a failed
     * possession check, or a missing existence. On success the player turns spiritual if needed,
     * possesses the target, the session is bound with a duration, and a mastery point is added.
     */
    public static boolean startUnityPossession(ServerPlayer player, LivingEntity target) {
        if (target == null || target instanceof Player || !target.isAlive()) {
            return false;
        }
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }
        // Host mode is left before any gate is checked, so a refused attempt still leaves the
        // player detached.
        if (isHostMode(player)) {
            exitHostMode(player, false);
        }
        if (!DivineWisdomCoreHelper.canUseHijack(player)) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.divine_wisdom_core.hijack.blocked_mind_session")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (MindProjectionBodyHelper.isMindProjectionBody(target)) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.divine_wisdom_core.hijack.blocked_mind_body")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        boolean offlineOwnerClone = PlayerManasHelper.isOfflineOwnerCloneFor(target, player);
        double playerEp = EnergyHelper.getMaxEP(player);
        double targetEp = EnergyHelper.getMaxEP(target);
        // An offline owner clone skips the EP check. Any other target needs strictly lower max EP,
        // so 1000 against 1000 is refused.
        if (!offlineOwnerClone && targetEp >= playerEp) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.unity.ep_too_high")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        UUID activeTarget = tag.hasUUID("ManasHijackTargetUUID")
                ? tag.getUUID("ManasHijackTargetUUID")
                : null;
        // Only one unity session runs at a time. The same target reports its remaining time, and a
        // different target shows the running session's remaining time in red; both cases return
        // false.
        if (DivineWisdomCoreHelper.hasActiveHijack(player, instance) && activeTarget != null) {
            if (activeTarget.equals(target.getUUID())) {
                reportUnityRemaining(player, instance);
            } else {
                player.sendSystemMessage(Component
                        .translatable(
                                "trnightmare.skill.divine_wisdom_core.hijack.remaining",
                                DivineWisdomCoreHelper.formatDurationTicks(
                                        DivineWisdomCoreHelper.hijackRemainingTicks(player, instance)
                                )
                        )
                        .withStyle(ChatFormatting.RED));
            }
            return false;
        }

        NightmareIntrinsicSkillConfig.ConceptualExistenceSettings settings = cfg();
        // The Possession skill's check is reused with the unity multipliers from config. The
        // meaning of the final true flag lies inside canPossess.
        if (!PossessionSkill.canPossess(
                target,
                player,
                (ManasSkill) io.github.manasmods.tensura.registry.skill.IntrinsicSkills.POSSESSION.get(),
                settings.unityResistanceMultiplier,
                settings.unityHpMultiplier,
                settings.unityShpMultiplier,
                settings.unityEpMultiplier,
                true
        )) {
            player.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            return false;
        }
        // The player is turned spiritual first because possession is entered from spiritual form.
        if (!existence.isSpiritualForm()) {
            PossessionSkill.turnSpiritual(instance, player, existence, 0);
        }
        PossessionSkill.possess(instance, player, existence, target, settings.unityMaxAttack, settings.unityMaxHealth);

        // An offline owner clone gets the fixed duration from PlayerManasHelper, and any other
        // target gets a random one.
        long duration = offlineOwnerClone
                ? PlayerManasHelper.offlineOwnerCloneDurationTicks()
                : randomUnityDurationTicks(player, instance);
        DivineWisdomCoreHelper.bindHijackSession(player, instance, target, duration);
        instance.addMasteryPoint(player);
        player.sendSystemMessage(Component
                .translatable(
                        "trnightmare.skill.divine_wisdom_core.hijack.start",
                        DivineWisdomCoreHelper.formatDurationTicks(duration)
                )
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Mastery picks which configured minute range applies. A max below the min is raised to the
     * min. Minutes become ticks times 1200, and the upper bound is inclusive through the +1. For
     * example, 5 to 10 minutes gives a uniform 6000 to 12000 ticks.
     */
    private static long randomUnityDurationTicks(ServerPlayer player, ManasSkillInstance instance) {
        NightmareIntrinsicSkillConfig.ConceptualExistenceSettings settings = cfg();
        boolean mastered = instance.isMastered(player);
        long minMinutes = mastered ? settings.unityMinMinutesMastered : settings.unityMinMinutes;
        long maxMinutes = mastered ? settings.unityMaxMinutesMastered : settings.unityMaxMinutes;
        if (maxMinutes < minMinutes) {
            maxMinutes = minMinutes;
        }
        long minTicks = minMinutes * 60L * 20L;
        long maxTicks = maxMinutes * 60L * 20L;
        if (maxTicks <= minTicks) {
            return minTicks;
        }
        return ThreadLocalRandom.current().nextLong(minTicks, maxTicks + 1L);
    }

    /**
     * Acts when either the hijack target UUID or the end tick is present, and returns false when
     * neither is. After collapsing the hijack it forces spiritual form on both the capability and
     * the existence, and grants flight unless the player is creative or spectating.
     */
    public static boolean endTemporaryUnity(ServerPlayer player, ManasSkillInstance instance, boolean notify) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID("ManasHijackTargetUUID")
                && !tag.contains("ManasHijackEndTick")) {
            return false;
        }
        DivineWisdomCoreHelper.collapseHijack(player, instance, false);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence != null && !existence.isSpiritualForm()) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> cap.setSpiritualForm(true));
            existence.setSpiritualForm(true);
            existence.markDirty();
            if (!player.isCreative() && !player.isSpectator()) {
                player.getAbilities().mayfly = true;
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
            }
        }
        // If the player cannot re-enter their body right away, a retry is scheduled 20 ticks later
        // rather than leaving them without one.
        if (!MindProjectionBodyHelper.tryReenterBody(player)) {
            MindProjectionBodyHelper.scheduleReenter(player, 20);
        }
        if (notify) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.divine_wisdom_core.hijack.collapsed")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        return true;
    }

    /**
     * A null host UUID means the current active host, through resolveMenuHost.
     */
    public static boolean tryApplyBoost(ServerPlayer player, ResourceLocation skillId) {
        return tryApplyBoost(player, skillId, null);
    }

    /**
     * Only one boost exists at a time. The previous boost, including its mark on the old host
     * skill, is cleared before the new host skill is marked and the owner's tag records the skill
     * id and host UUID.
     */
    public static boolean tryApplyBoost(ServerPlayer player, ResourceLocation skillId, @Nullable UUID hostUuid) {
        ServerPlayer host = resolveMenuHost(player, hostUuid);
        if (host == null || !host.isAlive()) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.host_management.no_host")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        if (!canSupportSkill(hostSkill)) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.support.invalid")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        clearBoostState(player, false);
        markHostTag(hostSkill, false, player.getUUID());
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString(TAG_BOOST_SKILL, skillId.toString());
        tag.putUUID(TAG_BOOST_HOST_UUID, host.getUUID());
        instance.markDirty();
        player.sendSystemMessage(Component
                .translatable("trnightmare.skill.conceptual_existence.boost.applied", hostSkill.getSkill().getName(), host.getDisplayName())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * A null host UUID means the current active host.
     */
    public static boolean tryApplyMerge(ServerPlayer player, ResourceLocation skillId) {
        return tryApplyMerge(player, skillId, null);
    }

    /**
     * Merging also rebinds the owner to this host. An existing boost is dropped only when the
     * bound host changes, while any previous merge is always cleared, which also forgets its
     * granted copy. After the new merge is recorded, HostMergeSkillHelper is asked to grant the
     * copy.
     */
    public static boolean tryApplyMerge(ServerPlayer player, ResourceLocation skillId, @Nullable UUID hostUuid) {
        ServerPlayer host = resolveMenuHost(player, hostUuid);
        if (host == null || !host.isAlive()) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.host_management.no_host")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        if (!canSupportSkill(hostSkill)) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.support.invalid")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        UUID previousBound = getBoundHostUuid(player);
        if (previousBound != null && !previousBound.equals(host.getUUID())) {
            clearBoostState(player, false);
        }
        clearMergeState(player, false);
        markHostTag(hostSkill, true, player.getUUID());
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_BOUND_HOST_UUID, host.getUUID());
        tag.putString(TAG_MERGE_SKILL, skillId.toString());
        tag.putUUID(TAG_MERGE_HOST_UUID, host.getUUID());
        instance.markDirty();
        HostMergeSkillHelper.ensureMergedSkill(
                player,
                hostSkill,
                host.getUUID(),
                TAG_GRANTED_MERGE_COPY,
                TAG_GRANTED_MERGE_HOST_UUID
        );
        player.sendSystemMessage(Component
                .translatable("trnightmare.skill.conceptual_existence.merge.applied", hostSkill.getSkill().getName(), host.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * A null host UUID means the current active host.
     */
    public static boolean applyStudyReward(ServerPlayer player, ResourceLocation skillId, int rewardHalfPoints) {
        return applyStudyReward(player, skillId, rewardHalfPoints, null);
    }

    /**
     * rewardHalfPoints counts half points, so 3 becomes 1.5 mastery and zero or less sends the
     * empty message. The real gain is measured as the change in mastery, and a gain of zero is
     * treated as invalid. The gain is turned back into half points for the message, so 1.5 becomes
     * 3, shown as "1.5".
     */
    public static boolean applyStudyReward(ServerPlayer player, ResourceLocation skillId, int rewardHalfPoints, @Nullable UUID hostUuid) {
        ServerPlayer host = resolveMenuHost(player, hostUuid);
        if (host == null || !host.isAlive()) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.host_management.no_host")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        if (!canStudySkill(hostSkill)) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.study.invalid")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        double reward = Math.max(0.0D, rewardHalfPoints / 2.0D);
        if (reward <= 0.0D) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.study.empty")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        double before = hostSkill.getMastery();
        hostSkill.addMasteryPoint(host, reward);
        double gained = Math.max(0.0D, hostSkill.getMastery() - before);
        if (gained <= 0.0D) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.study.invalid")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        hostSkill.markDirty();
        SkillAPI.getSkillsFrom(host).markDirty();
        // The merge sync runs again after the host skill's mastery changed.
        syncMergedSkill(player);
        player.sendSystemMessage(Component
                .translatable(
                        "trnightmare.skill.conceptual_existence.study.applied",
                        hostSkill.getSkill().getName(),
                        formatHalfPoints((int) Math.round(gained * 2.0D)),
                        host.getDisplayName()
                )
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Returns false only when the skill is missing. Otherwise the choice is stored and confirmed
     * in chat.
     */
    public static boolean setOptimizeEnergySelected(ServerPlayer player, boolean selected) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }
        instance.getOrCreateTag().putBoolean(TAG_OPTIMIZE_SELECTED, selected);
        instance.markDirty();
        player.sendSystemMessage(Component
                .translatable(selected
                        ? "trnightmare.skill.conceptual_existence.optimize.armed"
                        : "trnightmare.skill.conceptual_existence.optimize.disarmed")
                .withStyle(selected ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
        return true;
    }

    public static boolean isOptimizeEnergySelected(Player player) {
        ManasSkillInstance instance = getSkillInstance(player);
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_OPTIMIZE_SELECTED);
    }

    /**
     * Returns true while channelling should go on, with heldTicks counting how long the action has
     * been held. Magicule moves only on each 20th tick. The no-host message shows only at tick 1
     * or earlier, and the empty and full messages only at the first transfer tick (20 or earlier).
     */
    public static boolean channelOptimizeEnergy(ServerPlayer player, ManasSkillInstance instance, int heldTicks) {
        if (!isOptimizeEnergySelected(player)) {
            return false;
        }
        LivingEntity host = resolveActiveHostEntity(player);
        if (!(host instanceof ServerPlayer hostPlayer) || !hostPlayer.isAlive()) {
            if (heldTicks <= 1) {
                player.sendSystemMessage(Component
                        .translatable("trnightmare.skill.conceptual_existence.optimize.no_host")
                        .withStyle(ChatFormatting.RED));
            }
            return false;
        }
        if (heldTicks <= 0 || heldTicks % 20 != 0) {
            return true;
        }

        IExistence source = TensuraStorages.getExistenceFrom(player);
        IExistence target = TensuraStorages.getExistenceFrom(hostPlayer);
        if (source == null || target == null) {
            return false;
        }

        double current = source.getMagicule();
        if (current <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component
                        .translatable("trnightmare.skill.conceptual_existence.optimize.empty")
                        .withStyle(ChatFormatting.RED));
            }
            return false;
        }
        double hostMax = EnergyHelper.getMaxMagicule(hostPlayer);
        double missing = Math.max(0.0D, hostMax - target.getMagicule());
        if (missing <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component
                        .translatable("trnightmare.skill.conceptual_existence.optimize.full", host.getDisplayName())
                        .withStyle(ChatFormatting.GRAY));
            }
            return false;
        }

        NightmareIntrinsicSkillConfig.ConceptualExistenceSettings settings = cfg();
        // The transfer is the larger of the configured minimum and the owner's max magicule times
        // the per-second fraction, capped by the owner's current amount and the host's missing
        // amount. For example, max 10000, fraction 0.02 and minimum 50 give 200, but an owner
        // holding 150 moves only 150.
        double transferBase = Math.max(
                settings.optimizeMinimumMagiculePerSecond,
                EnergyHelper.getMaxMagicule(player) * settings.optimizeMagiculePercentPerSecond
        );
        double transfer = Math.min(current, Math.min(missing, transferBase));
        if (transfer <= 0.0D) {
            return false;
        }
        source.setMagicule(Math.max(0.0D, current - transfer));
        source.markDirty();
        target.setMagicule(Math.min(hostMax, target.getMagicule() + transfer));
        target.markDirty();

        // A half mastery point is added on every 100th held tick, which is every fifth transfer.
        if (heldTicks % 100 == 0) {
            instance.addMasteryPoint(player, 0.5D);
        }
        return true;
    }

    /**
     * Teardown clears boost and merge first, while their host UUIDs are still stored, then exits
     * host mode, ends unity, and ends any session with an online bound host. Finally it removes
     * the bound UUID and the optimize flag.
     */
    public static void onSkillForgotten(ServerPlayer player, ManasSkillInstance instance) {
        clearBoostState(player, false);
        clearMergeState(player, false);
        exitHostMode(player, false);
        endTemporaryUnity(player, instance, false);
        ServerPlayer bound = resolveBoundHost(player);
        if (bound != null) {
            ManasHostSessionHelper.onHostingEnded(player, bound);
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_BOUND_HOST_UUID);
        tag.remove(TAG_OPTIMIZE_SELECTED);
        instance.markDirty();
    }

    /**
     * The host-side mark is removed only when the host is online and the mark names this owner.
     * The owner-side keys are removed in every case once the skill instance exists.
     */
    private static void clearBoostState(ServerPlayer player, boolean notify) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(TAG_BOOST_SKILL));
        UUID hostUuid = tag.hasUUID(TAG_BOOST_HOST_UUID) ? tag.getUUID(TAG_BOOST_HOST_UUID) : null;
        if (skillId != null && hostUuid != null) {
            ServerPlayer host = resolvePlayerHost(player, hostUuid);
            if (host != null) {
                clearHostTag(SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null), false, player.getUUID());
            }
        }
        tag.remove(TAG_BOOST_SKILL);
        tag.remove(TAG_BOOST_HOST_UUID);
        instance.markDirty();
        if (notify) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.boost.cleared")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Like clearBoostState, but it also asks HostMergeSkillHelper to forget the granted copy. That
     * call receives the parsed id and host UUID even when either is null.
     */
    private static void clearMergeState(ServerPlayer player, boolean notify) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(TAG_MERGE_SKILL));
        UUID hostUuid = tag.hasUUID(TAG_MERGE_HOST_UUID) ? tag.getUUID(TAG_MERGE_HOST_UUID) : null;
        if (skillId != null && hostUuid != null) {
            ServerPlayer host = resolvePlayerHost(player, hostUuid);
            if (host != null) {
                clearHostTag(SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null), true, player.getUUID());
            }
        }
        HostMergeSkillHelper.forgetMergedSkill(
                player,
                skillId,
                hostUuid,
                TAG_GRANTED_MERGE_COPY,
                TAG_GRANTED_MERGE_HOST_UUID
        );
        tag.remove(TAG_MERGE_SKILL);
        tag.remove(TAG_MERGE_HOST_UUID);
        instance.markDirty();
        if (notify) {
            player.sendSystemMessage(Component
                    .translatable("trnightmare.skill.conceptual_existence.merge.cleared")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Overwrites any existing mark, so the last owner to boost or merge this host skill is the one
     * recorded.
     */
    private static void markHostTag(@Nullable ManasSkillInstance instance, boolean merge, UUID ownerUuid) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (merge) {
            tag.putBoolean(TAG_HOST_MERGE_ACTIVE, true);
            tag.putUUID(TAG_HOST_MERGED_BY, ownerUuid);
        } else {
            tag.putBoolean(TAG_HOST_BOOST_ACTIVE, true);
            tag.putUUID(TAG_HOST_BOOSTED_BY, ownerUuid);
        }
        instance.markDirty();
    }

    /**
     * Removes the mark only when its "by" UUID matches ownerUuid, so one owner clearing their
     * state never removes a mark set by another owner.
     */
    private static void clearHostTag(@Nullable ManasSkillInstance instance, boolean merge, UUID ownerUuid) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (merge) {
            if (tag.hasUUID(TAG_HOST_MERGED_BY) && tag.getUUID(TAG_HOST_MERGED_BY).equals(ownerUuid)) {
                tag.remove(TAG_HOST_MERGE_ACTIVE);
                tag.remove(TAG_HOST_MERGED_BY);
                instance.markDirty();
            }
        } else if (tag.hasUUID(TAG_HOST_BOOSTED_BY) && tag.getUUID(TAG_HOST_BOOSTED_BY).equals(ownerUuid)) {
            tag.remove(TAG_HOST_BOOST_ACTIVE);
            tag.remove(TAG_HOST_BOOSTED_BY);
            instance.markDirty();
        }
    }

    /**
     * Makes no changes when the entry is incomplete, the host is offline or the skill no longer
     * qualifies. Clearing such entries is left to validateStoredSupportState.
     */
    private static void syncMergedSkill(ServerPlayer player) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_MERGE_SKILL) || !tag.hasUUID(TAG_MERGE_HOST_UUID)) {
            return;
        }
        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(TAG_MERGE_SKILL));
        ServerPlayer host = resolvePlayerHost(player, tag.getUUID(TAG_MERGE_HOST_UUID));
        if (skillId == null || host == null || !host.isAlive()) {
            return;
        }
        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        if (!canSupportSkill(hostSkill)) {
            return;
        }
        HostMergeSkillHelper.ensureMergedSkill(
                player,
                hostSkill,
                host.getUUID(),
                TAG_GRANTED_MERGE_COPY,
                TAG_GRANTED_MERGE_HOST_UUID
        );
    }

    /**
     * A null requiredHost skips the host comparison. Otherwise the stored host UUID must be
     * present and equal, or the result is null.
     */
    private static @Nullable ResourceLocation getStoredSkillId(Player player, String skillKey, String hostKey, @Nullable UUID requiredHost) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return null;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(skillKey)) {
            return null;
        }
        if (requiredHost != null && (!tag.hasUUID(hostKey) || !requiredHost.equals(tag.getUUID(hostKey)))) {
            return null;
        }
        return ResourceLocation.tryParse(tag.getString(skillKey));
    }

    /**
     * Even counts print as whole numbers and odd ones with one decimal, for example 4 becomes "2"
     * and 3 becomes "1.5". Locale.ROOT keeps the decimal point a dot.
     */
    private static String formatHalfPoints(int halfPoints) {
        if ((halfPoints & 1) == 0) {
            return Integer.toString(halfPoints / 2);
        }
        return String.format(Locale.ROOT, "%.1f", halfPoints / 2.0D);
    }

    /**
     * Stale marks are removed before the active flags are read, so an orphaned mark gives no
     * further cooldown reduction. A skill that is still marked has every mode's positive cooldown
     * lowered by one each call.
     */
    public static void tickAllSupportedCooldowns(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                    clearStaleHostMark(server, player, instance, false);
                    clearStaleHostMark(server, player, instance, true);
                    CompoundTag tag = instance.getOrCreateTag();
                    boolean active = tag.getBoolean(TAG_HOST_BOOST_ACTIVE) || tag.getBoolean(TAG_HOST_MERGE_ACTIVE);
                    if (!active) {
                        continue;
                    }
                    for (int mode = 0; mode < instance.getModes(); mode++) {
                        if (instance.getCoolDown(mode) > 0) {
                            instance.decreaseCoolDown(1, mode);
                        }
                    }
                }
            }
        }
    }

    /**
     * The mark is dropped when its owner is online but the owner's stored boost or merge for this
     * host no longer names this skill. A mark whose owner is offline is left in place.
     */
    private static void clearStaleHostMark(MinecraftServer server, ServerPlayer host, ManasSkillInstance instance, boolean merge) {
        CompoundTag tag = instance.getOrCreateTag();
        String byKey = merge ? TAG_HOST_MERGED_BY : TAG_HOST_BOOSTED_BY;
        if (!tag.hasUUID(byKey)) {
            return;
        }
        UUID ownerUuid = tag.getUUID(byKey);
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerUuid);
        if (owner == null) {
            return;
        }
        ResourceLocation stored = getStoredSkillId(owner, merge ? TAG_MERGE_SKILL : TAG_BOOST_SKILL,
                merge ? TAG_MERGE_HOST_UUID : TAG_BOOST_HOST_UUID, host.getUUID());
        if (stored == null || !stored.equals(instance.getSkillId())) {
            clearHostTag(instance, merge, ownerUuid);
        }
    }

}
