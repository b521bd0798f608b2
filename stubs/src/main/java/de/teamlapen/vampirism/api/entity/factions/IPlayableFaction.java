// Stand-in for Vampirism's IPlayableFaction: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.api.entity.factions;

public interface IPlayableFaction<T extends de.teamlapen.vampirism.api.entity.player.IFactionPlayer<T>> {
}
