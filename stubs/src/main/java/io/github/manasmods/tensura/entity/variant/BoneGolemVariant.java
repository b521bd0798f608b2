// Stand-in for Tensura's BoneGolemVariant: the bone golem kinds with their EP.
package io.github.manasmods.tensura.entity.variant;

public enum BoneGolemVariant {
    DEFAULT(5000.0), WITHER(20000.0);

    private final double ep;

    BoneGolemVariant(double ep) { this.ep = ep; }

    public int getId() { return ordinal(); }
    public double getEP() { return ep; }
}
