// Stand-in for Vampirism's MinionWorldData: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.world;

public class MinionWorldData {
}
