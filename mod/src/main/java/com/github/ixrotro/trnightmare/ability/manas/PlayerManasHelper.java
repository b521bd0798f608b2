/*
 * Keeps a two-way link between a player who is a named manas (manas race and named) and the player
 * who hosts it. The link lives in both players' persistent data and is mirrored in the manas's
 * Divine Wisdom Core and Conceptual Existence skill tags. tick runs the upkeep on every twentieth
 * tick: the manas side finds or repairs its owner, and the host side adopts or drops its manas,
 * granting or revoking the host skill through ManasHostSessionHelper. While the owner is offline,
 * a tamed CloneEntity built from the owner's saved world profile stands in near the manas. Its
 * UUID is cached on the manas and found again by scanning when the cache misses. Query methods
 * expose the link and build the one ego-menu entry a host sees for its manas.
 */
package com.github.ixrotro.trnightmare.ability.manas;

import com.github.ixrotro.trnightmare.ability.skill.extra.ManasHostSessionHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.ConceptualExistenceHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.github.ixrotro.trnightmare.menu.EgoManagementMenu;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.shadowako.nightmareutils.service.PlayerWorldProfileSavedData;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jetbrains.annotations.Nullable;

public final class PlayerManasHelper {
    /**
     * Key in the host's persistent data naming its linked manas; its presence also keeps
     * revokeHostSkillIfIdle from removing the host skill.
     */
    public static final String HOST_PD_PLAYER_MANAS_UUID = "TrNightmarePlayerManasUUID";
    public static final String HOST_PD_PLAYER_MANAS_NAME = "TrNightmarePlayerManasName";

    private static final String PLAYER_PD_OWNER_UUID = "TrNightmarePlayerManasOwnerUUID";
    private static final String PLAYER_PD_OWNER_NAME = "TrNightmarePlayerManasOwnerName";
    /**
     * Same string as the persistent-data key above, but it is written into skill instance tags, a
     * separate compound, so the two never collide.
     */
    private static final String PLAYER_SKILL_OWNER_UUID = "TrNightmarePlayerManasOwnerUUID";
    private static final String PLAYER_SKILL_OWNER_NAME = "TrNightmarePlayerManasOwnerName";
    private static final String PLAYER_PD_OFFLINE_CLONE_UUID = "TrNightmarePlayerManasOfflineCloneUUID";
    /**
     * Marker boolean on a clone's persistent data; isOfflineOwnerClone relies on this flag alone.
     */
    public static final String TAG_OFFLINE_HOST_CLONE = "TrNightmarePlayerManasOfflineHostClone";
    public static final String TAG_OFFLINE_HOST_CLONE_MANAS = "TrNightmarePlayerManasOfflineCloneManas";
    public static final String TAG_OFFLINE_HOST_CLONE_OWNER = "TrNightmarePlayerManasOfflineCloneOwner";
    public static final String TAG_PLAYER_MANAS_EGO = "TrNightmarePlayerManasEgo";
    public static final String EGO_LABEL_PREFIX = "player_manas:";
    /**
     * Handed out unchanged by offlineOwnerCloneDurationTicks.
     */
    private static final long OFFLINE_OWNER_CLONE_DURATION_TICKS = 630_720_000L;

    private PlayerManasHelper() {
    }

    /**
     * A null player is never a named manas; both the race check and the named check must pass.
     */
    public static boolean isNamedPlayerManas(@Nullable ServerPlayer player) {
        return player != null
                && DivineWisdomCoreHelper.isManasRace(player)
                && ManasLineRaceHelper.isNamed(player);
    }

