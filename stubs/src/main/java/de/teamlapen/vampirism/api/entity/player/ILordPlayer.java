// Stand-in for Vampirism's ILordPlayer: a player who may lead minions.
package de.teamlapen.vampirism.api.entity.player;

import net.minecraft.world.entity.player.Player;

public interface ILordPlayer {
    int getLordLevel();
    Player getPlayer();
}
