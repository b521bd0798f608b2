// Stand-in for Vampirism's FactionPlayerHandler: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.entity.factions;

public class FactionPlayerHandler implements de.teamlapen.vampirism.api.entity.player.ILordPlayer {
}
