/*
 * Take-over skill with id satan_soul, bound to the Satan tier.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

public class SatanSoulMagic extends AbstractTakeOverMagic {

    public SatanSoulMagic() {
        super("satan_soul", TakeOverTier.SATAN);
    }
}
