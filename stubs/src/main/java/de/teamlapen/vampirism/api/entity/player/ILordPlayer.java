// Stand-in for Vampirism's ILordPlayer: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.api.entity.player;

public interface ILordPlayer {
}
