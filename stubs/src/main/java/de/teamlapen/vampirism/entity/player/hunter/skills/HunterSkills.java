// Stand-in for Vampirism's HunterSkills: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.entity.player.hunter.skills;

public final class HunterSkills {
}
