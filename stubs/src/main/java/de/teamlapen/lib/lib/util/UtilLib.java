// Stand-in for Vampirism's UtilLib: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.lib.lib.util;

public final class UtilLib {
}
