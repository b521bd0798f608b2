/*
 * Settings for dungeon bosses that execute a target after enough counted hits, stored under the
 * nightmare/world/dungeon_boss_rules name and read through the static get() lookup on
 * ConfigRegistry. Public fields hold the defaults.
 */
package com.github.ixrotro.trnightmare.config.world;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class DungeonBossRulesConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/world/dungeon_boss_rules";
    }

    public static DungeonBossRulesConfig get() {
        return ConfigRegistry.getConfig(DungeonBossRulesConfig.class);
    }

    @Comment("Whether dungeon bosses execute whatever they have hit enough times.")
    public boolean executeEnabled = true;

    @Comment("Hits a dungeon floor guardian must land on the same target to execute it.")
    public int guardianHitsToKill = 50;

    @Comment("Hits a dungeon final boss must land on the same target to execute it.")
    public int finalHitsToKill = 25;

    /**
     * At 20 ticks a second, the default 10 lets at most two hits count per second on one target,
     * so a guardian's 50 hits take at least 25 seconds.
     */
    @Comment("Ticks between two hits that count on the same target, so damage-over-time zones count at most this often.")
    public int hitCooldownTicks = 10;

    @Comment("Whether creative and spectator players are spared.")
    public boolean spareCreative = true;
}