    /**
     * Makes host the owner of manas on both sides and grants the host skill. A call for a player
     * that is not a named manas, or a self-link, does nothing.
     */
    public static void linkPlayerManasToHost(ServerPlayer manas, ServerPlayer host) {
        if (!isNamedPlayerManas(manas) || manas == host) {
            return;
        }

        // When the manas was tied to another owner, that owner's record is cleared only if it
        // still points at this manas. If the old owner is online, it also loses the host skill
        // once it has nothing left to host. An offline old owner keeps its stale record until its
        // own upkeep runs.
        UUID previousOwner = getLinkedOwnerUuid(manas);
        if (previousOwner != null && !previousOwner.equals(host.getUUID()) && manas.server != null) {
            ServerPlayer previousHost = manas.server.getPlayerList().getPlayer(previousOwner);
            clearHostLink(previousHost, manas.getUUID());
            if (previousHost != null) {
                revokeHostSkillIfIdle(previousHost);
            }
        }

        String hostName = resolveHostName(host);
        String manasName = resolveManasName(manas);

        manas.getPersistentData().putUUID(PLAYER_PD_OWNER_UUID, host.getUUID());
        manas.getPersistentData().putString(PLAYER_PD_OWNER_NAME, hostName);

        // Skill tags are rewritten and marked dirty only when a value differs. Since this method
        // runs on every upkeep pass, an unchanged link causes no repeated dirty marks.
        ManasSkillInstance divineWisdomInstance = DivineWisdomCoreHelper.getSkillInstance(manas);
        if (divineWisdomInstance != null) {
            var tag = divineWisdomInstance.getOrCreateTag();
            // ManasLastHostUUID is kept equal to the owner here, so the Divine Wisdom skill sees
            // the same host as the link.
            boolean changed = !tag.hasUUID(PLAYER_SKILL_OWNER_UUID)
                    || !tag.getUUID(PLAYER_SKILL_OWNER_UUID).equals(host.getUUID())
                    || !hostName.equals(tag.getString(PLAYER_SKILL_OWNER_NAME))
                    || !tag.hasUUID("ManasLastHostUUID")
                    || !tag.getUUID("ManasLastHostUUID").equals(host.getUUID());
            if (changed) {
                tag.putUUID(PLAYER_SKILL_OWNER_UUID, host.getUUID());
                tag.putString(PLAYER_SKILL_OWNER_NAME, hostName);
                tag.putUUID("ManasLastHostUUID", host.getUUID());
                divineWisdomInstance.markDirty();
            }
        }

        ManasSkillInstance conceptualInstance = ConceptualExistenceHelper.getSkillInstance(manas);
        if (conceptualInstance != null) {
            var tag = conceptualInstance.getOrCreateTag();
            // Same change test as above, with ConceptualBoundHostUUID as the skill's own host key.
            boolean changed = !tag.hasUUID(PLAYER_SKILL_OWNER_UUID)
                    || !tag.getUUID(PLAYER_SKILL_OWNER_UUID).equals(host.getUUID())
                    || !hostName.equals(tag.getString(PLAYER_SKILL_OWNER_NAME))
                    || !tag.hasUUID("ConceptualBoundHostUUID")
                    || !tag.getUUID("ConceptualBoundHostUUID").equals(host.getUUID());
            if (changed) {
                tag.putUUID(PLAYER_SKILL_OWNER_UUID, host.getUUID());
                tag.putString(PLAYER_SKILL_OWNER_NAME, hostName);
                tag.putUUID("ConceptualBoundHostUUID", host.getUUID());
                conceptualInstance.markDirty();
            }
        }

        // The host record is overwritten unconditionally, so a host holds at most one player
        // manas; linking a second one replaces the first record.
        host.getPersistentData().putUUID(HOST_PD_PLAYER_MANAS_UUID, manas.getUUID());
        host.getPersistentData().putString(HOST_PD_PLAYER_MANAS_NAME, manasName);

        ManasHostSessionHelper.grantHostSkill(host);
        // Runs after the host record is written; it only acts for one fixed manas name.
        syncVeldaAkashic(host, manasName);
    }

    /**
     * Throttles work to every twentieth tick; for example, tickCount 40 runs and 41 returns at
     * once.
     */
    public static void tick(ServerPlayer player) {
        if (player.tickCount % 20 != 0) {
            return;
        }

        // A player who stops being a named manas but still carries an owner link has that link
        // torn down on both sides.
        if (isNamedPlayerManas(player)) {
            maintainNamedPlayerManas(player);
        } else if (hasLinkedOwner(player)) {
            clearPlayerManasLink(player);
        }

        // Runs for every player, manas or not, because any player may be a host.
        maintainHostSideLink(player);
    }

    /**
     * Forces the clone away even if a skill is using it, since the clone only makes sense while
     * its manas is online.
     */
    public static void onLogout(ServerPlayer player) {
        if (isNamedPlayerManas(player) || hasLinkedOwner(player)) {
            discardOfflineOwnerClone(player, true);
        }
    }

    /**
     * The skill tag wins. resolveLinkInstance returns the Divine Wisdom instance whenever it
     * exists, so the Conceptual tag is read only when Divine Wisdom is absent; otherwise the
     * lookup falls back to persistent data. Returns null when no source holds a UUID.
     */
    @Nullable
    public static UUID getLinkedOwnerUuid(ServerPlayer manas) {
        ManasSkillInstance instance = resolveLinkInstance(manas);
        if (instance != null && instance.getOrCreateTag().hasUUID(PLAYER_SKILL_OWNER_UUID)) {
            return instance.getOrCreateTag().getUUID(PLAYER_SKILL_OWNER_UUID);
        }
        return manas.getPersistentData().hasUUID(PLAYER_PD_OWNER_UUID)
                ? manas.getPersistentData().getUUID(PLAYER_PD_OWNER_UUID)
                : null;
    }

    @Nullable
    public static String getStoredLinkedOwnerName(ServerPlayer manas) {
        ManasSkillInstance instance = resolveLinkInstance(manas);
        if (instance != null && instance.getOrCreateTag().contains(PLAYER_SKILL_OWNER_NAME, net.minecraft.nbt.Tag.TAG_STRING)) {
            return instance.getOrCreateTag().getString(PLAYER_SKILL_OWNER_NAME);
        }
        String fromPd = manas.getPersistentData().getString(PLAYER_PD_OWNER_NAME);
        return fromPd.isBlank() ? null : fromPd;
    }

    @Nullable
    public static UUID getLinkedPlayerManasUuid(ServerPlayer host) {
        return host.getPersistentData().hasUUID(HOST_PD_PLAYER_MANAS_UUID)
                ? host.getPersistentData().getUUID(HOST_PD_PLAYER_MANAS_UUID)
                : null;
    }

