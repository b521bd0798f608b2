// Stand-in for Vampirism's IMinionTask: a task a minion can be given.
package de.teamlapen.vampirism.api.entity.minion;

import de.teamlapen.vampirism.entity.minion.management.MinionData;

public interface IMinionTask<T, Q extends MinionData> {
}
