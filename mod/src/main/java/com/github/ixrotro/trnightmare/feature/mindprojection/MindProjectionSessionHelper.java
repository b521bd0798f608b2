/*
 * Runs a mind projection session for a guest standing inside an inner world, with all state kept
 * in the player's persistent data tags. tryStart saves the guest's pose, leaves a body behind,
 * sets the active flag and host UUID, then moves the guest to the host's position. While the flag
 * is set, the per-entity tick re-resolves the host anchor, keeps the guest in the anchor's
 * dimension and inside a sphere around it, and reasserts no-clip and the projection effect.
 * endProjection clears the flags and sends the guest back to the saved pose, a body or the inner
 * world spawn. A dead host, a lost anchor or a cancelled death ends the session as failed, which
 * puts the skill on cooldown.
 */
package com.github.ixrotro.trnightmare.feature.mindprojection;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmCombatHooks;
import com.github.ixrotro.trnightmare.network.play2client.MindProjectionSessionPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Mind projection session state, tick, and teardown. */
@EventBusSubscriber(modid = "trnightmare")
public final class MindProjectionSessionHelper {

    /**
     * TAG_ACTIVE and TAG_HOST define whether a session runs and whom it follows. The shell tags
     * hold the pose saved at start; returnToInnerWorldAnchor reads them back, and they are removed
     * on end or on a failed start.
     */
    public static final String TAG_ACTIVE = "trnightmare_mind_projection_active";
    public static final String TAG_HOST = "trnightmare_mind_projection_host";
    public static final String TAG_SHELL_DIM = "trnightmare_mind_projection_shell_dim";
    public static final String TAG_SHELL_X = "trnightmare_mind_projection_shell_x";
    public static final String TAG_SHELL_Y = "trnightmare_mind_projection_shell_y";
    public static final String TAG_SHELL_Z = "trnightmare_mind_projection_shell_z";
    public static final String TAG_SHELL_YROT = "trnightmare_mind_projection_shell_yrot";
    public static final String TAG_SHELL_XROT = "trnightmare_mind_projection_shell_xrot";

    /**
     * Radius of the sphere around the anchor; enforceLeash compares squared distance against 32 *
     * 32 = 1024.
     */
    public static final int LEASH_RADIUS = 32;
    /**
     * Value passed to setCoolDown for every listed mode when a session fails.
     */
    public static final int DWC_TRAP_COOLDOWN_SEC = 300;

    private MindProjectionSessionHelper() {
    }

    /**
     * Position the guest is tethered to; live is true when it was taken from a resolved, alive
     * host entity and false when read from the stored last-known host tags.
     */
    private record HostAnchor(ResourceKey<Level> dimension, double x, double y, double z, boolean live) {
    }

    /**
     * getBoolean yields false for an absent tag, so removing TAG_ACTIVE is enough to end every
     * projecting check.
     */
    public static boolean isProjecting(Player player) {
        return player.getPersistentData().getBoolean(TAG_ACTIVE);
    }

