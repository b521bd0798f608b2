// Stand-in for ManasCore's skill module entry point: its logger.
package io.github.manasmods.manascore.skill;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ManasCoreSkill {
    public static final Logger LOG = LogManager.getLogger("ManasCore Skill");

    private ManasCoreSkill() {}
}
