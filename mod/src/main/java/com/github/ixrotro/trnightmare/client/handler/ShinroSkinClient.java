package com.github.ixrotro.trnightmare.client.handler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-only helper for the Shinro skin override.
 */
public final class ShinroSkinClient {

    public static final UUID TARGET_PLAYER =
        UUID.fromString("d88df77a-ac16-48c8-84d1-471980c2cebf");

    public static final ResourceLocation SHINRO_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/shinro.png");

    private ShinroSkinClient() {}

    /**
     * Decides whether {@code player} should render with the Shinro skin.
     *
     * <p>Only the target player gets the override, and only when viewed by someone else;
     * the target themself keeps their actual skin.
     */
    public static boolean shouldRenderShinroSkin(AbstractClientPlayer player) {
        if (!player.getUUID().equals(TARGET_PLAYER)) return false;

        Minecraft mc = Minecraft.getInstance();
        // No local player exists yet, for example before joining a world, so there is no viewer to
        // compare against and no override is applied.
        if (mc.player == null) return false;

        // The target viewing themself keeps their own skin. Every other viewer sees the Shinro
        // texture.
        return !mc.player.getUUID().equals(TARGET_PLAYER);
    }

    /**
     * Returns a {@link PlayerSkin} clone with only the body texture replaced.
     *
     * <p>All other fields are preserved.
     */
    public static PlayerSkin skinFrom(PlayerSkin original) {
        // Only the first component, the body texture, is swapped. The URL, cape, elytra, model and
        // secure flag are passed through unchanged.
        return new PlayerSkin(
            SHINRO_TEXTURE,
            original.textureUrl(),
            original.capeTexture(),
            original.elytraTexture(),
            original.model(),
            original.secure());
    }
}
