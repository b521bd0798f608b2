/*
 * Take-over skill with id animal_soul, bound to the animal tier.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

public class AnimalSoulMagic extends AbstractTakeOverMagic {

    public AnimalSoulMagic() {
        super("animal_soul", TakeOverTier.ANIMAL);
    }
}
