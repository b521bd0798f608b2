// Stand-in for Vampirism's IMinionTask: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.api.entity.minion;

public interface IMinionTask<T, Q extends de.teamlapen.vampirism.entity.minion.management.MinionData> {
}
