// Stand-in for Vampirism's VampirismConfig: the balance values this mod reads, at their defaults.
package de.teamlapen.vampirism.config;

import java.util.function.Supplier;

public final class VampirismConfig {
    public static final Balance BALANCE = new Balance();

    private VampirismConfig() {}

    public static final class Balance {
        public final Supplier<Double> skillPointsPerLevel = () -> 1.0;
        public final Supplier<Double> skillPointsPerLordLevel = () -> 2.0;
    }
}