    /**
     * Guest casts from inside an inner world: leaves a body behind and projects to the host's position.
     */
    public static boolean tryStart(ServerPlayer player) {
        // Start is refused outside an inner world, without a server, or while a session already
        // runs, so a second cast cannot overwrite the saved pose.
        if (!InnerWorldAccess.isMindGuestInInnerWorld(player)) {
            return false;
        }
        if (player.getServer() == null) {
            return false;
        }
        if (isProjecting(player)) {
            return false;
        }

        InnerWorldAccess.ensureGuestHostTag(player);
        if (DivineWisdomCoreHelper.isManasRace(player)) {
            DivineWisdomCoreHelper.abandonHijackForMindSession(player);
        }

        // The host comes first from the guest's tags, then from the owner of the inner world the
        // guest is in; with neither, the start is refused.
        UUID hostId = InnerWorldAccess.resolveMindHostId(player, null);
        if (hostId == null) {
            hostId = NightmareDimensions.ownerFromInnerWorld(player.level());
        }
        if (hostId == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.projection.no_anchor")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // The anchor may come from the stored last-known host position, so the start can go ahead
        // while the host entity cannot be resolved, as long as those tags exist.
        HostAnchor anchor = resolveHostAnchor(player, hostId);
        if (anchor == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.projection.no_anchor")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // The pose is saved before the body is left and before any teleport, so it records where
        // the guest stood; on the failure branch below it is cleared again so no stale pose
        // remains.
        storeShellPose(player);

        // Non-creative players are refused when no body could be left; creative players continue
        // without one.
        if (MindProjectionBodyHelper.leaveBodyBehind(player) == null && !player.isCreative()) {
            clearShellPose(player.getPersistentData());
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.projection.no_anchor")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // Flags are written before teleporting, so from the next tick the tick handler treats the
        // guest as projecting and leashes them.
        CompoundTag pd = player.getPersistentData();
        pd.putBoolean(TAG_ACTIVE, true);
        pd.putUUID(TAG_HOST, hostId);

        teleportToAnchor(player, anchor);
        applyProjectionState(player, true);
        // Tells this player's client the session is now active.
        syncSession(player, true);
        player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.projection.start")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    public static void endProjection(ServerPlayer player, boolean failed) {
        if (!isProjecting(player)) {
            return;
        }

        // Flags go first so isProjecting is false for everything that follows; a second call, such
        // as the deferred death task, returns at the top.
        CompoundTag pd = player.getPersistentData();
        pd.remove(TAG_ACTIVE);
        pd.remove(TAG_HOST);

        removeProjectionState(player);
        // Must run before clearShellPose, because the return prefers the saved shell pose tags.
        returnToInnerWorldAnchor(player);
        MindProjectionBodyHelper.scheduleReenter(player, 20);
        clearShellPose(pd);
        syncSession(player, false);

        // A failed end adds the skill cooldown and the red died message; a normal end only shows
        // the gray message.
        if (failed) {
            applyDivineWisdomCoreTrapCooldown(player);
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.projection.died")
                    .withStyle(ChatFormatting.RED));
        } else {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.projection.end")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Nullable
    public static LivingEntity resolveHost(ServerPlayer guest) {
        // Returns null when not projecting, without a server, or with no host UUID stored;
        // otherwise the host lookup is delegated.
        if (!isProjecting(guest) || guest.getServer() == null) {
            return null;
        }
        UUID hostId = guest.getPersistentData().hasUUID(TAG_HOST)
                ? guest.getPersistentData().getUUID(TAG_HOST) : null;
        if (hostId == null) {
            return null;
        }
        return DivineWisdomCoreHelper.resolveHostEntity(guest, hostId);
    }

    /**
     * Skill origin while projecting is the projected player itself.
     */
    public static Optional<LivingEntity> skillOrigin(ServerPlayer player) {
        if (!isProjecting(player)) {
            return Optional.empty();
        }
        return Optional.of(player);
    }

    /**
     * Empty when not projecting; otherwise the projected player's eye position at partial tick
     * 1.0.
     */
    public static Optional<Vec3> skillOriginEye(ServerPlayer player) {
        return skillOrigin(player).map(o -> o.getEyePosition(1.0F));
    }

    public static Optional<Vec3> skillOriginLook(ServerPlayer player) {
        return skillOrigin(player).map(Entity::getLookAngle);
    }

    public static void resyncClientSession(ServerPlayer player) {
        // Only re-sends the active packet; nothing is sent for a player who is not projecting.
        if (isProjecting(player)) {
            syncSession(player, true);
        }
    }

    public static void applyDivineWisdomCoreTrapCooldown(ServerPlayer player) {
        // Returns without effect when the player has no instance of the skill.
        ManasSkillInstance dwc = DivineWisdomCoreHelper.getSkillInstance(player);
        if (dwc == null) {
            return;
        }
        // Six modes get the same cooldown, after which the instance is marked dirty so the change
        // is recorded.
        for (int mode : new int[]{0, 1, 5, 2, 3, 4}) {
            dwc.setCoolDown(DWC_TRAP_COOLDOWN_SEC, mode);
        }
        dwc.markDirty();
    }

    public static void tick(ServerPlayer player) {
        if (!isProjecting(player)) {
            return;
        }
        if (player.getServer() == null) {
            return;
        }

        // An active flag with no stored host UUID cannot be followed, so it is ended as failed.
        UUID hostId = player.getPersistentData().hasUUID(TAG_HOST)
                ? player.getPersistentData().getUUID(TAG_HOST) : null;
        if (hostId == null) {
            endProjection(player, true);
            return;
        }

        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(player, hostId);
        if (host != null && !host.isAlive()) {
            // A host that is present but dead ends the session with the trap cooldown; an offline
            // host falls back to the stored anchor below.
            endProjection(player, true);
            return;
        }

        // Resolving the anchor again each tick makes it follow a live host; an unresolvable host
        // falls back to the stored tags, and with no tags the session fails.
        HostAnchor anchor = resolveHostAnchor(player, hostId);
        if (anchor == null) {
            endProjection(player, true);
            return;
        }

        // The host snapshot is ticked only while the anchor comes from a host who is an online
        // player.
        if (anchor.live() && host instanceof ServerPlayer online) {
            InnerWorldAccess.tickGuestHostSnapshot(player);
        }

        // Cross-dimension teleport happens only on a dimension mismatch; inside the same dimension
        // only the leash moves the guest.
        if (!player.level().dimension().equals(anchor.dimension())) {
            teleportToAnchor(player, anchor);
        }

        enforceLeash(player, anchor);
        MindProjectionDamageHelper.tickMagiculeSupport(player, host);
        // No-clip and the effect are reasserted every tick, so if either is cleared it comes back
        // on the next tick.
        player.noPhysics = true;
        if (!player.hasEffect(NightmareMobEffects.MIND_PROJECTION)) {
            player.addEffect(new MobEffectInstance(NightmareMobEffects.MIND_PROJECTION, -1, 0, false, false, false));
        }
    }

    /**
     * Invulnerability and no-clip follow active, and flight is only changed for non-creative,
     * non-spectator players, so their own flight stays as is. The effect lasts indefinitely (-1)
     * and hides particles and icon.
     */
    private static void applyProjectionState(ServerPlayer player, boolean active) {
        player.setInvisible(false);
        player.setInvulnerable(active);
        player.noPhysics = active;
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = active;
            player.getAbilities().flying = active;
            player.onUpdateAbilities();
        }
        if (active) {
            player.addEffect(new MobEffectInstance(NightmareMobEffects.MIND_PROJECTION, -1, 0, false, false, false));
        } else {
            removeProjectionState(player);
        }
    }

    /**
     * Undoes the projection state; the creative and spectator check matches applyProjectionState,
     * so their flight abilities are left alone.
     */
    private static void removeProjectionState(ServerPlayer player) {
        player.removeEffect(NightmareMobEffects.MIND_PROJECTION);
        player.setInvulnerable(false);
        player.noPhysics = false;
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    /**
     * The dimension is stored as its resource location string, which returnToInnerWorldAnchor
     * parses back into a key.
     */
    private static void storeShellPose(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        pd.putString(TAG_SHELL_DIM, player.level().dimension().location().toString());
        pd.putDouble(TAG_SHELL_X, player.getX());
        pd.putDouble(TAG_SHELL_Y, player.getY());
        pd.putDouble(TAG_SHELL_Z, player.getZ());
        pd.putFloat(TAG_SHELL_YROT, player.getYRot());
        pd.putFloat(TAG_SHELL_XROT, player.getXRot());
    }

    private static void clearShellPose(CompoundTag pd) {
        pd.remove(TAG_SHELL_DIM);
        pd.remove(TAG_SHELL_X);
        pd.remove(TAG_SHELL_Y);
        pd.remove(TAG_SHELL_Z);
        pd.remove(TAG_SHELL_YROT);
        pd.remove(TAG_SHELL_XROT);
    }

    /**
     * Keeps the guest's current rotation and zeroes velocity, so no momentum carries past the
     * teleport.
     */
    private static void teleportToAnchor(ServerPlayer player, HostAnchor anchor) {
        SpawnPointHelper.teleportToAcrossDimensions(player, anchor.dimension(), anchor.x(), anchor.y(), anchor.z(),
                player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Tries four targets in order: the saved shell pose, a live mind body, a live clone named by
     * the possession skill's OriginalBody UUID, then the host's inner world spawn; if none applies
     * the guest stays where they are.
     */
    private static void returnToInnerWorldAnchor(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        // Prefer the pose stored when the projection started.
        if (pd.contains(TAG_SHELL_DIM) && player.getServer() != null) {
            // An unparsable dimension string throws IllegalArgumentException, which is swallowed
            // so the next fallback is tried.
            try {
                ResourceKey<Level> dim = ResourceKey.create(
                        Registries.DIMENSION,
                        ResourceLocation.parse(pd.getString(TAG_SHELL_DIM)));
                SpawnPointHelper.teleportToAcrossDimensions(player, dim,
                        pd.getDouble(TAG_SHELL_X), pd.getDouble(TAG_SHELL_Y), pd.getDouble(TAG_SHELL_Z),
                        pd.getFloat(TAG_SHELL_YROT), pd.getFloat(TAG_SHELL_XROT));
                return;
            } catch (IllegalArgumentException ignored) {
            }
        }

        CloneEntity body = MindProjectionBodyHelper.findMindBody(player.getServer(), player);
        if (body != null && body.isAlive()) {
            SpawnPointHelper.teleportToAcrossDimensions(player, body.level().dimension(), body.getX(), body.getY(), body.getZ(),
                    body.getYRot(), body.getXRot());
            return;
        }

        // Null when the player lacks the possession skill or its tag has no OriginalBody UUID.
        ManasSkillInstance possession = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) IntrinsicSkills.POSSESSION.get()).orElse(null);
        UUID bodyId = possession == null ? null : possession.getOrCreateTag().hasUUID("OriginalBody")
                ? possession.getOrCreateTag().getUUID("OriginalBody") : null;
        if (bodyId != null && player.getServer() != null) {
            // The body's dimension is unknown, so every loaded level is searched and the first
            // live clone wins.
            for (ServerLevel level : player.getServer().getAllLevels()) {
                var entity = level.getEntity(bodyId);
                if (entity instanceof CloneEntity clone && clone.isAlive()) {
                    SpawnPointHelper.teleportToAcrossDimensions(player, clone.level().dimension(), clone.getX(), clone.getY(), clone.getZ(),
                            clone.getYRot(), clone.getXRot());
                    return;
                }
            }
        }

        UUID hostId = InnerWorldAccess.getGuestHostUuid(player);
        if (hostId == null || player.getServer() == null) {
            return;
        }
        // getOrCreate can create the host's inner world level if it is not loaded yet.
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(player.getServer(), hostId);
        SpawnPointHelper.teleportToAcrossDimensions(player, inner.dimension(), InnerWorldDimensionService.spawnX(),
                InnerWorldDimensionService.spawnY(), InnerWorldDimensionService.spawnZ(),
                player.getYRot(), player.getXRot());
    }

    /**
     * Projects an escaped guest back onto the sphere along the same direction. Example: anchor (0,
     * 64, 0), guest at (40, 64, 30): distance 50 > 32, scale = 32 / 50 = 0.64, guest moved to
     * (25.6, 64, 19.2).
     */
    private static void enforceLeash(ServerPlayer player, HostAnchor anchor) {
        double dx = player.getX() - anchor.x();
        double dy = player.getY() - anchor.y();
        double dz = player.getZ() - anchor.z();
        // Squared compare avoids a square root inside the radius; a guest exactly on the anchor
        // returns here, so the division below never sees zero.
        if (dx * dx + dy * dy + dz * dz <= LEASH_RADIUS * LEASH_RADIUS) {
            return;
        }
        double scale = LEASH_RADIUS / Math.sqrt(dx * dx + dy * dy + dz * dz);
        player.teleportTo(anchor.x() + dx * scale, anchor.y() + dy * scale, anchor.z() + dz * scale);
        player.setDeltaMovement(Vec3.ZERO);
    }

    @Nullable
    private static HostAnchor resolveHostAnchor(ServerPlayer guest, UUID hostId) {
        LivingEntity live = DivineWisdomCoreHelper.resolveHostEntity(guest, hostId);
        // A resolved and alive host gives a live anchor; a dead or missing host falls back to the
        // stored tags.
        if (live != null && live.isAlive()) {
            return new HostAnchor(live.level().dimension(), live.getX(), live.getY(), live.getZ(), true);
        }

        return readStoredHostAnchor(guest);
    }

    @Nullable
    private static HostAnchor readStoredHostAnchor(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        // Null without a stored last dimension or when it fails to parse; missing coordinate tags
        // read as 0.0.
        if (!pd.contains("trnightmare_inner_guest_host_last_dim")) {
            return null;
        }
        try {
            ResourceKey<Level> dim = ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(pd.getString("trnightmare_inner_guest_host_last_dim")));
            return new HostAnchor(dim,
                    pd.getDouble("trnightmare_inner_guest_host_last_x"),
                    pd.getDouble("trnightmare_inner_guest_host_last_y"),
                    pd.getDouble("trnightmare_inner_guest_host_last_z"),
                    false);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void syncSession(ServerPlayer player, boolean active) {
        // Sends only to this player, with -1 as the packet's second field.
        PacketDistributor.sendToPlayer(player, new MindProjectionSessionPacket(active, -1), new CustomPacketPayload[0]);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Fires for every entity each tick; only server-side players go on, and tick returns at
        // once for those not projecting.
        if (event.getEntity() instanceof ServerPlayer player) {
            tick(player);
        }
    }

    /**
     * Deaths while projecting are cancelled and end the session as failed; Harpe executions are let through.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isProjecting(player)) {
            // Returning before cancelling lets a Harpe execution kill the player normally.
            if (NoblePhantasmCombatHooks.isHarpeExecution(event.getSource())) {
                return;
            }
            // The death is cancelled and health set to 1 so the player stays alive; the failed end
            // is queued on the server thread and checks isProjecting again in case the session
            // ended in between.
            event.setCanceled(true);
            player.setHealth(1.0F);
            player.serverLevel().getServer().execute(() -> {
                if (isProjecting(player)) {
                    endProjection(player, true);
                }
            });
        }
    }
}
