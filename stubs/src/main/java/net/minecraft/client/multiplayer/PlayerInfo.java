// Stand-in for Minecraft's PlayerInfo: a tab-list entry with its profile and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    /**
     * Ignores secure; the skin stays the default, unlike the game's loaded skin.
     */
    public PlayerInfo(GameProfile profile, boolean secure) { this.profile = profile; this.skin = DefaultPlayerSkin.get(profile); }
    public GameProfile getProfile() { return profile; }
    public PlayerSkin getSkin() { return skin; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType g) { gameMode = g; }
}
