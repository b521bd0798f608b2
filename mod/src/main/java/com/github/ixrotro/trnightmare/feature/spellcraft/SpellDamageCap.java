package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * The spellcraft hit ceiling: each registered composition {@link DamageSource} carries its share
 * of the ceiling, and damage dealt through it is clamped to that share.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellDamageCap {
    /** The per-channel ceiling for each composition source, weakly keyed by the source itself. */
    private static final Map<DamageSource, Float> LIMITS = new WeakHashMap<>();

    private SpellDamageCap() {
    }

    /** The hit ceiling for a spellcraft level; a non-positive configured cap means uncapped ({@code Float.MAX_VALUE}). */
    public static float of(int level) {
        NightmareSpellcraftConfig c = NightmareSpellcraftConfig.get();
        if (c == null) {
            // Falls back to a default config when none is loaded, so the ceiling is always
            // defined.
            c = new NightmareSpellcraftConfig(); // fall back to defaults
        }
        // Levels below 1 use the level-1 cap, and levels above 5 use the level-5 cap.
        double cap = switch (Math.max(1, Math.min(5, level))) {
            case 1 -> c.damageCapLevel1;
            case 2 -> c.damageCapLevel2;
            case 3 -> c.damageCapLevel3;
            case 4 -> c.damageCapLevel4;
            default -> c.damageCapLevel5;
        };
        return cap <= 0 ? Float.MAX_VALUE : (float) cap;
    }

    /** The power shown for a spell: offensive spellcraft spells show their power capped at the ceiling. */
    public static float shown(SpellDesign d, CompiledSpell spell) {
        // Only offensive spellcraft spells show a capped value. Other spells show raw power.
        return d.type == SpellType.OFFENSIVE
                && spell.spellcraft
                ? Math.min(spell.power, of(d.level)) : spell.power;
    }

    /**
     * Registers a cast's composition sources with an equal share of the level's ceiling, so the
     * ceiling binds the total. No-op for non-spellcraft spells and empty source lists.
     */
    public static void limit(SpellDesign d, CompiledSpell spell, List<DamageSource> sources) {
        if (!spell.spellcraft || sources.isEmpty()) {
            return;
        }
        // An uncapped level divides Float.MAX_VALUE, which still leaves each share effectively
        // unlimited.
        float per = of(d.level) / sources.size();
        for (DamageSource s : sources) {
            // Re-registering a source overwrites its share. Weak keys drop the entry once the
            // source is no longer referenced.
            LIMITS.put(s, per);
        }
    }

    public static float clamp(DamageSource source, float amount) {
        Float cap = LIMITS.get(source);
        // Sources that were never registered pass through unchanged.
        return cap == null ? amount : Math.min(amount, cap);
    }

    /** Lowest priority, so the clamp applies to the final damage amount. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        float capped = clamp(event.getSource(), event.getNewDamage());
        // The clamp only ever lowers damage and never raises it.
        if (capped < event.getNewDamage()) {
            event.setNewDamage(capped);
        }
    }
}
