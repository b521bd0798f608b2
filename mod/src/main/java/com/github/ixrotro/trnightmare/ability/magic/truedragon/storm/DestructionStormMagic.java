/*
 * Turns BlackStormMagic into Destruction Storm by overriding its config, visual effect and
 * translation key; all casting behaviour comes from the parent.
 */
package com.github.ixrotro.trnightmare.ability.magic.truedragon.storm;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

/** Destruction Storm — a Black Storm variant with its own config and visual effect. */
public class DestructionStormMagic extends BlackStormMagic {

    /**
     * Looked up through get() on every call rather than cached.
     */
    @Override protected NightmareTrueDragonMagicConfig.BlackStorm cfg() {
        return NightmareTrueDragonMagicConfig.get().Storm.DestructionStorm;
    }
    @Override protected Holder<MobEffect> visualEffect() { return NightmareMobEffects.DESTRUCTION_STORM; }
    @Override protected String translationKey() { return "destruction_storm"; }
}
