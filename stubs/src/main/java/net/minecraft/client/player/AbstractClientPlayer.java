// Stand-in for Minecraft's AbstractClientPlayer: a player on the client, with its skin from the tab list.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin with yaw 0, where the game starts the player at the level's shared
        // spawn position and angle.
        super(level, BlockPos.ZERO, 0f, profile);
        this.clientLevel = level;
    }
    protected PlayerInfo getPlayerInfo() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        return c == null ? null : c.getPlayerInfo(getUUID());
    }
    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
    public boolean isSpectator() { PlayerInfo i = getPlayerInfo(); return i != null && i.getGameMode() == GameType.SPECTATOR; }
    public boolean isCreative() { PlayerInfo i = getPlayerInfo(); return i != null && i.getGameMode() == GameType.CREATIVE; }
}
