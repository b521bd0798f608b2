/*
 * Supplies the Lightning Flame dual-dragon mode with its id, mode kind and missing-school key,
 * plus a cost and duration read from the LightningFlame config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

public class LightningFlameDragonModeMagic extends DualDragonModeMagic {

    public LightningFlameDragonModeMagic() {
        super("lightning_flame_dragon_mode", DualDragon.Mode.LIGHTNING_FLAME);
    }

    @Override
    protected double activationCost() {
        return config().LightningFlame.magiculeCost;
    }

    @Override
    protected int durationSeconds() {
        // Given in seconds; the base class uses at least 1 and multiplies it by 20 to get ticks.
        return config().LightningFlame.durationSeconds;
    }

    @Override
    protected String missingSchoolKey() {
        return "trnightmare.magic.lightning_flame_dragon_mode.missing";
    }
}
