// Stand-in for Vampirism's SkillPointProviders: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package de.teamlapen.vampirism.api.entity.player.skills;

public final class SkillPointProviders {
}
