// Stand-in for Vampirism's IItemWithTier: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.api.items;

public interface IItemWithTier {
}
