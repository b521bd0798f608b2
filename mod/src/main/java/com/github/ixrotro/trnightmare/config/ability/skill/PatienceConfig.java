/*
 * Holds the settings for the Commandment of Patience: how it is obtained, its box-shaped Domain
 * that punishes large heals, and Show of Fortitude, which reduces damage and regenerates Aura.
 * get() returns whatever ConfigRegistry holds for this class.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class PatienceConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/patience";
    }

    public static PatienceConfig get() {
        return ConfigRegistry.getConfig(PatienceConfig.class);
    }

    @Comment("Magicules spent to obtain the Commandment of Patience.")
    public double epAcquirement = 1_000_000.0D;

    @Comment("Only a Ten Commandment can obtain the Commandment of Patience naturally.")
    public boolean tenCommandmentOnly = true;

    /**
     * The defaults give a 32 × 32 × 32 block box. Around the user, that reaches 16 blocks each way
     * horizontally.
     */
    @Comment("Domain of Patience: length and width of the square area around the user, in blocks.")
    public double domainSize = 32.0D;

    @Comment("Domain of Patience: height of the area around the user, in blocks.")
    public double domainHeight = 32.0D;

    /**
     * With the default 0.02, a healer with 100 max HP has a cutoff of 2, so a heal of 5 goes past
     * the threshold.
     */
    @Comment("Domain of Patience: heals larger than this fraction of the healer's max HP are nullified and punished.")
    public double healThreshold = 0.02D;

    /**
     * At 1.0, that nullified heal of 5 comes back as 5 damage. At 0.5 it would be 2.5.
     */
    @Comment("Domain of Patience: share of the nullified heal dealt back as damage (1.0 = all of it).")
    public double painMultiplier = 1.0D;

    @Comment("Domain of Patience: whether the user's own heals inside their Domain are punished too.")
    public boolean affectsUser = true;

    @Comment("Domain of Patience: whether creative-mode players are spared.")
    public boolean sparesCreative = true;

    /**
     * At 0.4, a 10-damage hit loses 4 and lands as 6.
     */
    @Comment("Show of Fortitude: share of incoming damage blocked while held (0.4 = 40%).")
    public double fortitudeReduction = 0.4D;

    /**
     * With 500 max Aura, 0.01 regenerates 5 Aura each second the skill is held.
     */
    @Comment("Show of Fortitude: share of max Aura regenerated each second while held (0.01 = 1%).")
    public double fortitudeAuraPerSecond = 0.01D;
}
