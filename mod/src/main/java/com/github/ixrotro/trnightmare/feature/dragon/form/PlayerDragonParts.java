package com.github.ixrotro.trnightmare.feature.dragon.form;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Dragon Form's body hitboxes: head, neck, chest, belly, hips and tail, following the points of
 * {@link DragonFormState#skeleton}. Wild dragons use the same joints for their parts.
 */
public final class PlayerDragonParts {
    /** Spine point of each part: head, neck, chest, belly, hips, mid-tail. */
    public static final int[] AT = {0, 3, 5, 6, 7, 11};

    private PlayerDragonParts() {}

    public static PlayerDragonPart[] create(Player player) {
        PlayerDragonPart[] parts = new PlayerDragonPart[AT.length];
        for (int i = 0; i < parts.length; i++) parts[i] = new PlayerDragonPart(player, AT[i]);
        return parts;
    }

    /**
     * Moves the parts onto the dragon's spine while the form is shown, sized by the body radius there; a
     * hidden form keeps them as tiny boxes at the player's feet.
     */
    public static void place(Player player, PlayerDragonPart[] parts) {
        DragonFormState.Spec spec = DragonFormState.spec(player);
        if (spec == null || !DragonFormState.shown(player)) {
            for (PlayerDragonPart part : parts) part.place(player.getX(), player.getY(), player.getZ(), 0.1F);
            return;
        }
        Vec3[] spine = DragonFormState.skeleton(player, spec, 1.0F);
        double scale = DragonFormState.scale(player, spec);
        for (PlayerDragonPart part : parts) {
            Vec3 p = spine[Math.min(part.joint(), spine.length - 1)];
            float size = (float) (2 * com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity.radius(part.joint()) * scale);
            part.place(p.x, p.y - size * 0.5, p.z, size);
        }
    }
}
