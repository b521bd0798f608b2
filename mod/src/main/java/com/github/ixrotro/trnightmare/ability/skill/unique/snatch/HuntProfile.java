package com.github.ixrotro.trnightmare.ability.skill.unique.snatch;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The tuned parameters of one hunt.
 *
 * @param physicalMode  mode value applied for a physical target
 * @param foxMode       mode value applied for a fox target
 * @param foxRange      range used for a fox target
 * @param physicalRange range used for a physical target
 * @param foxCooldown   fox cooldown
 * @param epAdvantage   EP advantage multiplier
 * @param gains         receives each gain of a successful hunt, or {@code null} for none
 */
public record HuntProfile(NightmareUniqueSkillConfig.Snatch cfg,
						  int physicalMode,
						  int foxMode,
						  double foxRange,
						  double physicalRange,
						  int foxCooldown,
						  double epAdvantage,
						  double organChanceMultiplier,
						  Burden burden,
						  @Nullable Consumer<Gain> gains) {

	/** Passes one gain to the {@code gains} hook; does nothing when there is none. */
	public void gain(Gain gain) {
		// The record accepts a null hook, so callers may call gain() on any profile; with no hook
		// every reported gain is simply dropped.
		if (gains != null) gains.accept(gain);
	}

	/** How heavily the hunt weighs on the hunter. */
	public enum Burden { FULL, MILD, NONE }

	/** The kinds of gain a successful hunt can report. */
	public enum Gain { DRAIN, ORGAN, ITEM }
}
