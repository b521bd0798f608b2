// Stand-in for Minecraft's SkinManager: skins the host registered per profile id, else the default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class SkinManager {
    public final Map<UUID, PlayerSkin> skins = new HashMap<>();
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) { return CompletableFuture.completedFuture(getInsecureSkin(profile)); }
    public PlayerSkin getInsecureSkin(GameProfile profile) { return skins.getOrDefault(profile.getId(), DefaultPlayerSkin.get(profile)); }
}
