/*
 * Runs in-memory possession sessions in which a player steers a mob they own. start picks and
 * checks the mob, then records a Session under the host's UUID and a reverse puppet-to-host entry.
 * input stores the host's clamped controls and may trigger a strike, and drive turns the stored
 * controls into the puppet's rotation and velocity. tick ends sessions on loss or expiry and
 * zeroes stale input. release undoes both map entries, resets the client camera and starts the
 * cooldown, so SESSIONS and HOSTS must always change together.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.nemesis;

import com.github.ixrotro.trnightmare.config.ability.skill.NemesisConfig;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.NemesisFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PuppetCameraPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Host-side possession session: the player steers one of their own servants.
 * <p>
 * Input is stored per session and written onto the puppet's movement each server tick
 * (see {@link #drive}). All rules come from {@link NemesisConfig}; state is in-memory only.
 */
public final class NemesisPossession {

    /**
     * Keyed by host UUID, so a host can hold at most one session at a time.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Lets drive, which only has the mob, find its host's session; every path that removes a
     * session also removes this entry.
     */
    private static final Map<UUID, UUID> HOSTS = new HashMap<>(); // puppet -> host

    private NemesisPossession() {}

    private static NemesisConfig cfg() {
        return NemesisConfig.get();
    }

    /**
     * Possession is available only once Tensura's intrinsic Possession skill is mastered.
     */
    public static boolean unlocked(LivingEntity player) {
        return io.github.manasmods.tensura.ability.SkillUtils
                .isSkillMastered(player, (ManasSkill) IntrinsicSkills.POSSESSION.get());
    }

    public static boolean possessing(LivingEntity player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    // ---- start / stop ----

    /**
     * Begin a session on the servant the player is looking at (or the nearest own servant
     * in range). Posts Tensura's {@code PossessionEvent} so listeners can resist it.
     */
    public static boolean start(ServerPlayer player, ManasSkillInstance instance) {
        if (!unlocked(player)) {
            NemesisHelper.fail(player, "possession.locked");
            return false;
        }
        Mob target = pick(player);
        if (target == null) {
            NemesisHelper.fail(player, "possession.none");
            return false;
        }
        // Explicitly resistant mobs can't be puppeteered.
        if (target.getType().is(TensuraEntityTags.NO_POSSESSION)
                || (
                        TensuraEntityEvents.POSSESSION_EVENT.invoker())
                        .possess(target, player).isFalse()) {
            // Reached when the mob's type has the no-possession tag, or when the possession
            // event's combined result is false.
            NemesisHelper.fail(player, "possession.resisted");
            return false;
        }

        // One possession at a time — switching targets ends the current one cleanly.
        release(player, null);

        // The end tick uses overworld game time, so the deadline does not depend on the host's
        // dimension; for example, 15 seconds gives now + 300, and zero or negative config is
        // raised to 20 ticks. The release call above, with a null reason, silently ends any
        // earlier session but still applies its cooldown.
        long end = player.server.overworld().getGameTime()
                + Math.max(1, cfg().possessionSeconds) * 20L;
        // The session starts from the puppet's current rotation, so drive does not snap it around
        // before the first input arrives.
        SESSIONS.put(player.getUUID(), new Session(
                target.getUUID(), end, target.getYRot(), target.getXRot()));
        // Without this entry, drive ignores the mob and it keeps its own AI.
        HOSTS.put(target.getUUID(), player.getUUID());

        target.setTarget(null); // it's ours now — stop auto-chasing whoever we're fighting
        target.getNavigation().stop();

        // Sends the puppet's network id; release sends -1 in its place.
        NightmareNetwork.sendTo(new PuppetCameraPacket(target.getId()), player);
        NemesisFxPacket.burst(target);
        player.displayClientMessage(Component.translatable(
                "trnightmare.nemesis.possession.start", target.getDisplayName(),
                Math.max(1, cfg().possessionSeconds)).withStyle(ChatFormatting.DARK_PURPLE), true);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 0.5F);
        instance.addMasteryPoint(player);
        return true;
    }

