// Stand-in for Minecraft's LocalPlayer: the client's own player, with its input, stats and game mode.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public Input input = new Input();
    private final StatsCounter stats;

    public LocalPlayer(Minecraft mc, ClientLevel level, GameProfile profile, StatsCounter stats) {
        super(level, profile);
        this.minecraft = mc; this.stats = stats;
    }
    public StatsCounter getStats() { return stats; }
    public boolean isSpectator() { return minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR; }
    public boolean isCreative() { return minecraft.gameMode.getPlayerMode() == GameType.CREATIVE; }
}
