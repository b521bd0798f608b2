/*
 * Take-over skill with id beast_soul, bound to the beast tier.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

public class BeastSoulMagic extends AbstractTakeOverMagic {

    public BeastSoulMagic() {
        super("beast_soul", TakeOverTier.BEAST);
    }
}
