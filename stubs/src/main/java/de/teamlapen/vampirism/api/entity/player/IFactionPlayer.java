// Stand-in for Vampirism's IFactionPlayer: a player's side of one faction (its level and skills).
package de.teamlapen.vampirism.api.entity.player;

import de.teamlapen.vampirism.api.entity.factions.IPlayableFaction;
import de.teamlapen.vampirism.api.entity.player.skills.ISkillHandler;
import net.minecraft.world.entity.player.Player;

public interface IFactionPlayer<T extends IFactionPlayer<T>> {
    Player asEntity();
    IPlayableFaction<T> getFaction();
    int getLevel();
    ISkillHandler<T> getSkillHandler();
}
