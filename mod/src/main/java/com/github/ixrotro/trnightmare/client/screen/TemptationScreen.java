/*
 * Opens the LuciferScreenArroganz skill screen with its own fixed colour palette and turns off the
 * copied toggle.
 */
package com.github.ixrotro.trnightmare.client.screen;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;

public class TemptationScreen<S extends ManasSkill & ISubAbilityModeHolder> extends LuciferScreenArroganz<S> {

    /**
     * Palette takes its colours by position, so their order here must match the order of the
     * Palette constructor's parameters.
     */
    public static final LuciferScreenArroganz.Palette TEMPTATION = new LuciferScreenArroganz.Palette(
            0xF2000000,
            0xD4040404,
            0xDA070707,
            0xE2020202,
            0xFFF2F2F2,
            0x66B01E28,
            0xFFFFFFFF,
            0xFFE0303C,
            0xFF8C8C8C,
            0xCA0B0B0B,
            0xE8010101,
            0xB60D0D0D,
            0xD21A1A1A,
            0xDA3A0A12,
            0xD20B0B0B,
            0xDA3E0A14,
            0xFFF2F2F2,
            0xFFFF3B47,
            0x16A0101A,
            0x10FFFFFF,
            0x14C0101E,
            0x66FFFFFF,
            0x55E0303C,
            0x77FFFFFF,
            0x40E0303C,
            0xFF0A0A0A,
            0xEE000000,
            0xFFF2F2F2,
            0xFFD01E2C,
            0xFFFFFFFF
    );

    /**
     * The skill is passed straight to the base screen together with this screen's palette.
     */
    public TemptationScreen(ManasSkill skill) {
        super(skill, TEMPTATION);
    }

    @Override
    protected boolean supportsCopiedToggle() {
        return false;
    }
}
