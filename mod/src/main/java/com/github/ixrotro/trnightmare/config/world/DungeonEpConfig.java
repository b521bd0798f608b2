/*
 * EP reward settings for dungeon tower dimensions, stored under the nightmare/world/dungeon_ep
 * name and read through get() from ConfigRegistry. The enabled flag gates the whole set. Boss
 * bonuses are pooled and split by damage, while the party share and minion fractions scale a
 * kill's normal EP.
 */
package com.github.ixrotro.trnightmare.config.world;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class DungeonEpConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/world/dungeon_ep";
    }

    public static DungeonEpConfig get() {
        return ConfigRegistry.getConfig(DungeonEpConfig.class);
    }

    @Comment("Whether the dungeon EP rewards below are active inside dungeon tower dimensions.")
    public boolean enabled = true;

    @Comment("EP split by damage dealt among everyone who fought a first-theme guardian (floors 1-5) when it dies.")
    public double firstGuardianBonus = 150_000.0D;

    @Comment("EP split by damage dealt among everyone who fought a second-theme guardian (floors 6-10) when it dies.")
    public double secondGuardianBonus = 500_000.0D;

    @Comment("EP split by damage dealt among everyone who fought a third-theme guardian (floors 11-15) when it dies.")
    public double thirdGuardianBonus = 1_000_000.0D;

    @Comment("EP split by damage dealt among everyone who fought a dungeon's final boss when it dies.")
    public double finalBossBonus = 2_000_000.0D;

    @Comment("EP split by damage dealt for any other tagged boss that dies inside a dungeon.")
    public double otherBossBonus = 150_000.0D;

    /**
     * For example, a kill worth 1000 EP to the killer adds 500 more, so two nearby players get 250
     * each.
     */
    @Comment("Extra EP, as a fraction of the killer's normal Tensura gain, shared equally among the other players near a regular dungeon kill.")
    public double partyShare = 0.5D;

    @Comment("Radius in blocks for party sharing.")
    public double partyRadius = 32.0D;

    /**
     * With the default 0.25, a minion that would normally give 400 EP gives 100.
     */
    @Comment("Fraction of a normal kill's EP that boss minions give inside dungeons. Tensura gives summoned mobs 0.")
    public double minionFraction = 0.25D;

    /**
     * Against a second-theme guardian, the default 0.25 caps one player's minion EP at 125000 for
     * that fight.
     */
    @Comment("Per boss fight, the most minion EP one player can earn, as a fraction of that boss's bonus above.")
    public double minionCapFraction = 0.25D;

    @Comment("Minions only give EP while a tagged boss is alive within this many blocks.")
    public double minionBossRadius = 64.0D;
}
