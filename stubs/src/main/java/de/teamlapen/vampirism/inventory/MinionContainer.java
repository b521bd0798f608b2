// Stand-in for Vampirism's MinionContainer: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.inventory;

public class MinionContainer {
}
