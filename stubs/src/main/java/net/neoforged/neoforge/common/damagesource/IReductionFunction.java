// Stand-in for NeoForge's IReductionFunction: changes how much one reduction step takes off.
package net.neoforged.neoforge.common.damagesource;

@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionIn);
}
