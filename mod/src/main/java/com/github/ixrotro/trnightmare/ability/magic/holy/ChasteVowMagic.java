/*
 * Holy spell type that adds nothing beyond what HolyMagic provides.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

public class ChasteVowMagic extends HolyMagic {
    public ChasteVowMagic() {
    }
}
