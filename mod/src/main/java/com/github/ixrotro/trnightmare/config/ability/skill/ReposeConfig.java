/*
 * Holds the tunable numbers for the Commandment of Repose, which watches movement inside a Domain.
 * It sets how far and how long someone must move before Exhaustion sets in, and how long stillness
 * takes to clear it. It also sets what Perfect Repose restores and guards while the holder stays
 * still. Every field has a default and an in-game description, reached through get().
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class ReposeConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/repose";
    }

    public static ReposeConfig get() {
        // Looks the instance up by class on every call; no copy is kept here.
        return ConfigRegistry.getConfig(ReposeConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Repose.")
    public double epAcquirement = 1_000_000.0;

    @Comment("Only a Ten Commandment can obtain the Commandment of Repose naturally.")
    public boolean tenCommandmentOnly = true;

    @Comment("Domain of Repose: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0;

    @Comment("Domain of Repose: height of the area around the user, in blocks.")
    public double domainHeight = 32.0;

    @Comment("Domain of Repose: whether the user's own movement inside their Domain is punished too.")
    public boolean affectsUser = true;

    @Comment("Domain of Repose: whether creative-mode players are spared.")
    public boolean sparesCreative = true;

    @Comment("Domain of Repose: seconds of continuous movement before Exhaustion sets in.")
    public int moveSeconds = 3;

    @Comment("Domain of Repose: seconds of standing still that remove Exhaustion.")
    public int stillSeconds = 3;

    @Comment("Domain of Repose: seconds Exhaustion lasts once it leaves the Domain behind.")
    public int exhaustionSeconds = 30;

    /**
     * A quarter second is 5 ticks, so 0.08 blocks there is 0.32 blocks a second; slower drift does
     * not count as moving.
     */
    @Comment("Domain of Repose: blocks someone must move within a quarter second to count as moving.")
    public double moveThreshold = 0.08;

    /**
     * At 0.02 a second, refilling from empty takes 50 seconds held still.
     */
    @Comment("Perfect Repose: share of max HP restored each second held still (0.02 = 2%).")
    public double healShare = 0.02;

    @Comment("Perfect Repose: share of max MP restored each second held still (0.02 = 2%).")
    public double magiculeShare = 0.02;

    @Comment("Perfect Repose: share of max AP restored each second held still (0.02 = 2%).")
    public double auraShare = 0.02;

    @Comment("Perfect Repose: seconds of stillness before the damage reduction starts.")
    public int guardDelaySeconds = 5;

    /**
     * After guardDelaySeconds of stillness, a 10-damage hit lands as 7.
     */
    @Comment("Perfect Repose: damage reduction once settled (0.3 = 30%).")
    public double guardReduction = 0.3;
}
