// Stand-in for Vampirism's MinionArgument: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.command.arguments;

public class MinionArgument {
}
