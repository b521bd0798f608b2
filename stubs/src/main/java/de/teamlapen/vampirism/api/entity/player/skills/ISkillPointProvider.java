// Stand-in for Vampirism's ISkillPointProvider: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.api.entity.player.skills;

public interface ISkillPointProvider {
}
