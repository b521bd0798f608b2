// Stand-in for Vampirism's ModDamageTypes: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.core;

public final class ModDamageTypes {
}
