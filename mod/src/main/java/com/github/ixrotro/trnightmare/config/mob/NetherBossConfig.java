/*
 * Groups the tuning values of four Nether bosses, the Cinder Ferryman, Sporeking Mycelor, Magma
 * Abbot and Ignatia, into one ManasConfig with a field and @Comment text for each. Each boss opens
 * with the same four base stats (health, spiritual health, attack, armour), followed by its own
 * arena settings. Several damage fields are fractions of that boss's attack rather than flat
 * amounts, so raising attack raises them too. Several distances are measured from the spot where
 * the boss was placed. The static get hands back whatever ConfigRegistry holds, with no fallback.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class NetherBossConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/mob/nether_bosses";
    }

    public static NetherBossConfig get() {
        // No default instance backs this lookup; VelgaiaConfig is the one config here that falls
        // back to its defaults.
        return ConfigRegistry.getConfig(NetherBossConfig.class);
    }

    @Comment("Cinder Ferryman max health.")
    public double ferrymanHealth = 15000.0;
    @Comment("Cinder Ferryman max spiritual health.")
    public double ferrymanSpiritualHealth = 16500.0;
    @Comment("Cinder Ferryman attack damage; every move scales from it.")
    public double ferrymanAttack = 230.0;
    @Comment("Cinder Ferryman armour.")
    public double ferrymanArmor = 85.0;
    /**
     * At the defaults the hull comes at 15000 × 0.5 = 7500 health.
     */
    @Comment("Health fraction (0..1) at which his boat becomes a burning hull.")
    public double ferrymanHullHealth = 0.5;
    /**
     * With the width split evenly about this middle line, the defaults put the river between 6.75
     * and 11.25 blocks out.
     */
    @Comment("Radius (blocks) of the middle of the soul-fire river ring, measured from where he was placed.")
    public double ferrymanRiverRadius = 9.0;
    @Comment("Width (blocks) of the soul-fire river.")
    public double ferrymanRiverWidth = 4.5;
    @Comment("Sideways drag (blocks per tick) the river current puts on anything standing in it.")
    public double ferrymanCurrent = 0.09;
    /**
     * At the defaults that is 230 × 0.1 = 23 every half second, or 46 a second.
     */
    @Comment("Fraction of his attack dealt every half second to anything standing in the river.")
    public double ferrymanRiverDamage = 0.1;

    @Comment("Sporeking Mycelor max health.")
    public double mycelorHealth = 16000.0;
    @Comment("Sporeking Mycelor max spiritual health.")
    public double mycelorSpiritualHealth = 17000.0;
    @Comment("Sporeking Mycelor attack damage; every move scales from it.")
    public double mycelorAttack = 240.0;
    @Comment("Sporeking Mycelor armour.")
    public double mycelorArmor = 88.0;
    @Comment("Health fraction (0..1) at which he comes into full bloom.")
    public double mycelorBloomHealth = 0.5;
    @Comment("Spore clones alive at once before full bloom.")
    public int mycelorClones = 2;
    @Comment("Spore clones alive at once in full bloom.")
    public int mycelorBloomClones = 4;
    @Comment("Max health of a spore clone.")
    public double mycelorCloneHealth = 300.0;
    /**
     * At the defaults a mimicked hit lands for 240 × 0.3 = 72.
     */
    @Comment("Fraction of the Sporeking's damage a spore clone deals when it mimics him.")
    public double mycelorCloneDamage = 0.3;
    @Comment("Ticks a spore clone lasts before it crumbles.")
    public int mycelorCloneTicks = 600;
    /**
     * This and the roaming distance below are both measured from the placement spot, so at 22
     * against 20 the fog reaches two blocks past where he can go.
     */
    @Comment("Radius (blocks) of the spore fog in full bloom, measured from where he was placed.")
    public double mycelorFogRadius = 22.0;
    @Comment("How far from where he was placed (in blocks) the Sporeking roams.")
    public double mycelorArena = 20.0;

    @Comment("Magma Abbot max health.")
    public double abbotHealth = 17000.0;
    @Comment("Magma Abbot max spiritual health.")
    public double abbotSpiritualHealth = 18000.0;
    @Comment("Magma Abbot attack damage; every move scales from it.")
    public double abbotAttack = 260.0;
    @Comment("Magma Abbot armour.")
    public double abbotArmor = 90.0;
    @Comment("Health fraction (0..1) at which he jams every gate open.")
    public double abbotJamHealth = 0.5;
    @Comment("Distance (blocks) from where he was placed to each of his four sluice gates.")
    public double abbotGateRadius = 13.0;
    @Comment("Ticks a sluice gate warns before it opens.")
    public int abbotGateWarning = 40;
    @Comment("Ticks a flood from one opened gate lasts.")
    public int abbotFloodTicks = 100;
    @Comment("Width (blocks) of the lava sheet one gate floods.")
    public double abbotFloodWidth = 7.0;
    /**
     * At the defaults that is 260 × 0.3 = 78 every half second.
     */
    @Comment("Fraction of his attack dealt every half second by flood or risen lava.")
    public double abbotLavaDamage = 0.3;
    @Comment("Safe raised platforms that rise when he jams the gates.")
    public int abbotPlatforms = 8;
    /**
     * This ring sits inside the 13-block gate ring. If they are spread evenly, eight platforms on
     * a 7-block circle stand about 5.5 blocks apart along it.
     */
    @Comment("Distance (blocks) from the arena centre to the ring of raised platforms.")
    public double abbotPlatformRadius = 7.0;

    @Comment("Ignatia max health.")
    public double ignatiaHealth = 24000.0;
    @Comment("Ignatia max spiritual health.")
    public double ignatiaSpiritualHealth = 30000.0;
    @Comment("Ignatia attack damage; every move scales from it.")
    public double ignatiaAttack = 450.0;
    @Comment("Ignatia armour.")
    public double ignatiaArmor = 95.0;
    @Comment("Health fraction (0..1) in each phase at which she moves to the next.")
    public double ignatiaPhaseHealth = 0.5;
    @Comment("Most Tensura Salamanders guarding her throne at once.")
    public int ignatiaGuards = 4;
    @Comment("Radius (blocks) of the lava lake in her last phase, measured from her throne.")
    public double ignatiaLakeRadius = 14.0;
    /**
     * With the outer ring on, the defaults give 18 islands: nine at 6.5 blocks and nine at 11, all
     * inside the 14-block lake.
     */
    @Comment("Islands in each ring that rise from the lava lake in her last phase.")
    public int ignatiaIslands = 9;
    @Comment("Distance (blocks) from the throne to the inner ring of islands.")
    public double ignatiaIslandRadius = 6.5;
    @Comment("Whether a second ring of islands rises 4.5 blocks beyond the first.")
    public boolean ignatiaOuterIslands = true;
    /**
     * With 9 or 18 islands, two sunk at once stays within the half that must remain up.
     */
    @Comment("Most islands sunk at the same time; at least half always stay up.")
    public int ignatiaMaxSunk = 2;
    /**
     * At the defaults that is 450 × 0.15 = 67.5 every half second.
     */
    @Comment("Fraction of her attack dealt every half second by contact with the lava lake.")
    public double ignatiaLavaDamage = 0.15;
    @Comment("Size multiplier of her molten giant form.")
    public double ignatiaGiantScale = 2.6;
}
