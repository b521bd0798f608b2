// Stand-in for Tensura's EnergyConfig: energy numbers with defaults.
package io.github.manasmods.tensura.config;

import io.github.manasmods.manascore.config.api.ManasConfig;

public class EnergyConfig extends ManasConfig {
    public double maximumEPSteal = 1_000_000.0;
    public double maxEPReductionPercentage = 50.0;
    public double epGainPercentage = 10.0;

    @Override public String getFileName() { return "tensura/energy"; }
}
