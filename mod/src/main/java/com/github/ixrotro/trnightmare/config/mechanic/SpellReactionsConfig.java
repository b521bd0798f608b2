/*
 * Holds the elemental reaction settings: mark duration, the per-target cooldown, and the share,
 * range or target count for each named reaction pair.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class SpellReactionsConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/mechanic/spell_reactions";
    }

    /**
     * There is no fallback instance here, so this returns whatever the registry returns.
     */
    public static SpellReactionsConfig get() {
        return ConfigRegistry.getConfig(SpellReactionsConfig.class);
    }

    @Comment("Whether elemental magic marks its target and a second, different element sets off a reaction.")
    public boolean enabled = true;

    /**
     * Six seconds is 120 ticks at 20 ticks per second.
     */
    @Comment("Seconds an element mark stays on a target.")
    public int markSeconds = 6;

    @Comment("Seconds before the same target can react again.")
    public int reactionCooldownSeconds = 2;

    /**
     * Example: with a 50-damage hit, 0.40 × 50 = 20 is the arc's share, reaching up to
     * conductTargets enemies within conductRange.
     */
    @Comment("Conduct (Water + Lightning): share of the hit that arcs to nearby enemies.")
    public double conductShare = 0.40;

    @Comment("Conduct: how many nearby enemies the arc reaches.")
    public int conductTargets = 4;

    @Comment("Conduct: arc reach in blocks.")
    public double conductRange = 6.0;

    @Comment("Shatter (Ice + Earth): bonus damage as a share of the hit.")
    public double shatterShare = 0.60;

    /**
     * Example: a 40-damage hit splashes 0.25 × 40 = 10 within wildfireRadius.
     */
    @Comment("Wildfire (Fire + Wind): share of the hit splashed onto enemies nearby, who also catch fire.")
    public double wildfireShare = 0.25;

    @Comment("Wildfire: splash radius in blocks.")
    public double wildfireRadius = 4.0;

    @Comment("Melt (Fire + Ice): bonus damage as a share of the hit.")
    public double meltShare = 0.50;

    @Comment("Eclipse (Light or Holy + Dark): bonus damage as a share of the hit.")
    public double eclipseShare = 0.40;

    /**
     * Example: a 30-damage hit repeats 0.50 × 30 = 15 one second (20 ticks) later.
     */
    @Comment("Echo (Time + any element): share of the hit repeated one second later.")
    public double echoShare = 0.50;
}
