/*
 * Holds Tusk's tunables as flat public fields: mastery gains, Nail Spin multipliers, the Nail Shot
 * clip, cooldowns and projectile numbers, the Spin Shot, and the Wormhole aim assist. get()
 * returns the registered instance or a default one that the Fallback holder builds once, on first
 * need. Unlike the other four configs here, this class carries no SyncToClient annotation.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

/**
 * Config for Tusk (Tusk Act 4).
 */
public class TuskConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/tusk";
    }

    /** Config instance; never null (falls back to defaults when not registered). */
    public static TuskConfig get() {
        // On null, the fallback hands out an unregistered instance that keeps the defaults
        // declared below.
        TuskConfig registered = ConfigRegistry.getConfig(TuskConfig.class);
        return registered != null ? registered : Fallback.INSTANCE;
    }

    private static final class Fallback {
        private static final TuskConfig INSTANCE = new TuskConfig();
    }

    @Comment("Magicule value of Tusk, used by copy and plunder costs. Tusk itself can only be obtained by reincarnation.")
    public double magiculeValue = 60_000.0D;

    /**
     * At 1 point per nail hit, 1,000 hits master Tusk. At 3 points per spin shot, it takes 334
     * spin shot hits, since 333 leaves it one point short.
     */
    @Comment("Mastery points needed to master Tusk.")
    public int maxMastery = 1000;

    @Comment("Mastery gained per nail that hits.")
    public double nailMastery = 1.0D;

    @Comment("Mastery gained per spin shot that hits.")
    public double spinShotMastery = 3.0D;

    @Comment("Nail Spin: armour durability damage multiplier for bare-handed hits.")
    public double nailSpinArmorWear = 3.0D;

    @Comment("Nail Spin: damage multiplier for bare-handed hits on targets wearing no armour.")
    public double nailSpinNakedMultiplier = 1.5D;

    /**
     * With nailGapTicks at 4, a full 10-nail clip empties in about 40 ticks (two seconds) and then
     * waits 20 seconds. The mastered 20-nail clip takes about 80 ticks and then waits 30 seconds.
     */
    @Comment("Nail Shot: nails per clip.")
    public int clip = 10;

    @Comment("Nail Shot: nails per clip once Tusk is mastered.")
    public int masteredClip = 20;

    @Comment("Nail Shot: damage of each nail.")
    public double nailDamage = 10.0D;

    @Comment("Nail Shot: minimum ticks between nails.")
    public int nailGapTicks = 4;

    @Comment("Nail Shot: clip cooldown in seconds once the clip is empty.")
    public int clipCooldownSeconds = 20;

    @Comment("Nail Shot: clip cooldown in seconds once the clip is empty, when Tusk is mastered.")
    public int masteredClipCooldownSeconds = 30;

    /**
     * A nail can cover up to 2.4 x 40 = 96 blocks before vanishing, which is further than the
     * 64-block aimRange.
     */
    @Comment("Nail Shot: nail speed in blocks per tick.")
    public double nailSpeed = 2.4D;

    @Comment("Nail Shot: how far ahead the nails aim, in blocks.")
    public double aimRange = 64.0D;

    @Comment("Nail Shot: ticks a nail flies before vanishing.")
    public int nailLifeTicks = 40;

    @Comment("Spin Shot: damage (needs Spin mastered, Shift-use Nail Shot).")
    public double spinShotDamage = 25.0D;

    /**
     * Mastery raises Spin Shot damage from 25 to 30, a 20% increase.
     */
    @Comment("Spin Shot: damage once Tusk is mastered.")
    public double spinShotMasteredDamage = 30.0D;

    @Comment("Spin Shot: cooldown in seconds, separate from the clip.")
    public int spinShotCooldownSeconds = 5;

    @Comment("Spin Shot: speed in blocks per tick.")
    public double spinShotSpeed = 2.8D;

    @Comment("Wormhole: extra width in blocks added to the nail hit check (aim assist).")
    public double wormholeAimAssist = 0.3D;
}
