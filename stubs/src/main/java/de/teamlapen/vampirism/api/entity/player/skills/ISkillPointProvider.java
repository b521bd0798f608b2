// Stand-in for Vampirism's ISkillPointProvider: extra skill points for a faction player.
package de.teamlapen.vampirism.api.entity.player.skills;

import de.teamlapen.vampirism.api.entity.player.IFactionPlayer;

public interface ISkillPointProvider {
    int getSkillPoints(IFactionPlayer<?> factionPlayer);
}
