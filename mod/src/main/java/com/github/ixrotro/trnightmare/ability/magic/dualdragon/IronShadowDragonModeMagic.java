/*
 * Supplies the Iron Shadow dual-dragon mode with its skill id, mode kind and missing-school
 * message key, plus an activation cost and duration read from the IronShadow config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

public class IronShadowDragonModeMagic extends DualDragonModeMagic {

    public IronShadowDragonModeMagic() {
        super("iron_shadow_dragon_mode", DualDragon.Mode.IRON_SHADOW);
    }

    @Override
    protected double activationCost() {
        return config().IronShadow.magiculeCost;
    }

    @Override
    protected int durationSeconds() {
        return config().IronShadow.durationSeconds;
    }

    @Override
    protected String missingSchoolKey() {
        return "trnightmare.magic.iron_shadow_dragon_mode.missing";
    }
}
