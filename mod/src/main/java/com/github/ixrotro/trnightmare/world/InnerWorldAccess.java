package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.ability.manas.ManasLineRaceHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionSessionHelper;
import com.github.ixrotro.trnightmare.registry.CommonSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Conceptual existence inner world — pocket dimension use and guest entry/exit.
 * <p>
 * <ul>
 *   <li>Owners may build when they have Deal Maker / Pazuzu, {@link CommonSkills#INNER_WORLD}, or a Manas-line race.</li>
 *   <li>Others: guests tagged for (or standing in) another player's inner world may build there.</li>
 *   <li>{@link #toggleEnterMind}: ends a projection, exits a guest session, or enters the targeted host's inner world.</li>
 * </ul>
 */
public final class InnerWorldAccess {
    /**
     * These keys live in the guest's persistent data, so renaming any of them drops the tags and
     * snapshots already saved on players.
     */
    private static final String GUEST_HOST = "trnightmare_inner_guest_host";
    private static final String GUEST_HOST_LAST_DIM = "trnightmare_inner_guest_host_last_dim";
    private static final String GUEST_HOST_LAST_X = "trnightmare_inner_guest_host_last_x";
    private static final String GUEST_HOST_LAST_Y = "trnightmare_inner_guest_host_last_y";
    private static final String GUEST_HOST_LAST_Z = "trnightmare_inner_guest_host_last_z";
    private static final String GUEST_HOST_LAST_YROT = "trnightmare_inner_guest_host_last_yrot";
    private static final String GUEST_HOST_LAST_XROT = "trnightmare_inner_guest_host_last_xrot";

    private InnerWorldAccess() {
    }

    public static boolean hasInnerWorld(Player player) {
        // A present skill with negative mastery counts as not having the inner world.
        return SkillAPI.getSkillsFrom(player).getSkill(CommonSkills.INNER_WORLD.get())
                .map(inst -> inst.getMastery() >= 0.0D).orElse(false);
    }

    /** Host UUID while this player is a guest in another player's inner world. */
    @Nullable
    public static UUID getGuestHostUuid(Player player) {
        CompoundTag pd = player.getPersistentData();
        return pd.hasUUID(GUEST_HOST) ? pd.getUUID(GUEST_HOST) : null;
    }

    public static boolean isInnerWorldGuest(Player player) {
        return getGuestHostUuid(player) != null;
    }

    /** Any active session: guest in another player's inner world, or mind projection. */
    public static boolean hasActiveMindSession(ServerPlayer player) {
        return isMindGuestInInnerWorld(player) || MindProjectionSessionHelper.isProjecting(player);
    }

    /**
     * True when the player stands in an inner world owned by someone else — not Mind Projection.
     */
    public static boolean isMindGuestInInnerWorld(ServerPlayer player) {
        // An inner world with no resolvable owner is never treated as someone else's, so its
        // visitors are not mind guests.
        if (!NightmareDimensions.isInnerWorld(player.level())) {
            return false;
        }
        UUID owner = NightmareDimensions.ownerFromInnerWorld(player.level());
        return owner != null && !owner.equals(player.getUUID());
    }

    /** Tags the guest with the inner-world owner when standing in another player's inner world; no-op if already tagged. */
    public static void ensureGuestHostTag(ServerPlayer guest) {
        if (getGuestHostUuid(guest) != null) {
            return;
        }
        UUID owner = NightmareDimensions.ownerFromInnerWorld(guest.level());
        // An owner standing in their own inner world is never tagged as their own guest.
        if (owner != null && !owner.equals(guest.getUUID())) {
            guest.getPersistentData().putUUID(GUEST_HOST, owner);
        }
    }

    /**
     * Build/break rights at {@link net.minecraft.world.level.Level} for a conceptual inner world.
     */
    public static boolean mayBuildInInnerWorld(ServerPlayer player, Level level) {
        if (!NightmareDimensions.isInnerWorld(level)) {
            return false;
        }
        UUID dimOwner = NightmareDimensions.ownerFromInnerWorld(level);
        // The owner is judged only by their skills. An owner without them gets false and does not
        // fall through to the guest rules below.
        if (dimOwner != null && dimOwner.equals(player.getUUID())) {
            return hasDealMakerOrPazuzu(player) || hasInnerWorld(player)
                    || ManasLineRaceHelper.isManasLineRace(player);
        }
        return guestMayBuild(player, level);
    }

    private static boolean hasDealMakerOrPazuzu(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        return skills.getSkill(UniqueSkills.DEAL_MAKER.get()).isPresent()
                || skills.getSkill(UltimateSkills.PAZUZU.get()).isPresent();
    }

    /** Guest build rights in another player's inner world (host tag must match the dimension owner). */
    public static boolean guestMayBuild(ServerPlayer player, Level level) {
        if (!NightmareDimensions.isInnerWorld(level)) {
            return false;
        }
        UUID dimOwner = NightmareDimensions.ownerFromInnerWorld(level);
        UUID hostId = getGuestHostUuid(player);
        // An untagged visitor in someone else's inner world takes the dimension owner as host. So
        // any non-owner standing there may build, while a visitor tagged for a different host may
        // not.
        if (hostId == null && dimOwner != null && !dimOwner.equals(player.getUUID())) {
            hostId = dimOwner;
        }
        // The owner with no tag ends here with a null host and gets false.
        return dimOwner != null && hostId != null && dimOwner.equals(hostId);
    }

    /**
     * Shared enter-mind flow: end projection → exit guest (or shift to projection) → crosshair enter.
     *
     * @return true if a mind-link action was taken or attempted.
     */
    public static boolean toggleEnterMind(ServerPlayer guest, double targetRange, boolean shiftDown) {
        if (guest.getServer() == null) {
            return false;
        }
        // An active projection is ended first and nothing else happens on this press. A guest
        // projecting from inside an inner world stays there.
        if (MindProjectionSessionHelper.isProjecting(guest)) {
            MindProjectionSessionHelper.endProjection(guest, false);
            return true;
        }
        // Sanitizing runs before the session check so a tag left from an earlier host is realigned
        // or dropped before it is used for exit.
        sanitizeOrphanGuestState(guest);
        if (hasActiveMindSession(guest)) {
            ensureGuestHostTag(guest);
            // Shift while a guest starts a projection instead of exiting the mind link.
            if (shiftDown && isMindGuestInInnerWorld(guest)) {
                return MindProjectionSessionHelper.tryStart(guest);
            }
            exitGuest(guest);
            return true;
        }
        LivingEntity crosshair = ObjectSelectionHelper.getTargetingEntity(guest, targetRange, false);
        UUID hostId = resolveEnterMindHostId(guest, crosshair);
        // A null host with a target means neither the target nor any permanent owner gave a link.
        // With no target, only the owner fallback was tried.
        if (hostId == null && crosshair != null) {
            guest.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.conceptual_existence.enter_mind.no_permanent_link").withStyle(ChatFormatting.RED));
            return false;
        }
        if (hostId == null) {
            guest.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.conceptual_existence.enter_mind.no_host").withStyle(ChatFormatting.RED));
            return false;
        }
        // A player resolved as their own host is refused the same way as having no host.
        if (hostId.equals(guest.getUUID())) {
            guest.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.conceptual_existence.enter_mind.no_host").withStyle(ChatFormatting.RED));
            return false;
        }
        ServerPlayer onlineHost = guest.getServer().getPlayerList().getPlayer(hostId);
        if (onlineHost != null) {
            enterAsGuest(onlineHost, guest);
        } else {
            enterAsGuest(hostId, guest);
        }
        return true;
    }

    /**
     * The UUID overload already takes a snapshot when this host is online, and this call writes it
     * again from the given host.
     */
    public static void enterAsGuest(ServerPlayer host, ServerPlayer guest) {
        enterAsGuest(host.getUUID(), guest);
        snapshotHostExitPosition(host, guest.getPersistentData());
    }

    /** Enter host inner world while host may be offline. */
    public static void enterAsGuest(UUID hostId, ServerPlayer guest) {
        MinecraftServer server = guest.getServer();
        if (server == null) {
            return;
        }
        CompoundTag pd = guest.getPersistentData();
        // The tag is written before the teleport, so an interrupted entry still leaves the player
        // marked as a guest.
        pd.putUUID(GUEST_HOST, hostId);
        ServerPlayer online = server.getPlayerList().getPlayer(hostId);
        // For an offline host no new snapshot is taken, and any earlier stored one is kept for the
        // exit.
        if (online != null) {
            snapshotHostExitPosition(online, pd);
        }
        ServerLevel innerWorld = InnerWorldDimensionService.getOrCreate(server, hostId);
        if (DivineWisdomCoreHelper.isManasRace(guest)) {
            DivineWisdomCoreHelper.abandonHijackForMindSession(guest);
        }
        // The guest keeps their own facing and lands at the inner world's fixed spawn point.
        SpawnPointHelper.teleportToAcrossDimensions(guest, innerWorld.dimension(),
                InnerWorldDimensionService.spawnX(), InnerWorldDimensionService.spawnY(), InnerWorldDimensionService.spawnZ(),
                guest.getYRot(), guest.getXRot());
    }

    public static void exitGuest(ServerPlayer guest) {
        if (MindProjectionSessionHelper.isProjecting(guest)) {
            MindProjectionSessionHelper.endProjection(guest, false);
        }
        CompoundTag pd = guest.getPersistentData();
        if (!pd.hasUUID(GUEST_HOST)) {
            // An untagged player in someone else's inner world is tagged from the dimension owner,
            // so they exit through the same host lookup.
            if (!isMindGuestInInnerWorld(guest)) {
                return;
            }
            pd.putUUID(GUEST_HOST, NightmareDimensions.ownerFromInnerWorld(guest.level()));
        }
        MinecraftServer server = guest.getServer();
        // Without a server there is nowhere to teleport, so only the tags are cleared.
        if (server == null) {
            pd.remove(GUEST_HOST);
            clearHostExitPosition(pd);
            return;
        }
        UUID hostId = pd.getUUID(GUEST_HOST);
        ServerPlayer onlineHost = server.getPlayerList().getPlayer(hostId);
        // An online host outside any inner world is the live exit point. The stored snapshot is
        // used otherwise, and world spawn only when neither exists.
        if (onlineHost != null && !NightmareDimensions.isInnerWorld(onlineHost.level())) {
            snapshotHostExitPosition(onlineHost, pd);
            teleportGuestToHostSnapshot(guest, onlineHost.level(),
                    onlineHost.getX(), onlineHost.getY(), onlineHost.getZ(),
                    onlineHost.getYRot(), onlineHost.getXRot());
        } else if (pd.contains(GUEST_HOST_LAST_DIM)) {
            teleportGuestToStoredHostSnapshot(guest, pd, server);
        } else {
            teleportGuestToWorldSpawn(guest, server);
        }
        // Tags are cleared only after the teleport has been issued.
        pd.remove(GUEST_HOST);
        clearHostExitPosition(pd);
    }

    /** Keeps the host's last exit location synced while the guest stays in the inner world. */
    public static void tickGuestHostSnapshot(ServerPlayer guest) {
        if (guest.getServer() == null) {
            return;
        }
        // Sanitizing first keeps the snapshot below from being written under a host tag that no
        // longer matches the dimension owner.
        sanitizeOrphanGuestState(guest);
        if (isMindGuestInInnerWorld(guest)) {
            ensureGuestHostTag(guest);
        }
        if (!isInnerWorldGuest(guest)) {
            return;
        }
        UUID hostId = getGuestHostUuid(guest);
        if (hostId == null) {
            return;
        }
        ServerPlayer host = guest.getServer().getPlayerList().getPlayer(hostId);
        // While the host is offline the last snapshot is left untouched, and that is the one
        // exitGuest falls back to.
        if (host != null) {
            snapshotHostExitPosition(host, guest.getPersistentData());
        }
    }

    /** Teleport a guest to their saved host exit location; false if none is stored. */
    public static boolean teleportToStoredHostLocation(ServerPlayer guest, MinecraftServer server) {
        CompoundTag pd = guest.getPersistentData();
        if (!pd.contains(GUEST_HOST_LAST_DIM)) {
            return false;
        }
        teleportGuestToStoredHostSnapshot(guest, pd, server);
        return true;
    }

    /**
     * Mind-link host: current inner-world owner, then projection host, then permanent mind-link target.
     */
    @Nullable
    public static UUID resolveMindHostId(ServerPlayer guest, @Nullable LivingEntity crosshair) {
        // The dimension owner comes first, so a guest in an inner world is never redirected to a
        // projection or crosshair host.
        if (isMindGuestInInnerWorld(guest)) {
            UUID dimOwner = NightmareDimensions.ownerFromInnerWorld(guest.level());
            if (dimOwner != null) {
                return dimOwner;
            }
        }
        if (MindProjectionSessionHelper.isProjecting(guest)) {
            CompoundTag pd = guest.getPersistentData();
            if (pd.hasUUID("trnightmare_mind_projection_host")) {
                return pd.getUUID("trnightmare_mind_projection_host");
            }
        }
        return resolveEnterMindHostId(guest, crosshair);
    }

    /**
     * Inner-world entry host — permanent mind-link only.
     */
    @Nullable
    public static UUID resolveEnterMindHostId(ServerPlayer guest, @Nullable LivingEntity crosshair) {
        return resolveMindHostIdUntagged(guest, crosshair);
    }

    /**
     * Clears mind-link guest tags on orphaned data (tagged while neither in another player's inner world
     * nor projecting). Does not exit an active conceptual session.
     * <p>
     * While the player still stands in another player's inner world, realigns {@link #GUEST_HOST}
     * with the dimension owner.
     */
    public static void sanitizeOrphanGuestState(ServerPlayer player) {
        boolean inInner = isMindGuestInInnerWorld(player);
        boolean projecting = MindProjectionSessionHelper.isProjecting(player);
        if (inInner) {
            UUID dimOwner = NightmareDimensions.ownerFromInnerWorld(player.level());
            UUID tagged = getGuestHostUuid(player);
            // A changed owner also clears the stored exit position, since that snapshot belongs to
            // the previous host.
            if (dimOwner != null && tagged != null && !dimOwner.equals(tagged)) {
                player.getPersistentData().putUUID(GUEST_HOST, dimOwner);
                clearHostExitPosition(player.getPersistentData());
            }
            // An untagged guest is left untagged here, and ensureGuestHostTag adds the tag.
            return;
        }
        // A projecting player keeps their tags even outside an inner world.
        if (projecting) {
            return;
        }
        if (getGuestHostUuid(player) != null) {
            clearMindSessionTags(player);
        }
    }

    /** Clears mind-link guest tags (does not exit an active conceptual session). */
    public static void clearMindSessionTags(Player player) {
        CompoundTag pd = player.getPersistentData();
        pd.remove(GUEST_HOST);
        clearHostExitPosition(pd);
    }

    /**
     * Unconditional session teardown — mind projection, guest mind link,
     * and any orphan {@link #GUEST_HOST} tags.
     */
    public static void forceAbandonMindSession(ServerPlayer player) {
        // The hijack is abandoned before any teleport or tag removal.
        if (DivineWisdomCoreHelper.isManasRace(player)) {
            DivineWisdomCoreHelper.abandonHijackForMindSession(player);
        }
        if (MindProjectionSessionHelper.isProjecting(player)) {
            MindProjectionSessionHelper.endProjection(player, false);
        }
        // Only a guest physically in another player's inner world is moved out. Anyone else just
        // loses their tags and stays where they are.
        if (isMindGuestInInnerWorld(player)) {
            exitGuest(player);
        } else {
            clearMindSessionTags(player);
        }
    }

    /**
     * Invalidates mind-link guest state tagged for the previous host when this player's host changes.
     */
    public static void onMindHostBindingChanged(ServerPlayer player, UUID previousHost, UUID newHost) {
        // A null new host still counts as a change.
        if (previousHost == null || previousHost.equals(newHost)) {
            return;
        }
        UUID tagged = getGuestHostUuid(player);
        // Tags for any host other than the previous one are left alone.
        if (tagged == null || !tagged.equals(previousHost)) {
            return;
        }
        if (hasActiveMindSession(player)) {
            forceAbandonMindSession(player);
        } else {
            clearMindSessionTags(player);
        }
    }

    @Nullable
    private static UUID resolveMindHostIdUntagged(ServerPlayer guest, @Nullable LivingEntity crosshair) {
        // A linked crosshair target takes priority over permanent owners.
        if (crosshair != null && hasPermanentMindLink(guest, crosshair)) {
            return crosshair.getUUID();
        }
        // The first permanent owner that is not the guest wins, so with several owners the result
        // follows the order of permanentOwners.
        UUID ownerId = OwnershipCompatHelper.permanentOwners(guest).stream()
                .filter(id -> !id.equals(guest.getUUID()))
                .findFirst()
                .orElse(null);
        if (ownerId != null) {
            return ownerId;
        }
        return null;
    }

    /**
     * True when either side permanently owns the other, or a permanent food-chain ownership links them.
     */
    public static boolean hasPermanentMindLink(ServerPlayer guest, LivingEntity target) {
        // A player can never link to themselves, and a null target has no link.
        if (target == null || target.getUUID().equals(guest.getUUID())) {
            return false;
        }
        if (OwnershipCompatHelper.hasPermanentOwner(guest, target.getUUID())) {
            return true;
        }
        if (OwnershipCompatHelper.hasPermanentOwner(target, guest.getUUID())) {
            return true;
        }
        // The food-chain check runs only on a server level. Elsewhere only the two direct
        // ownership checks count.
        if (guest.level() instanceof ServerLevel sl) {
            return FoodChainHelper.hasPermanentOwnershipChain(sl, guest.getUUID(), target);
        }
        return false;
    }

    private static boolean isOwnedBy(ServerPlayer guest, ServerPlayer host) {
        return OwnershipCompatHelper.hasPermanentOwner(guest, host.getUUID());
    }

    private static void snapshotHostExitPosition(ServerPlayer host, CompoundTag guestPd) {
        // A host standing in an inner world is no exit point, so the earlier snapshot is kept.
        if (NightmareDimensions.isInnerWorld(host.level())) {
            return;
        }
        // The dimension is stored as its resource location text and parsed back on exit.
        guestPd.putString(GUEST_HOST_LAST_DIM, host.level().dimension().location().toString());
        guestPd.putDouble(GUEST_HOST_LAST_X, host.getX());
        guestPd.putDouble(GUEST_HOST_LAST_Y, host.getY());
        guestPd.putDouble(GUEST_HOST_LAST_Z, host.getZ());
        guestPd.putFloat(GUEST_HOST_LAST_YROT, host.getYRot());
        guestPd.putFloat(GUEST_HOST_LAST_XROT, host.getXRot());
    }

    private static void clearHostExitPosition(CompoundTag pd) {
        pd.remove(GUEST_HOST_LAST_DIM);
        pd.remove(GUEST_HOST_LAST_X);
        pd.remove(GUEST_HOST_LAST_Y);
        pd.remove(GUEST_HOST_LAST_Z);
        pd.remove(GUEST_HOST_LAST_YROT);
        pd.remove(GUEST_HOST_LAST_XROT);
    }

    private static void teleportGuestToHostSnapshot(ServerPlayer guest, Level level, double x, double y, double z,
            float yRot, float xRot) {
        SpawnPointHelper.teleportToAcrossDimensions(guest, level.dimension(), x, y, z, yRot, xRot);
    }

    private static void teleportGuestToStoredHostSnapshot(ServerPlayer guest, CompoundTag pd, MinecraftServer server) {
        ServerLevel level = server.getLevel(ResourceKey.create(
                Registries.DIMENSION,
                ResourceLocation.parse(pd.getString(GUEST_HOST_LAST_DIM))));
        // If the stored dimension is not loaded on this server, the guest goes to world spawn
        // instead.
        if (level == null) {
            teleportGuestToWorldSpawn(guest, server);
            return;
        }
        SpawnPointHelper.teleportToAcrossDimensions(guest, level.dimension(),
                pd.getDouble(GUEST_HOST_LAST_X), pd.getDouble(GUEST_HOST_LAST_Y), pd.getDouble(GUEST_HOST_LAST_Z),
                pd.getFloat(GUEST_HOST_LAST_YROT), pd.getFloat(GUEST_HOST_LAST_XROT));
    }

    private static void teleportGuestToWorldSpawn(ServerPlayer guest, MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        // Adding 0.5 centres the guest on the spawn block, for example spawn (100, 64, -20)
        // becomes (100.5, 64, -19.5). The pitch of 0 faces level.
        SpawnPointHelper.teleportToAcrossDimensions(guest, overworld.dimension(),
                spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D,
                overworld.getSharedSpawnAngle(), 0.0F);
    }

    /** True when either player is currently standing in any conceptual inner world. */
    public static boolean guestOrHostInInnerWorld(ServerPlayer host, ServerPlayer guest) {
        // This is true for any inner world, not only one owned by either player.
        return NightmareDimensions.isInnerWorld(host.level())
                || NightmareDimensions.isInnerWorld(guest.level());
    }
}
