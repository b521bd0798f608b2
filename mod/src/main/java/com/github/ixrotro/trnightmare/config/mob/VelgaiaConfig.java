/*
 * Holds the tuning for Velgaia's Egg (hatch time, magicule feeding and draining, ownerless
 * hatching) and for the hatched Velgaia's following, flying and teleporting, as one ManasConfig.
 * get returns the ConfigRegistry instance. If the registry has none, it returns one shared
 * instance built from the field defaults below, so callers always get an object back.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class VelgaiaConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/mob/velgaia";
    }

    // Default values, used while the registry has no instance of this config.
    private static final class Fallback {
        /**
         * Because it sits in a nested holder class, this is created only the first time get needs
         * it, and every such caller then shares the same object.
         */
        private static final VelgaiaConfig INSTANCE = new VelgaiaConfig();
    }

    public static VelgaiaConfig get() {
        VelgaiaConfig config = ConfigRegistry.getConfig(VelgaiaConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Velgaia's Egg: seconds a placed egg needs to hatch on its own, with nobody feeding it magicules.")
    public double hatchSeconds = 1800.0;

    @Comment("Velgaia's Egg: players within this many blocks feed it magicules and speed up hatching.")
    public double mpRadius = 6.0;

    /**
     * At 50000 MP in range the bonus is +250%, so the egg hatches 3.5 times as fast, in about 1800
     * / 3.5 ≈ 514 seconds.
     */
    @Comment("Velgaia's Egg: every this much MP held by players in range adds +100% hatching speed.")
    public double mpPerSpeedBonus = 20000.0;

    /**
     * At 20000 MP per step, the 9.0 cap is reached at 180000 MP in range.
     */
    @Comment("Velgaia's Egg: the most extra hatching speed MP can add (9.0 = up to 10x as fast).")
    public double maxMpSpeedBonus = 9.0;

    @Comment("Velgaia's Egg: MP drained per second from each player in range while it absorbs magicules. 0 turns the drain off. Creative players are never drained.")
    public double mpDrainPerSecond = 25.0;

    @Comment("Velgaia's Egg: an egg with no placer hatches to the nearest player within this many blocks, and waits if there is none.")
    public double ownerlessHatchRadius = 16.0;

    @Comment("Velgaia: starts walking after its owner once they are farther than this many blocks.")
    public double followStartDistance = 4.0;

    /**
     * Between this and the start distance, an owner 2 to 4 blocks away neither starts nor stops a
     * walk.
     */
    @Comment("Velgaia: stops walking once it is this close to its owner.")
    public double followStopDistance = 2.0;

    @Comment("Velgaia: takes off and flies after its owner once they are farther than this many blocks.")
    public double flyDistance = 10.0;

    @Comment("Velgaia: takes off when its owner is this many blocks or more above it.")
    public double flyHeight = 3.0;

    @Comment("Velgaia: lands once it is this close to an owner standing on the ground.")
    public double landDistance = 3.0;

    @Comment("Velgaia: teleports next to its owner once they are farther than this many blocks.")
    public double teleportDistance = 28.0;

    /**
     * 0.32 blocks a tick is 6.4 blocks a second.
     */
    @Comment("Velgaia: flight speed in blocks per tick.")
    public double flySpeed = 0.32;
}
