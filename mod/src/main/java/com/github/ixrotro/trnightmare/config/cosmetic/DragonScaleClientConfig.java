/*
 * Holds two client-side toggles for how the scale glow is drawn. Callers read them through get(),
 * which returns the instance registered with ManasCore's ConfigRegistry. When the registry returns
 * null, get() returns a shared in-memory default instead.
 */
package com.github.ixrotro.trnightmare.config.cosmetic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class DragonScaleClientConfig extends ManasConfig {
    public static DragonScaleClientConfig get() {
        var config = ConfigRegistry.getConfig(DragonScaleClientConfig.class);
        // The null check means callers never receive null here, unlike RaceCosmeticConfig.get().
        return config != null ? config : Fallback.INSTANCE;
    }

    // In-memory defaults used when the registry has no instance of this config.
    private static final class Fallback {
        /**
         * The nested holder class is initialised only on its first access, so this instance is
         * built the first time the registry lookup misses. It keeps the field defaults, so both
         * toggles read true.
         */
        private static final DragonScaleClientConfig INSTANCE = new DragonScaleClientConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/cosmetics/dragon_scales_client";
    }

    @Comment(value = "Whether Dragon Slayer scales draw their glowing line pass. Turn this off if the glow renders badly with your shader pack.")
    public boolean scaleGlowPass = true;

    @Comment(value = "While an Iris/Oculus shader pack is active, draw the scale glow as translucent emissive instead of the additive eyes pass, which some packs render wrongly.")
    public boolean shaderSafeGlow = true;
}
