// Stand-in for Vampirism's VReference: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.api;

public final class VReference {
}