    @Nullable
    private static Mob pick(ServerPlayer player) {
        // Range is at least one block, for both the look test and the nearest search.
        double range = Math.max(1.0, cfg().possessionRange);
        UUID me = player.getUUID();
        // Prefer what they're actually looking at…
        LivingEntity looked = io.github.manasmods.tensura.util.ObjectSelectionHelper
                .getTargetingEntity(player, range, false);
        // A looked-at mob counts only if it is alive and owned by this player; otherwise the
        // search falls back to nearby mobs.
        if (looked instanceof Mob m && m.isAlive() && me.equals(NemesisHelper.ownerOf(m))) return m;
        // …otherwise the nearest of their own.
        AABB box = player.getBoundingBox().inflate(range);
        // The inflated box is a cube, so the squared-distance filter trims it to a sphere of the
        // given range.
        List<Mob> near = player.serverLevel().getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && me.equals(NemesisHelper.ownerOf(m))
                        && m.distanceToSqr(player) <= range * range);
        // Nearest qualifying mob wins; null when none is in range.
        return near.stream().min(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(player)))
                .orElse(null);
    }

    /** End the session cleanly and start the cooldown. */
    public static void release(ServerPlayer player, @Nullable String reason) {
        // Removing the session first makes a second release a no-op, which is why start can call
        // it unconditionally.
        Session s = SESSIONS.remove(player.getUUID());
        if (s == null) return;
        HOSTS.remove(s.target);

        // Searches every level, because the puppet need not be in the host's level.
        Entity ent = find(player.server, s.target);
        if (ent instanceof Mob m) {
            m.getNavigation().stop();
            // Keeps 20% of horizontal speed and all vertical speed, so the puppet stops sliding
            // but still falls; (0.5, -0.1, 0.3) becomes (0.1, -0.1, 0.06).
            m.setDeltaMovement(m.getDeltaMovement().multiply(0.2, 1.0, 0.2));
        }
        NightmareNetwork.sendTo(new PuppetCameraPacket(-1), player);

        ManasSkillInstance skill = NemesisHelper.skill(player);
        if (skill != null) {
            // Cooldown is clamped to zero or more and applies whether the session ended by expiry,
            // loss or a new start.
            skill.setCoolDown(Math.max(0, cfg().possessionCooldownSeconds), 2);
        }
        // A null reason means no message; otherwise the reason becomes a key suffix, so "lost"
        // shows trnightmare.nemesis.possession.lost.
        if (reason != null) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.nemesis.possession." + reason).withStyle(ChatFormatting.GRAY), true);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    @Nullable
    private static Entity find(net.minecraft.server.MinecraftServer server, UUID id) {
        // Returns the first level's match, or null if no level holds the entity.
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    /** Stores the latest control input; an attack swings the puppet if off cooldown. */
    public static void input(ServerPlayer player, float forward, float strafe, boolean jump,
                             float yaw, float pitch, boolean attack) {
        // Input from a player without a session is dropped.
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) return;
        s.forward = Mth.clamp(forward, -1f, 1f);
        s.strafe = Mth.clamp(strafe, -1f, 1f);
        s.jump = jump;
        // Yaw is wrapped into the -180 to 180 range, so 370 becomes 10; pitch is clamped to
        // straight up or down.
        s.yaw = Mth.wrapDegrees(yaw);
        s.pitch = Mth.clamp(pitch, -90f, 90f);
        // Fresh input resets the silence counter that tick uses to zero stale movement.
        s.silence = 0;

        // The cooldown starts only if the puppet is found in the host's own level, so a missed
        // lookup does not use up the swing.
        if (attack && s.attackCooldown <= 0) {
            if (player.serverLevel().getEntity(s.target) instanceof Mob m) {
                s.attackCooldown = Math.max(1, cfg().possessionAttackTicks);
                strike(player, m, s);
            }
        }
    }

    /** One swing in the aimed direction: the puppet attacks the nearest entity it reaches on its vector. */
    private static void strike(ServerPlayer player, Mob m, Session s) {
        // Reach grows with the puppet's width; a 0.6-wide mob reaches 2.8 blocks.
        double reach = 2.2 + m.getBbWidth();
        net.minecraft.world.phys.Vec3 look = net.minecraft.world.phys.Vec3
                .directionFromRotation(s.pitch, s.yaw);
        net.minecraft.world.phys.Vec3 eye = m.getEyePosition();
        AABB box = m.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        // A dot product above 0.6 keeps entities within about 53 degrees of the aim. The distance
        // cap adds half the target's width, and the nearest remaining entity is hit.
        LivingEntity target = m.level().getEntitiesOfClass(LivingEntity.class, box,
                        e -> e != m && e != player && e.isAlive()
                                && e.getBoundingBox().getCenter().subtract(eye).normalize().dot(look) > 0.6
                                && m.distanceTo(e) <= reach + e.getBbWidth() * 0.5)
                .stream().min(java.util.Comparator.comparingDouble(m::distanceToSqr)).orElse(null);
        // The swing animation plays even when nothing is hit.
        m.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        if (target == null) return;
        // Mobs with an attack-damage attribute use their own melee attack; others deal a flat 1
        // damage as a mob attack.
        AttributeInstance atk = m.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) m.doHurtTarget(target);
        else target.hurt(m.damageSources().mobAttack(m), 1f);
    }

    /**
     * Per-tick movement override for a possessed puppet: clears its target and navigation
     * and drives it directly from the host's stored input.
     */
    public static void drive(Mob m) {
        // Runs only on the server and only for mobs registered as puppets.
        UUID host = HOSTS.get(m.getUUID());
        if (host == null || m.level().isClientSide()) return;
        MinecraftServer server = m.getServer();
        Session s = server == null ? null : SESSIONS.get(host);
        // A HOSTS entry whose session is gone, or a mob with no server, is cleaned up here instead
        // of being driven.
        if (s == null) { HOSTS.remove(m.getUUID()); return; }

        // Rotation is applied before the no-AI, sleeping or dying check, so such puppets still
        // turn but do not move.
        m.setTarget(null);
        m.getNavigation().stop();
        m.setYRot(s.yaw);
        m.setXRot(s.pitch);
        m.setYHeadRot(s.yaw);
        m.yBodyRot = s.yaw;

        if (m.isNoAi() || m.isSleeping() || m.isDeadOrDying()) return;

        AttributeInstance ms = m.getAttribute(Attributes.MOVEMENT_SPEED);
        double base = ms == null ? 0.25 : ms.getValue();
        // Speed is the mob's movement speed (0.25 if it has none) times the config factor, then
        // clamped to 0.08 to 0.8; for example, 0.25 × 1.5 = 0.375.
        double speed = Mth.clamp(base * Math.max(0, cfg().possessionSpeed), 0.08, 0.8);

        // Movement vector in the puppet's own yaw frame.
        double rad = Math.toRadians(s.yaw);
        double sin = Math.sin(rad), cos = Math.cos(rad);
        // Rotates input into world axes with yaw 0 facing +Z: forward 1 at yaw 90 gives mx -1 and
        // mz 0, so the puppet moves toward -X.
        double mx = s.strafe * cos - s.forward * sin;
        double mz = s.forward * cos + s.strafe * sin;
        double len = Math.sqrt(mx * mx + mz * mz);
        // Only diagonals are normalized: forward 1 with strafe 1 has length √2, so each axis
        // becomes about 0.707.
        if (len > 1) { mx /= len; mz /= len; }

        net.minecraft.world.phys.Vec3 dm = m.getDeltaMovement();
        double y = dm.y;
        boolean fly = m instanceof FlyingMob || m.isNoGravity();
        // Ground mobs keep their current vertical speed, so gravity still acts. For flyers, pitch
        // -30 with forward 1 and speed 0.4 gives a 0.2 climb, plus 0.24 while jump is held.
        if (fly) {
            // Flyers climb/dive with the camera pitch, like the player would.
            y = -Math.sin(Math.toRadians(s.pitch)) * s.forward * speed
                    + (s.jump ? speed * 0.6 : 0);
        } else if (s.jump) {
            if (m.onGround()) {
                AttributeInstance ja = m.getAttribute(Attributes.JUMP_STRENGTH);
                // Jumps only from the ground, using the jump-strength attribute or vanilla's 0.42.
                y = ja == null ? 0.42 : ja.getValue();
            } else if (m.isInWater() || m.isInLava()) {
                // In water or lava, holding jump gives a steady 0.1 upward push instead of a jump.
                y = 0.1;
            }
        }

        m.setDeltaMovement(mx * speed, y, mz * speed);
        m.hurtMarked = true; // push the velocity to the client
    }

    // ---- tick pump ----

    /** Session upkeep: release on expiry, puppet loss or distance limit; input silence; mastery ticks. */
    public static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) return;
        long now = server.overworld().getGameTime();
        // The leash is never shorter than 4 blocks, compared in squared distance below.
        double maxRange = Math.max(4.0, cfg().possessionMaxDistance);

        // Iterates over a copy because release and eviction remove keys during the loop.
        for (UUID id : List.copyOf(SESSIONS.keySet())) {
            Session s = SESSIONS.get(id);
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // An offline host is evicted without release, so no cooldown, camera packet or message
            // is applied.
            if (player == null) { // offline — just evict
                SESSIONS.remove(id);
                if (s != null) HOSTS.remove(s.target);
                continue;
            }
            if (s == null) continue;
            Entity ent = player.serverLevel().getEntity(s.target);
            // The session ends if the puppet is gone or dead, the host is dead, spectating or
            // lacks the skill, the puppet is beyond the leash, or the puppet has changed owner.
            boolean ended = !(ent instanceof Mob m) || !m.isAlive() || !player.isAlive()
                    || player.isSpectator() || NemesisHelper.skill(player) == null
                    || m.distanceToSqr(player) > maxRange * maxRange
                    || !player.getUUID().equals(NemesisHelper.ownerOf(m));
            if (ended) {
                release(player, "lost");
                continue;
            }
            // Expiry is checked after loss, so a session that is lost and expired on the same tick
            // reports "lost".
            boolean expired = now >= s.end;
            if (expired) { release(player, "expired"); continue; }

            // Both counters advance once per session tick. Attack cooldown counts down to zero,
            // and after more than 10 ticks without input the puppet's movement and jump are
            // cleared.
            if (s.attackCooldown > 0) s.attackCooldown--;
            // Input silence: stop the puppet instead of leaving it moving in a stale direction.
            if (++s.silence > 10) { s.forward = 0; s.strafe = 0; s.jump = false; }

            // Adds one mastery point each time the host's tick count is a multiple of 20, about
            // once per second.
            if (player.tickCount % 20 == 0) {
                ManasSkillInstance skill = NemesisHelper.skill(player);
                if (skill != null) skill.addMasteryPoint(player);
            }
        }
    }

    /** Damage hook: heavy damage to the host snaps a live puppet session. */
    public static void snapBack(Player player, float amount) {
        // The threshold is max health times the share; with 20 health and a 0.25 share, a 5-damage
        // hit snaps the session. A share of zero makes any damage snap it.
        if (player instanceof ServerPlayer sp && possessing(player)
                && amount >= player.getMaxHealth() * Math.max(0, cfg().possessionSnapBackShare)) {
            release(sp, "snapped");
        }
    }

    /**
     * The target and end tick are fixed at start, while input and tick change the control fields.
     */
    private static final class Session {
        final UUID target;
        final long end;
        float forward, strafe;
        boolean jump;
        float yaw, pitch;
        /**
         * Ticks since the last input packet.
         */
        int silence;
        /**
         * Ticks until the puppet may swing again.
         */
        int attackCooldown;

        Session(UUID target, long end, float yaw, float pitch) {
            this.target = target;
            this.end = end;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }
}
