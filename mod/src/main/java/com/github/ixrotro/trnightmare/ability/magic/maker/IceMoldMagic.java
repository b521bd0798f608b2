package com.github.ixrotro.trnightmare.ability.magic.maker;

/**
 * Ice Molding — sculpt an ice construct (eagle, tiger or dragon). Each form is
 * its own skill.
 */
public abstract class IceMoldMagic extends MakeMagic {

    protected IceMoldMagic(String form) {
        // Every form uses the ICE element.
        super(MakeElement.ICE, form);
    }

    /** Spell id of the form, e.g. "ice_molding_tiger". */
    @Override public String spellId() {
        // The id comes from the form string alone, so form names must differ between forms.
        return "ice_molding_" + form();
    }
}
