// Stand-in for Vampirism's ModEntities: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.core;

public final class ModEntities {
}
