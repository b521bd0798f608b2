// Stand-in for Vampirism's MinionData: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.entity.minion.management;

public class MinionData {
}