    @Nullable
    public static String getLinkedPlayerManasName(ServerPlayer host) {
        // A missing key reads as an empty string, so blank and missing both give null.
        String value = host.getPersistentData().getString(HOST_PD_PLAYER_MANAS_NAME);
        return value.isBlank() ? null : value;
    }

    @Nullable
    public static CloneEntity resolveOfflineOwnerClone(ServerPlayer manas, @Nullable UUID ownerUuid) {
        if (ownerUuid == null || manas.server == null) {
            return null;
        }

        UUID linkedOwner = getLinkedOwnerUuid(manas);
        if (linkedOwner == null || !linkedOwner.equals(ownerUuid)) {
            return null;
        }

        if (manas.server.getPlayerList().getPlayer(ownerUuid) != null) {
            return null;
        }

        return ensureOfflineOwnerClone(manas, ownerUuid);
    }

    public static boolean isOfflineOwnerClone(@Nullable LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TAG_OFFLINE_HOST_CLONE);
    }

    public static boolean isOfflineOwnerCloneFor(@Nullable LivingEntity entity, @Nullable ServerPlayer manas) {
        if (!isOfflineOwnerClone(entity) || manas == null) {
            return false;
        }
        // Safe to dereference here because isOfflineOwnerClone already returned false for null.
        var tag = entity.getPersistentData();
        return tag.hasUUID(TAG_OFFLINE_HOST_CLONE_MANAS)
                && tag.getUUID(TAG_OFFLINE_HOST_CLONE_MANAS).equals(manas.getUUID());
    }

    public static long offlineOwnerCloneDurationTicks() {
        return OFFLINE_OWNER_CLONE_DURATION_TICKS;
    }

    /**
     * Returns at most one entry. The list is empty when the host has no linked manas, has no
     * server, or no display skill id can be found.
     */
    public static List<EgoManagementMenu.EgoEntry> collectPlayerManasEntries(ServerPlayer host) {
        UUID manasUuid = getLinkedPlayerManasUuid(host);
        if (manasUuid == null || host.server == null) {
            return List.of();
        }

        PlayerManasSnapshot snapshot = snapshotLinkedPlayerManas(host, manasUuid);
        if (snapshot == null) {
            return List.of();
        }

        // Falls back to the Divine Wisdom Core id when neither the live skills nor the saved
        // profile yield a displayable id.
        ResourceLocation skillId = snapshot.skillId() != null
                ? snapshot.skillId()
                : IntrinsicSkills.DIVINE_WISDOM_CORE.get().getRegistryName();
        if (skillId == null) {
            return List.of();
        }

        // The name falls back step by step: display name, then plain name, then a fixed label.
        String displayName = snapshot.displayName();
        if (displayName.isBlank()) {
            displayName = snapshot.name();
        }
        if (displayName.isBlank()) {
            displayName = "Player Manas";
        }

        String personality = snapshot.offline() ? "Offline Player Manas" : "Player Manas";
        return List.of(EgoManagementMenu.EgoEntry.forPlayerManas(
                manasUuid,
                displayName,
                personality,
                skillId.toString(),
                snapshot.offline()
        ));
    }

    /**
     * When no owner is recorded, a candidate is adopted. An online candidate is fully linked. For
     * an offline one only the persistent-data UUID is written, so getLinkedOwnerUuid finds it and
     * the offline clone can be made in this same pass.
     */
    private static void maintainNamedPlayerManas(ServerPlayer manas) {
        UUID ownerUuid = getLinkedOwnerUuid(manas);
        if (ownerUuid == null) {
            ownerUuid = resolveLinkedOwnerCandidate(manas);
            if (ownerUuid != null && manas.server != null) {
                ServerPlayer owner = manas.server.getPlayerList().getPlayer(ownerUuid);
                if (owner != null) {
                    linkPlayerManasToHost(manas, owner);
                } else {
                    manas.getPersistentData().putUUID(PLAYER_PD_OWNER_UUID, ownerUuid);
                }
            }
        }

        // With no owner, any clone left over from an earlier owner is forced away.
        if (ownerUuid == null || manas.server == null) {
            discardOfflineOwnerClone(manas, true);
            return;
        }

        ServerPlayer onlineOwner = manas.server.getPlayerList().getPlayer(ownerUuid);
        if (onlineOwner != null) {
            // The owner is online again, so the clone is removed unless a skill is still using it
            // as a body.
            linkPlayerManasToHost(manas, onlineOwner);
            discardOfflineOwnerClone(manas, false);
            return;
        }

        // Owner offline: keep one clone alive near the manas, spawning it if needed.
        ensureOfflineOwnerClone(manas, ownerUuid);
    }

    /**
     * A host with no record adopts the first online named manas whose candidate owner is this
     * host. An online manas that is no longer named, or that is linked to another owner, breaks
     * the link. An offline manas keeps the host skill granted, using the stored name.
     */
    private static void maintainHostSideLink(ServerPlayer host) {
        UUID manasUuid = getLinkedPlayerManasUuid(host);
        // Scans online players in list order and stops at the first named manas whose candidate
        // owner is this host.
        if (manasUuid == null && host.server != null) {
            for (ServerPlayer candidate : host.server.getPlayerList().getPlayers()) {
                if (!isNamedPlayerManas(candidate)) {
                    continue;
                }
                UUID ownerId = resolveLinkedOwnerCandidate(candidate);
                if (host.getUUID().equals(ownerId)) {
                    linkPlayerManasToHost(candidate, host);
                    manasUuid = candidate.getUUID();
                    break;
                }
            }
        }

        if (manasUuid == null || host.server == null) {
            return;
        }

        ServerPlayer onlineManas = host.server.getPlayerList().getPlayer(manasUuid);
        if (onlineManas != null) {
            UUID currentOwner = getLinkedOwnerUuid(onlineManas);
            // A manas with no recorded owner does not break the link; it is linked to this host on
            // the following line.
            if (!isNamedPlayerManas(onlineManas)
                    || (currentOwner != null && !currentOwner.equals(host.getUUID()))) {
                clearHostLink(host, manasUuid);
                revokeHostSkillIfIdle(host);
                return;
            }
            linkPlayerManasToHost(onlineManas, host);
        } else {
            // The host skill is granted again on every pass while the manas is offline, so the
            // host keeps it across its own logouts.
            ManasHostSessionHelper.grantHostSkill(host);
            syncVeldaAkashic(host, getLinkedPlayerManasName(host));
        }
    }

    private static boolean hasLinkedOwner(ServerPlayer manas) {
        return getLinkedOwnerUuid(manas) != null;
    }

    /**
     * Host-side cleanup runs first, while the owner UUID can still be read. Only then are the
     * manas's own keys removed.
     */
    private static void clearPlayerManasLink(ServerPlayer manas) {
        UUID ownerUuid = getLinkedOwnerUuid(manas);
        if (ownerUuid != null && manas.server != null) {
            ServerPlayer host = manas.server.getPlayerList().getPlayer(ownerUuid);
            clearHostLink(host, manas.getUUID());
            if (host != null) {
                revokeHostSkillIfIdle(host);
            }
        }

        discardOfflineOwnerClone(manas, true);
        manas.getPersistentData().remove(PLAYER_PD_OWNER_UUID);
        manas.getPersistentData().remove(PLAYER_PD_OWNER_NAME);

        ManasSkillInstance divineWisdomInstance = DivineWisdomCoreHelper.getSkillInstance(manas);
        if (divineWisdomInstance != null) {
            var tag = divineWisdomInstance.getOrCreateTag();
            tag.remove(PLAYER_SKILL_OWNER_UUID);
            tag.remove(PLAYER_SKILL_OWNER_NAME);
            // The skill's host key is removed only when it still names the owner being dropped. A
            // different host recorded there is left alone.
            if (ownerUuid != null
                    && tag.hasUUID("ManasLastHostUUID")
                    && ownerUuid.equals(tag.getUUID("ManasLastHostUUID"))) {
                tag.remove("ManasLastHostUUID");
            }
            // Marked dirty even when nothing was removed, so the cleared state is always written
            // out.
            divineWisdomInstance.markDirty();
        }

        ManasSkillInstance conceptualInstance = ConceptualExistenceHelper.getSkillInstance(manas);
        if (conceptualInstance != null) {
            var tag = conceptualInstance.getOrCreateTag();
            tag.remove(PLAYER_SKILL_OWNER_UUID);
            tag.remove(PLAYER_SKILL_OWNER_NAME);
            if (ownerUuid != null
                    && tag.hasUUID("ConceptualBoundHostUUID")
                    && ownerUuid.equals(tag.getUUID("ConceptualBoundHostUUID"))) {
                tag.remove("ConceptualBoundHostUUID");
            }
            conceptualInstance.markDirty();
        }
    }

    /**
     * Removes the record only if it names this manas, so a host already relinked to another manas
     * keeps its new link. A null host is ignored.
     */
    private static void clearHostLink(@Nullable ServerPlayer host, UUID manasUuid) {
        if (host == null) {
            return;
        }

        CompoundTag persistentData = host.getPersistentData();
        if (persistentData.hasUUID(HOST_PD_PLAYER_MANAS_UUID)
                && persistentData.getUUID(HOST_PD_PLAYER_MANAS_UUID).equals(manasUuid)) {
            persistentData.remove(HOST_PD_PLAYER_MANAS_UUID);
            persistentData.remove(HOST_PD_PLAYER_MANAS_NAME);
        }
    }

    /**
     * Keeps the host skill while the host holds either a "ManasHostManasUUID" record or a
     * player-manas record; it is revoked only when both are gone.
     */
    private static void revokeHostSkillIfIdle(ServerPlayer host) {
        if (host.getPersistentData().hasUUID("ManasHostManasUUID")
                || host.getPersistentData().hasUUID(HOST_PD_PLAYER_MANAS_UUID)) {
            return;
        }
        ManasHostSessionHelper.revokeHostSkill(host);
    }

    private static void syncVeldaAkashic(ServerPlayer host, @Nullable String manasName) {
        // The sanitized name is compared case-insensitively with one fixed name. A null name or
        // any other name does nothing.
        if (manasName == null || !ManasUtils.sanitizeManasName(manasName).equalsIgnoreCase("Velda")) {
            return;
        }

        // Only sets the Byakko flag on an existing Astral Light skill, and only writes when the
        // flag is not yet set. Nothing here ever clears it.
        SkillAPI.getSkillsFrom(host).getSkill(UltimateSkills.ASTRAL_LIGHT.get()).ifPresent(astral -> {
            if (!astral.getOrCreateTag().getBoolean("Byakko")) {
                astral.getOrCreateTag().putBoolean("Byakko", true);
                astral.markDirty();
            }
        });
    }

    private static @Nullable CloneEntity ensureOfflineOwnerClone(ServerPlayer manas, UUID ownerUuid) {
        CloneEntity existing = findOfflineOwnerClone(manas, ownerUuid);
        // A dead clone, or one in another dimension, is replaced. A clone in another dimension is
        // discarded first so two never coexist.
        if (existing != null && existing.isAlive()) {
            if (existing.level() != manas.level()) {
                existing.discard();
            } else {
                double distanceSq = existing.distanceToSqr(manas);
                // The clone is pulled back only past 64 blocks (4096 squared). At 70 blocks away,
                // 4900 > 4096 and it is moved; at 60 blocks, 3600 stays put.
                if (distanceSq > 64.0 * 64.0) {
                    existing.moveTo(manas.getX(), manas.getY(), manas.getZ(), manas.getYRot(), manas.getXRot());
                }
                return existing;
            }
        }

        return spawnOfflineOwnerClone(manas, ownerUuid);
    }

    private static void discardOfflineOwnerClone(ServerPlayer manas, boolean force) {
        // Looks up the clone with a null owner, so a clone for any owner is matched.
        CloneEntity clone = findOfflineOwnerClone(manas, null);
        if (clone != null && (force || !isCloneActivelyUsedByManas(manas, clone))) {
            clone.discard();
        }
        // The cached UUID is dropped even when the clone is kept. A later lookup then finds it
        // again through the area scan and re-caches it.
        manas.getPersistentData().remove(PLAYER_PD_OFFLINE_CLONE_UUID);
    }

    /**
     * True when the clone, or the owner it stands for, is the manas's current host, Conceptual
     * active host, or hijack target. Such clones are kept by a non-forced discard.
     */
    private static boolean isCloneActivelyUsedByManas(ServerPlayer manas, CloneEntity clone) {
        UUID cloneId = clone.getUUID();
        UUID ownerId = clone.getPersistentData().hasUUID(TAG_OFFLINE_HOST_CLONE_OWNER)
                ? clone.getPersistentData().getUUID(TAG_OFFLINE_HOST_CLONE_OWNER)
                : null;

        UUID hostUuid = DivineWisdomCoreHelper.getHostUuid(manas);
        if (cloneId.equals(hostUuid) || (ownerId != null && ownerId.equals(hostUuid))) {
            return true;
        }

        var divineWisdomInstance = DivineWisdomCoreHelper.getSkillInstance(manas);
        if (divineWisdomInstance != null
                && divineWisdomInstance.getOrCreateTag().hasUUID("ManasHijackTargetUUID")
                && cloneId.equals(divineWisdomInstance.getOrCreateTag().getUUID("ManasHijackTargetUUID"))) {
            return true;
        }

        var conceptualInstance = ConceptualExistenceHelper.getSkillInstance(manas);
        if (conceptualInstance != null) {
            var tag = conceptualInstance.getOrCreateTag();
            if (tag.hasUUID("ConceptualActiveHostUUID")
                    && (cloneId.equals(tag.getUUID("ConceptualActiveHostUUID"))
                    || (ownerId != null && ownerId.equals(tag.getUUID("ConceptualActiveHostUUID"))))) {
                return true;
            }
            if (tag.hasUUID("ManasHijackTargetUUID")
                    && cloneId.equals(tag.getUUID("ManasHijackTargetUUID"))) {
                return true;
            }
        }

        return false;
    }

    private static @Nullable CloneEntity spawnOfflineOwnerClone(ServerPlayer manas, UUID ownerUuid) {
        MinecraftServer server = manas.server;
        if (server == null) {
            return null;
        }

        // The saved profile may be null for an owner never recorded. Every apply step below then
        // leaves the clone's defaults.
        PlayerWorldProfileSavedData data = PlayerWorldProfileSavedData.get(server);
        CompoundTag profile = data.getProfile(ownerUuid);
        String ownerProfileName = resolveOfflineProfileName(server, profile, ownerUuid);
        String displayName = resolveOfflineDisplayName(profile, ownerProfileName);

        CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), manas.level());
        // The clone is tamed by the manas, and setLife(-1) is applied before it enters the world.
        clone.tame(manas);
        clone.setLife(-1);
        clone.moveTo(manas.getX(), manas.getY(), manas.getZ(), manas.getYRot(), manas.getXRot());
        // The clone's game profile carries the owner's UUID, so it presents as the owner rather
        // than as the manas.
        clone.setProfile(new ResolvableProfile(new com.mojang.authlib.GameProfile(ownerUuid, ownerProfileName)));
        if (!displayName.isBlank()) {
            clone.setCustomName(Component.literal(displayName));
            clone.setCustomNameVisible(true);
        }

        // All marker tags are written before addFreshEntity, so any lookup that sees the clone in
        // the world also sees its markers.
        CompoundTag cloneTag = clone.getPersistentData();
        cloneTag.putBoolean(TAG_OFFLINE_HOST_CLONE, true);
        cloneTag.putUUID(TAG_OFFLINE_HOST_CLONE_MANAS, manas.getUUID());
        cloneTag.putUUID(TAG_OFFLINE_HOST_CLONE_OWNER, ownerUuid);
        applyOfflineExistenceSnapshot(clone, manas, profile, displayName);
        applyOfflineRaceSnapshot(clone, profile);
        applyOfflineSkillSnapshot(clone, profile);

        manas.level().addFreshEntity(clone);
        // Caches the new clone's UUID for the fast lookup path in findOfflineOwnerClone.
        manas.getPersistentData().putUUID(PLAYER_PD_OFFLINE_CLONE_UUID, clone.getUUID());
        return clone;
    }

    private static void applyOfflineExistenceSnapshot(CloneEntity clone,
                                                      ServerPlayer manas,
                                                      @Nullable CompoundTag profile,
                                                      String displayName) {
        var existence = TensuraStorages.getExistenceFrom(clone);
        // The manas, not the absent owner, becomes the clone's permanent owner.
        existence.setPermanentOwner(manas.getUUID());

        double ep = 0.0;
        if (profile != null && profile.contains("existence", CompoundTag.TAG_COMPOUND)) {
            CompoundTag existenceTag = profile.getCompound("existence");
            // A stored ownerName takes priority. If the key exists but is blank, no name is set at
            // all and displayName is not used either.
            if (existenceTag.contains("ownerName", CompoundTag.TAG_STRING)) {
                String storedName = existenceTag.getString("ownerName");
                if (!storedName.isBlank()) {
                    existence.setName(storedName);
                }
            } else if (!displayName.isBlank()) {
                existence.setName(displayName);
            }

            // Any numeric tag type is accepted for ep; getDouble widens it, and negatives clamp to
            // zero.
            if (existenceTag.contains("ep", CompoundTag.TAG_DOUBLE)
                    || existenceTag.contains("ep", CompoundTag.TAG_FLOAT)
                    || existenceTag.contains("ep", CompoundTag.TAG_INT)
                    || existenceTag.contains("ep", CompoundTag.TAG_LONG)) {
                ep = Math.max(0.0, existenceTag.getDouble("ep"));
                existence.setEP(ep);
            }

            if (existenceTag.contains("humanKill", CompoundTag.TAG_INT)) {
                existence.setHumanKill(Math.max(0, existenceTag.getInt("humanKill")));
            }
        } else if (!displayName.isBlank()) {
            existence.setName(displayName);
        }

        // Max magicule is a hundredth of EP with a floor of 100. For example, ep 50000 gives 500,
        // ep 5000 gives 50 which rises to 100, and no profile gives 100. Magicule is then filled
        // to that max, while aura is fixed at 50.
        double maxMagicule = Math.max(ep / 100.0, 100.0);
        EnergyHelper.setMaxMagicule(clone, maxMagicule);
        EnergyHelper.setMaxAura(clone, 50.0);
        existence.setMagicule(maxMagicule);
        existence.setAura(50.0);
        existence.markDirty();
    }

    private static void applyOfflineSkillSnapshot(CloneEntity clone, @Nullable CompoundTag profile) {
        if (profile == null || !profile.contains("skills", CompoundTag.TAG_LIST)) {
            return;
        }

        var skills = profile.getList("skills", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < skills.size(); i++) {
            if (!(skills.get(i) instanceof CompoundTag skillTag)) {
                continue;
            }
            // Each entry is copied before parsing, so the saved profile list is not altered.
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(skillTag.copy());
            // Unknown, temporary and sub-instance skills are skipped, as is any skill the clone
            // already has, so each skill is learned at most once.
            if (instance.getSkill() == null || instance.isTemporarySkill() || instance.isSubInstance()) {
                continue;
            }
            if (SkillAPI.getSkillsFrom(clone).getSkill(instance.getSkill()).isPresent()) {
                continue;
            }
            SkillAPI.getSkillsFrom(clone).learnSkill(instance);
        }
    }

    private static void applyOfflineRaceSnapshot(CloneEntity clone, @Nullable CompoundTag profile) {
        if (profile == null || !profile.contains("race", CompoundTag.TAG_STRING)) {
            return;
        }

        // tryParse gives null for a malformed id. That case, and an unregistered race, both leave
        // the clone's race unchanged.
        ResourceLocation raceId = ResourceLocation.tryParse(profile.getString("race"));
        if (raceId == null) {
            return;
        }

        ManasRace race = ManasRaceRegistryCompat.get(raceId);
        if (race == null) {
            return;
        }

        RaceAPI.getRaceFrom(clone).setRace(race, false);
    }

    /**
     * A null ownerUuid matches a clone for any owner; otherwise the clone's owner tag must equal
     * it.
     */
    private static @Nullable CloneEntity findOfflineOwnerClone(ServerPlayer manas, @Nullable UUID ownerUuid) {
        MinecraftServer server = manas.server;
        if (server == null) {
            return null;
        }

        if (manas.getPersistentData().hasUUID(PLAYER_PD_OFFLINE_CLONE_UUID)) {
            UUID cloneUuid = manas.getPersistentData().getUUID(PLAYER_PD_OFFLINE_CLONE_UUID);
            // Fast path: the cached UUID is checked in every level and must still carry this
            // manas's markers.
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(cloneUuid);
                if (entity instanceof CloneEntity clone
                        && isOfflineOwnerCloneFor(clone, manas)
                        && (ownerUuid == null
                        || (clone.getPersistentData().hasUUID(TAG_OFFLINE_HOST_CLONE_OWNER)
                        && ownerUuid.equals(clone.getPersistentData().getUUID(TAG_OFFLINE_HOST_CLONE_OWNER))))) {
                    return clone;
                }
            }
        }

        // Fallback: the manas's box, grown by 128 blocks, is searched in every level using the
        // manas's coordinates. A hit is cached for next time.
        for (ServerLevel level : server.getAllLevels()) {
            for (CloneEntity clone : level.getEntitiesOfClass(
                    CloneEntity.class,
                    manas.getBoundingBox().inflate(128.0)
            )) {
                CompoundTag tag = clone.getPersistentData();
                if (!tag.getBoolean(TAG_OFFLINE_HOST_CLONE)) {
                    continue;
                }
                if (!tag.hasUUID(TAG_OFFLINE_HOST_CLONE_MANAS)
                        || !tag.getUUID(TAG_OFFLINE_HOST_CLONE_MANAS).equals(manas.getUUID())) {
                    continue;
                }
                if (ownerUuid == null
                        || (tag.hasUUID(TAG_OFFLINE_HOST_CLONE_OWNER)
                        && ownerUuid.equals(tag.getUUID(TAG_OFFLINE_HOST_CLONE_OWNER)))) {
                    manas.getPersistentData().putUUID(PLAYER_PD_OFFLINE_CLONE_UUID, clone.getUUID());
                    return clone;
                }
            }
        }

        return null;
    }

    /**
     * Expects host.server to be non-null, as checked by the caller. An online manas is read live;
     * an offline one is read from the host's stored name and the saved world profile.
     */
    private static @Nullable PlayerManasSnapshot snapshotLinkedPlayerManas(ServerPlayer host, UUID manasUuid) {
        ServerPlayer onlineManas = host.server.getPlayerList().getPlayer(manasUuid);
        if (onlineManas != null) {
            ResourceLocation skillId = resolveDisplaySkillId(collectDisplaySkillIds(onlineManas));
            String name = resolveManasName(onlineManas);
            return new PlayerManasSnapshot(false, name, name, skillId);
        }

        CompoundTag profile = PlayerWorldProfileSavedData.get(host.server).getProfile(manasUuid);
        String storedName = getLinkedPlayerManasName(host);
        String fallbackName = resolveOfflineProfileName(host.server, profile, manasUuid);
        // The name the host stored at link time is preferred over the profile's ownerName, then
        // the profile name, the profile cache, and finally the UUID string.
        String name = storedName != null
                ? storedName
                : resolveOfflineDisplayName(profile, fallbackName);
        ResourceLocation skillId = resolveDisplaySkillId(collectDisplaySkillIds(profile));

        return new PlayerManasSnapshot(true, name == null ? "" : name, name == null ? "" : name, skillId);
    }

    private static List<ResourceLocation> collectDisplaySkillIds(ServerPlayer player) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ResourceLocation skillId = instance.getSkillId();
            if (skillId == null || instance.isTemporarySkill() || instance.isSubInstance()) {
                continue;
            }
            ids.add(skillId);
        }
        // Sorting by id text, ignoring case, makes resolveDisplaySkillId's first-match choice
        // stable. Given "b:beta_manas" and "a:alpha_manas", "a:alpha_manas" wins.
        ids.sort(java.util.Comparator.comparing(ResourceLocation::toString, String.CASE_INSENSITIVE_ORDER));
        return ids;
    }

    private static List<ResourceLocation> collectDisplaySkillIds(@Nullable CompoundTag profile) {
        List<ResourceLocation> ids = new ArrayList<>();
        if (profile == null || !profile.contains("skills", CompoundTag.TAG_LIST)) {
            return ids;
        }

        var skills = profile.getList("skills", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < skills.size(); i++) {
            if (!(skills.get(i) instanceof CompoundTag skillTag)) {
                continue;
            }
            // Each entry is copied before parsing, leaving the saved list untouched. The same
            // filters as the live-player overload apply.
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(skillTag.copy());
            ResourceLocation skillId = instance.getSkillId();
            if (skillId == null || instance.isTemporarySkill() || instance.isSubInstance()) {
                continue;
            }
            ids.add(skillId);
        }

        ids.sort(java.util.Comparator.comparing(ResourceLocation::toString, String.CASE_INSENSITIVE_ORDER));
        return ids;
    }

    private static @Nullable UUID resolveLinkedOwnerCandidate(ServerPlayer manas) {
        // A permanent owner is returned even when offline. The Divine Wisdom host and ego host
        // count only while that player is online.
        UUID permanentOwner = TensuraStorages.getExistenceFrom(manas).getPermanentOwner();
        if (permanentOwner != null) {
            return permanentOwner;
        }

        UUID hostUuid = DivineWisdomCoreHelper.getHostUuid(manas);
        if (hostUuid != null && manas.server != null && manas.server.getPlayerList().getPlayer(hostUuid) != null) {
            return hostUuid;
        }

        UUID egoHostUuid = DivineWisdomCoreHelper.getEgoHostUuid(manas);
        if (egoHostUuid != null && manas.server != null && manas.server.getPlayerList().getPlayer(egoHostUuid) != null) {
            return egoHostUuid;
        }

        return null;
    }

    /**
     * Returns the first id that passes isNamedManasSkillId. Failing that, it returns the Divine
     * Wisdom Core id if it is in the list, else null.
     */
    private static @Nullable ResourceLocation resolveDisplaySkillId(List<ResourceLocation> ids) {
        ResourceLocation fallback = null;
        for (ResourceLocation skillId : ids) {
            if (skillId == null) {
                continue;
            }
            if (isNamedManasSkillId(skillId)) {
                return skillId;
            }
            if (IntrinsicSkills.DIVINE_WISDOM_CORE.get().getRegistryName() != null
                    && IntrinsicSkills.DIVINE_WISDOM_CORE.get().getRegistryName().equals(skillId)) {
                fallback = skillId;
            }
        }
        return fallback;
    }

    private static boolean isNamedManasSkillId(ResourceLocation skillId) {
        // Any path containing "manas", such as "example:storm_manas", qualifies, except the three
        // core skill paths listed here.
        String path = skillId.getPath().toLowerCase(java.util.Locale.ROOT);
        if (path.equals("divine_wisdom_core")
                || path.equals("conceptual_existence")
                || path.equals("manas_host")) {
            return false;
        }
        return path.endsWith("_manas") || path.contains("manas");
    }

    /**
     * The Divine Wisdom instance is preferred whenever present, even if its tag lacks the link
     * keys.
     */
    private static @Nullable ManasSkillInstance resolveLinkInstance(ServerPlayer player) {
        ManasSkillInstance divineWisdomInstance = DivineWisdomCoreHelper.getSkillInstance(player);
        if (divineWisdomInstance != null) {
            return divineWisdomInstance;
        }
        return ConceptualExistenceHelper.getSkillInstance(player);
    }

    private static String resolveManasName(ServerPlayer manas) {
        // The existence name is used unless null or blank, in which case the login profile name is
        // used.
        String named = TensuraStorages.getExistenceFrom(manas).getName();
        if (named != null && !named.isBlank()) {
            return named;
        }
        return manas.getGameProfile().getName();
    }

    private static String resolveHostName(ServerPlayer host) {
        // Same rule as resolveManasName, applied to the host.
        String named = TensuraStorages.getExistenceFrom(host).getName();
        if (named != null && !named.isBlank()) {
            return named;
        }
        return host.getGameProfile().getName();
    }

    /**
     * Never returns null or blank. It tries the profile name, then the server profile cache, then
     * the UUID's string form.
     */
    private static String resolveOfflineProfileName(MinecraftServer server, @Nullable CompoundTag profile, UUID uuid) {
        if (profile != null && profile.contains("name", CompoundTag.TAG_STRING)) {
            String value = profile.getString("name");
            if (!value.isBlank()) {
                return value;
            }
        }

        if (server.getProfileCache() != null) {
            Optional<com.mojang.authlib.GameProfile> cached = server.getProfileCache().get(uuid);
            if (cached.isPresent() && cached.get().getName() != null && !cached.get().getName().isBlank()) {
                return cached.get().getName();
            }
        }

        return uuid.toString();
    }

    private static String resolveOfflineDisplayName(@Nullable CompoundTag profile, String fallback) {
        if (profile != null && profile.contains("existence", CompoundTag.TAG_COMPOUND)) {
            CompoundTag existence = profile.getCompound("existence");
            if (existence.contains("ownerName", CompoundTag.TAG_STRING)) {
                String storedName = existence.getString("ownerName");
                if (!storedName.isBlank()) {
                    return storedName;
                }
            }
        }
        // A null fallback yields an empty string, so callers can call isBlank safely.
        return fallback == null ? "" : fallback;
    }

    /**
     * Name and displayName hold the same value in both branches that build this record; skillId
     * may be null.
     */
    private record PlayerManasSnapshot(boolean offline, String name, String displayName, @Nullable ResourceLocation skillId) {
    }
}
