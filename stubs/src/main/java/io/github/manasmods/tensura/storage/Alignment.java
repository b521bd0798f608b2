// Stand-in for Tensura's Alignment: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.storage;

public enum Alignment {
    DEFAULT(1.0, 1.0), MAJIN(1.2, 0.9), HOLY(0.9, 1.2), CHAOS(1.1, 1.1);

    private final double magicule, aura;

    Alignment(double magicule, double aura) { this.magicule = magicule; this.aura = aura; }

    public double getMagiculeGainMultiplier() { return magicule; }
    public double getAuraGainMultiplier() { return aura; }
    /** Whether the entity still needs air (majin beings do not). */
    public static boolean shouldConsumeAir(net.minecraft.world.entity.LivingEntity entity) {
        return io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity).getAlignment() != MAJIN;
    }
}
