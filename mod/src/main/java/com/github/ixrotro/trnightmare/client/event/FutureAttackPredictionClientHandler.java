/*
 * Draws a client-side trail of afterimage entities ahead of another player while the local player
 * has the future attack prediction skill in a slot. Each post client tick checks the player,
 * level, skill and target, and clears everything when any check fails. Otherwise it picks a
 * target, resets the trail if the target changed, and moves or spawns up to nine afterimages along
 * the target's motion. Static fields carry state between ticks: an externally pushed target UUID,
 * the UUID whose trail is shown, and the array of spawned entities.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.extra.FutureAttackPredictionSkill;
import com.github.ixrotro.trnightmare.entity.projection.PoseSnapshot;
import com.github.ixrotro.trnightmare.entity.projection.PoseSnapshots;
import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageEntity;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FutureAttackPredictionClientHandler {
    private static final int MAX_TRAIL_SLOTS = 9;
    private static final double TARGET_RANGE = 24.0;
    private static final double TARGET_MARGIN = 0.35;

    private static UUID forcedTarget;
    private static UUID renderedTarget;
    private static TrailState trailState;

    private FutureAttackPredictionClientHandler() {
    }

    /**
     * The stored UUID is used only when no live player is locked by the battle-mode camera. Any
     * failed tick check wipes it through clearAll.
     */
    public static void onPredictedTarget(UUID targetUuid) {
        forcedTarget = targetUuid;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            clearAll();
            return;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(ExtraSkills.FUTURE_ATTACK_PREDICTION.get())
                .orElse(null);
        if (instance == null
                || !(instance.getSkill() instanceof FutureAttackPredictionSkill skill)
                || !skill.isInSlot(player, instance)) {
            clearAll();
            return;
        }

        Player target = resolveTarget(mc, player);
        if (target == null || target == player || !target.isAlive()) {
            clearAll();
            return;
        }

        // Discarding the old afterimages before building a new state keeps a stale trail from
        // lingering near the previous target.
        if (!target.getUUID().equals(renderedTarget)) {
            clearTrail();
            renderedTarget = target.getUUID();
            trailState = new TrailState();
        }
        updateTrail(target);
    }

    /**
     * Tries three sources in priority order: the battle-mode locked entity if it is a live player,
     * then the forced UUID if that player is loaded and alive, then the live player the local
     * player is aiming at within 24 blocks. Returns null when none qualifies.
     */
    private static Player resolveTarget(Minecraft mc, LocalPlayer player) {
        int lockedId = BattleModeCameraHandler.getLockedEntityId();
        if (lockedId != -1
                && mc.level.getEntity(lockedId) instanceof Player locked
                && locked.isAlive()) {
            return locked;
        }
        if (forcedTarget != null) {
            Player forced = mc.level.getPlayerByUUID(forcedTarget);
            if (forced != null && forced.isAlive()) {
                return forced;
            }
        }
        Player looked = ObjectSelectionHelper.getTargetingEntity(Player.class,
                player, TARGET_RANGE, TARGET_MARGIN, false, true, false);
        return looked != null && looked.isAlive() ? looked : null;
    }

    private static void updateTrail(Player target) {
        if (!(target.level() instanceof ClientLevel level)) {
            clearTrail();
            return;
        }
        if (trailState == null) {
            trailState = new TrailState();
        }

        PoseSnapshot base = PoseSnapshots.capture(target);
        Vec3 motion = target.getDeltaMovement();
        // A near-still target falls back to its look direction so the trail still points
        // somewhere. For example, a speed of 0.1 gives 0.035, so the 0.08 floor is used.
        if (motion.lengthSqr() < 1.0e-6) {
            motion = target.getLookAngle().scale(Math.max(0.08, target.getSpeed() * 0.35));
        }
        if (motion.lengthSqr() < 1.0e-6) {
            clearTrail();
            return;
        }
        // Spacing is four ticks of motion with a floor of 0.35 blocks. Motion of 0.2 per tick
        // gives steps of 0.8, so the ninth afterimage sits 7.2 blocks ahead.
        Vec3 step = motion.normalize().scale(Math.max(0.35, motion.length() * 4.0));
        float alpha = 0.92f;
        for (int i = 0; i < MAX_TRAIL_SLOTS; i++) {
            Vec3 pos = base.position().add(step.scale(i + 1));
            PoseSnapshot snap = PoseSnapshots.reorient(base, pos, target.getYRot(), target.getXRot());
            ProjectionAfterimageEntity entity = trailState.slots[i];
            // A slot is respawned only when it is empty or its entity has died. If creation fails,
            // continue skips the fade, so the next slot reuses the same alpha.
            if (entity == null || !entity.isAlive()) {
                entity = NightmareEntityTypes.PROJECTION_AFTERIMAGE.get().create(level);
                if (entity == null) {
                    continue;
                }
                entity.applyFromOwner(target, snap);
                entity.setTrailAlpha(alpha);
                level.addEntity(entity);
                trailState.slots[i] = entity;
            } else {
                entity.refreshFromSnapshot(target, snap, alpha);
            }
            // Each slot eases 12.5% toward 0.28, giving opacities of 0.92, then about 0.84, then
            // about 0.77, and so on.
            alpha = Mth.lerp(0.125f, alpha, 0.28f);
        }
        for (int i = MAX_TRAIL_SLOTS; i < trailState.slots.length; i++) {
            if (trailState.slots[i] != null) {
                trailState.slots[i].discard();
                trailState.slots[i] = null;
            }
        }
    }

    /**
     * Forgetting renderedTarget makes the next tick treat any target as new. The slot array itself
     * is kept for reuse.
     */
    private static void clearTrail() {
        if (trailState == null) {
            renderedTarget = null;
            return;
        }
        for (int i = 0; i < trailState.slots.length; i++) {
            if (trailState.slots[i] != null) {
                trailState.slots[i].discard();
                trailState.slots[i] = null;
            }
        }
        renderedTarget = null;
    }

    /**
     * Unlike clearTrail, this also drops the forced target and the slot array.
     */
    private static void clearAll() {
        clearTrail();
        forcedTarget = null;
        trailState = null;
    }

    private static final class TrailState {
        private final ProjectionAfterimageEntity[] slots = new ProjectionAfterimageEntity[MAX_TRAIL_SLOTS];
    }
}
