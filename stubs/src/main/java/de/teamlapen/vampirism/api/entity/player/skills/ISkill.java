// Stand-in for Vampirism's ISkill: a faction skill a player may unlock.
package de.teamlapen.vampirism.api.entity.player.skills;

import de.teamlapen.vampirism.api.entity.player.IFactionPlayer;

public interface ISkill<T extends IFactionPlayer<T>> {
    static <T extends IFactionPlayer<T>> ISkill<T> create() { return new ISkill<>() {}; }
}
