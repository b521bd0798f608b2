/*
 * Maps a skill to a translatable name under "trnightmare.skill.<key>". resolveNameForSkill checks
 * the skill against fifteen Manas skill classes in a fixed order, and the first match picks the
 * key.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

public final class ManasSkillNameHelper {
    private ManasSkillNameHelper() {}

    /**
     * Builds the key by plain concatenation, so "wise_manas" becomes
     * "trnightmare.skill.wise_manas".
     */
    public static MutableComponent resolveName(String skillKey) {
        return Component.translatable("trnightmare.skill." + skillKey);
    }

    @Nullable
    public static MutableComponent resolveNameForSkill(ManasSkill skill) {
        if (skill instanceof PrideManasSkill) return resolveName("pride_manas");
        if (skill instanceof WiseManasSkill) return resolveName("wise_manas");
        if (skill instanceof NunManasSkill) return resolveName("nun_manas");
        if (skill instanceof PatientManasSkill) return resolveName("patient_manas");
        if (skill instanceof PaladinManasSkill) return resolveName("paladin_manas");
        if (skill instanceof JoyfulManasSkill) return resolveName("joyful_manas");
        if (skill instanceof HopefulManasSkill) return resolveName("hopeful_manas");
        if (skill instanceof EnvyManasSkill) return resolveName("envy_manas");
        if (skill instanceof GluttonyManasSkill) return resolveName("gluttony_manas");
        if (skill instanceof GreedyManasSkill) return resolveName("greedy_manas");
        if (skill instanceof WrathManasSkill) return resolveName("wrath_manas");
        if (skill instanceof SlothManasSkill) return resolveName("sloth_manas");
        if (skill instanceof JusticeManasSkill) return resolveName("justice_manas");
        if (skill instanceof LustManasSkill) return resolveName("lust_manas");
        if (skill instanceof SecretiveManasSkill) return resolveName("secretive_manas");
        // Any skill that is none of the listed classes gets null, so callers must handle a missing
        // name.
        return null;
    }
}
