package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.network.play2server.SubordinateTalkPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The "Talk to Subordinate" key (default {@code H}): sends the living entity
 * (a subordinate or another player) the player is looking at to the server, or shows a
 * "no target" message when there is none.
 */
public final class SubordinateTalkKeybinds {

    /** The client's hit-scan radius for finding a target. */
    private static final double REACH = 8.0D;

    public static final KeyMapping TALK = new KeyMapping(
            "trnightmare.keybinding.subordinate_talk",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.trnightmare"
    );

    private SubordinateTalkKeybinds() {}

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TALK);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Presses made with no player or with a screen open are drained unused, so they don't fire
        // once play resumes.
        boolean consuming = mc.player == null || mc.screen != null;
        while (TALK.consumeClick()) {
            if (consuming) continue;
            // Handles at most one click per tick; the remaining queued clicks are consumed and
            // ignored.
            consuming = true;
            LivingEntity target = target(mc);
            if (target == null) {
                mc.player.displayClientMessage(
                        Component.translatable("trnightmare.sublife.msg.no_target")
                                .withStyle(ChatFormatting.GRAY),
                        true);
                // Continuing still drains the rest of the queued clicks without acting on them.
                continue;
            }
            PacketDistributor.sendToServer(
                    new SubordinateTalkPacket(target.getId(), -1));
        }
    }

    @Nullable
    private static LivingEntity target(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) return null;

        // The vanilla crosshair target is tried first. The ray-cast below covers entities beyond
        // vanilla pick range, up to REACH.
        if (mc.crosshairPickEntity instanceof LivingEntity living) {
            return living;
        }

        // Ray-cast along the look direction up to REACH, stopping entity
        // hits at the first block in the way.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 reachEnd = eye.add(look.scale(REACH));
        // With no block in the way, entities count up to the full REACH, which is 8 * 8 = 64
        // squared.
        double blockDistSqr = REACH * REACH;

        // The false argument excludes fluids, so water and lava don't cut the ray short.
        HitResult blockHit = player.pick(REACH, 1.0F, false);
        if (blockHit.getType() != HitResult.Type.MISS) {
            // This is kept squared to match the limit ProjectileUtil takes. For example, a wall 3
            // blocks away gives a limit of 9.
            blockDistSqr = blockHit.getLocation().distanceToSqr(eye);
        }

        // Sweeps the player's box 8 blocks along the look direction and pads it by 1, so entities
        // near the ray become candidates.
        AABB box = player.getBoundingBox().expandTowards(look.scale(REACH)).inflate(1.0D);

        // Spectators and unpickable entities are filtered out; getEntities leaves out the player
        // itself.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, eye, reachEnd, box,
                candidate -> candidate instanceof LivingEntity
                        && !candidate.isSpectator() && candidate.isPickable(), blockDistSqr);

        Entity hit = entityHit == null ? null : entityHit.getEntity();
        // The filter already admits only LivingEntity; this check is there to bind the typed
        // variable.
        return hit instanceof LivingEntity living ? living : null;
    }
}
