package com.github.ixrotro.trnightmare.client.mindprojection;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client state of a Mind Projection session: while the server reports an active session
 * (MindProjectionSessionPacket), the player controls the projected avatar, the camera follows it
 * and MindProjectionClientEvents lifts the local player's collision.
 */
public final class MindProjectionClientController {
    private MindProjectionClientController() {}

    private static boolean controlling;
    private static int avatarId = -1;

    public static void onSessionSync(boolean active, int avatarEntityId) {
        controlling = active;
        avatarId = active ? avatarEntityId : -1;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Entity avatar = active ? mc.level.getEntity(avatarEntityId) : null;
        mc.setCameraEntity(avatar != null ? avatar : mc.player);
        if (!active && !mc.player.isCreative() && !mc.player.isSpectator()) {
            // Session over: give the normal movement rules back.
            mc.player.noPhysics = false;
            mc.player.getAbilities().flying = false;
            mc.player.getAbilities().mayfly = false;
            mc.player.onUpdateAbilities();
        }
    }

    public static boolean isControlling() {
        return controlling;
    }

    /** Entity id of the controlled avatar, -1 outside a session. */
    public static int avatarId() {
        return avatarId;
    }
}
