// Stand-in for Vampirism's VampireSkills: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.entity.player.vampire.skills;

public final class VampireSkills {
}
