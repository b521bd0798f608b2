// Stand-in for Vampirism's VampirismConfig: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.config;

public final class VampirismConfig {
}
