// Stand-in for Vampirism's ISkillHandler: the skills a faction player has enabled.
package de.teamlapen.vampirism.api.entity.player.skills;

import de.teamlapen.vampirism.api.entity.player.IFactionPlayer;

public interface ISkillHandler<T extends IFactionPlayer<T>> {
    boolean isSkillEnabled(ISkill<?> skill);
    void enableSkill(ISkill<T> skill);
    void resetSkills();
}
