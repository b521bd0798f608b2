/*
 * Reuses the parent storm magic's behaviour and overrides only the hooks it reads: config section,
 * visual effect, effect variant, grief flags and translation key. Learning is gated on the
 * headwind blessing.
 */
package com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.storm.DestructionStormMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

/**
 * Headwind-blessing variant of {@link DestructionStormMagic}.
 *
 * <p>Uses its own config section, visual effect, effect variant and grief flags;
 * learnable only while the headwind blessing is held.
 */
public class DevastatingStormMagic extends DestructionStormMagic {
    /**
     * Repeats HeadwindMagic's blessing check because this class extends the storm magic rather
     * than HeadwindMagic, so it does not inherit that gate.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return HeadwindMagic.blessed(entity);
    }

    @Override
    protected NightmareTrueDragonMagicConfig.BlackStorm cfg() {
        // Sends the parent's config reads to the headwind DevastatingStorm section instead of the
        // parent's own section.
        return NightmareTrueDragonMagicConfig.get().Headwind.DevastatingStorm;
    }

    @Override
    protected Holder<MobEffect> visualEffect() {
        return NightmareMobEffects.DEVASTATING_STORM;
    }

    @Override
    protected int fxVariant() {
        return 2;
    }

    @Override
    protected int griefFlags() {
        return 5;
    }

    @Override
    protected String translationKey() {
        return "devastating_storm";
    }
}
