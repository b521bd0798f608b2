// Stand-in for Vampirism's HelperLib: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.lib;

public final class HelperLib {
}
