package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/**
 * The client's per-entity fade for the Heavy Metal plating, easing it in and out over
 * {@link #FADE_TICKS} ticks when the effect starts or ends.
 */
public final class HeavyMetalClient {
    /** Ticks for the plates to fade fully in or out (0.6s). */
    private static final float FADE_TICKS = 12.0f;

    /** Bound on the fade map's size; the map is cleared when it is reached. */
    private static final int MAX_TRACKED = 64;

    /** entity id -> current fade value + its last-update time. */
    private static final Map<Integer, Fade> FADES = new HashMap<>();

    private HeavyMetalClient() {
    }

    /** The {@code entity}'s plate alpha: ramps toward 1 while the effect is active, back to 0 once it ends. */
    public static float alpha(LivingEntity entity, float partialTick) {
        boolean worn = entity.hasEffect(NightmareMobEffects.HEAVYMETAL);
        int id = entity.getId();
        float now = entity.tickCount + partialTick;
        Fade fade = FADES.get(id);
        // An entity that has no entry and is not wearing the effect costs no map entry.
        if (fade == null) {
            if (!worn) {
                return 0.0f;
            }
            // Clearing resets every tracked fade. Entities still wearing the effect start again
            // from 0 on their next call.
            if (FADES.size() >= MAX_TRACKED) {
                // safety net: entries of entities that are no longer rendered never remove themselves.
                FADES.clear();
            }
            fade = new Fade(now);
            FADES.put(id, fade);
        }
        // The step is based on time since the last call, with a negative gap treated as zero. At
        // 12 ticks, a 3-tick gap moves the fade by 0.25.
        float step = Math.max(0.0f, now - fade.at) / FADE_TICKS;
        fade.at = now;
        fade.value = Math.max(0.0f, Math.min(1.0f, fade.value + (worn ? step : -step)));
        // A fully faded-out entry is removed, so the map holds only worn or fading entities.
        if (!worn && fade.value <= 0.0f) {
            FADES.remove(id);
        }
        return fade.value;
    }

    private static final class Fade {
        private float value;

        private float at;

        private Fade(float at) {
            this.at = at;
        }
    }
}
