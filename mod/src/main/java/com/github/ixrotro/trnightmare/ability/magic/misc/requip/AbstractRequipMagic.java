/*
 * Base for the requip spells. It fixes the group id passed to the chanted-magic parent and gives
 * subclasses shared access to the requip config. It also supplies a damage scaler for mastered
 * casts.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.ability.magic.misc.ChantedMiscMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared base for Requip magic.
 */
public abstract class AbstractRequipMagic extends ChantedMiscMagic {

    protected AbstractRequipMagic(String id) {
        super("requip", id);
    }

    protected static NightmareRequipMagicConfig config() {
        return NightmareRequipMagicConfig.get();
    }

    /** Damage for this cast after the mastered bonus. */
    protected static float scaled(ManasSkillInstance instance, LivingEntity caster, float damage) {
        // Negative multipliers clamp to zero. With damage 10, a multiplier of 1.5 gives 15 and -2
        // gives 0, while unmastered casts keep 10.
        return instance.isMastered(caster) ? damage * Math.max(0f, config().General.masteredDamageMultiplier) : damage;
    }
}
