/*
 * Holds every tunable number of the Meltdowner skill as public fields with defaults, grouped by
 * mode: overheat, beams, continuous and rapid fire, shield, diffusion cards, lance and rain,
 * halberd and Grand Meltdown. get() looks the registered instance up in ConfigRegistry and falls
 * back to a shared default-only instance when none is returned, so it never yields null. Most
 * modes carry their own heat, Magicule cost and cooldown, and the overheat fields set how much of
 * that heat can be spent before Meltdowner locks.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class MeltdownerConfig extends ManasConfig {
    /**
     * Built lazily by the JVM the first time get() falls back, and shared by every caller that
     * does.
     */
    private static final class Fallback { private static final MeltdownerConfig INSTANCE = new MeltdownerConfig(); }
    @Override public String getFileName() { return "nightmare/ability/skill/nightmare_unique/meltdowner"; }
    /**
     * Never null; a null from the registry means callers read the defaults below.
     */
    public static MeltdownerConfig get() {
        MeltdownerConfig c = ConfigRegistry.getConfig(MeltdownerConfig.class);
        return c != null ? c : Fallback.INSTANCE;
    }

    /**
     * Written as an integer literal but stored as a double, so 60000 becomes 60000.0.
     */
    @Comment("Magicules needed to acquire Meltdowner.") public double magiculeAcquirement = 60000;

    // overheat
    @Comment("Overheat: heat at which Meltdowner overheats.") public double heatMax = 100.0;
    /**
     * Level 5 raises the default threshold from 100 to 150, and the scatter point at 0.8 of it
     * from 80 to 120.
     */
    @Comment("Meltdowner, Level 5: multiplier on the overheat threshold (1.5 = 50% more).") public double ultHeatMultiplier = 1.5;
    @Comment("Overheat: share of the threshold above which beams start to scatter.") public double heatScatterShare = 0.8;
    @Comment("Overheat: most degrees a scattering beam strays from your aim.") public double scatterDegrees = 6.0;
    /**
     * At 20 per second a full 100 heat drains in 5 seconds; Heat Sink's 1.5 makes it 30 per
     * second, about 3.3 seconds.
     */
    @Comment("Overheat: heat lost every second.") public double heatCoolPerSecond = 20.0;
    @Comment("Heat Sink: multiplier on cooling.") public double heatSinkCoolMultiplier = 1.5;
    @Comment("Overheat: seconds Meltdowner stays locked after overheating (every mode but Grand Meltdown goes on cooldown for this long).") public double overheatLockSeconds = 5.0;
    /**
     * Controlled Output halves the normal lock, 2.5 seconds against 5.
     */
    @Comment("Controlled Output: seconds Meltdowner stays locked after overheating.") public double controlledLockSeconds = 2.5;
    /**
     * A share of max health: at 0.08 a 200-health user loses 16 when overheating.
     */
    @Comment("Overheat: share of max health burnt away when you overheat.") public double overheatBurnShare = 0.08;
    @Comment("Overheat: health share you must be under when you overheat for it to count toward evolution.") public double overheatSurviveHealthShare = 0.1;
    @Comment("Overheat: seconds you must stay alive afterwards for it to count toward evolution.") public double overheatSurviveSeconds = 10.0;

    // beams
    @Comment("Meltdowner damage is split between Light and Disintegration; this share goes to Disintegration, which passes through barriers.") public double disintegrationShare = 0.5;
    @Comment("Level 5: barrier bypass level of the Light half of every beam.") public double levelFiveBarrierBypass = 2.0;
    @Comment("Meltdowner Beam: reach in blocks.") public double beamRange = 48.0;
    @Comment("Meltdowner Beam: damage.") public double beamDamage = 90.0;
    /**
     * A focused beam does 90 × 1.5 = 135, split 67.5 each way at the default share.
     */
    @Comment("Focused Beam: damage multiplier.") public double focusedDamageMultiplier = 1.5;
    @Comment("Meltdowner Beam: most creatures pierced.") public int beamPierce = 6;
    @Comment("Meltdowner Beam: solid blocks a beam passes through.") public int beamPenetration = 3;
    @Comment("Focused Beam: solid blocks a beam passes through.") public int focusedPenetration = 5;
    /**
     * At 12 heat a shot, starting cold and ignoring cooling between shots, the seventh shot (84)
     * crosses the 80 scatter point and the ninth (108) passes 100.
     */
    @Comment("Meltdowner Beam: heat per shot.") public double beamHeat = 12.0;
    @Comment("Meltdowner Beam: Magicules per shot.") public double beamMagiculeCost = 1200.0;
    @Comment("Meltdowner Beam: cooldown in seconds.") public int beamCooldownSeconds = 1;
    @Comment("Meltdowner Beam: melt soft blocks in the beam's path (still respects mobGriefing and claims).") public boolean meltBlocks = true;
    /**
     * Destroy time is compared against 1.5 here and 3.0 for the lance, so the lance reaches harder
     * blocks than a plain beam.
     */
    @Comment("Meltdowner Beam: hardest block (destroy time) a beam melts instead of passing through.") public double meltMaxHardness = 1.5;

    // continuous beam / rapid fire
    @Comment("Continuous Beam (mastered): ticks you hold before the beam turns continuous.") public int continuousHoldTicks = 8;
    @Comment("Continuous Beam: damage per pulse.") public double continuousDamage = 22.0;
    @Comment("Continuous Beam: ticks between pulses.") public int continuousIntervalTicks = 4;
    /**
     * Two seconds at one pulse per 4 ticks is about 10 pulses, roughly 220 damage, 36 heat and
     * 1600 Magicules for a full stream.
     */
    @Comment("Continuous Beam: longest stream in seconds.") public double continuousMaxSeconds = 2.0;
    @Comment("Continuous Beam: heat per second.") public double continuousHeatPerSecond = 18.0;
    @Comment("Continuous Beam: Magicules per second.") public double continuousMagiculePerSecond = 800.0;
    @Comment("Rapid Fire: beams per volley.") public int rapidBeams = 5;
    /**
     * Rapid Volley trades more beams, 8 against 5, and a wider 14° cone for more heat and
     * Magicules than Rapid Fire.
     */
    @Comment("Rapid Volley: beams per volley.") public int rapidVolleyBeams = 8;
    @Comment("Rapid Fire: damage per beam.") public double rapidDamage = 35.0;
    @Comment("Rapid Fire: cone half-angle in degrees.") public double rapidSpreadDegrees = 9.0;
    @Comment("Rapid Fire: heat per volley.") public double rapidHeat = 15.0;
    @Comment("Rapid Fire: Magicules per volley.") public double rapidMagiculeCost = 1500.0;
    @Comment("Rapid Fire: cooldown in seconds.") public int rapidCooldownSeconds = 2;
    @Comment("Rapid Volley: cone half-angle in degrees.") public double rapidVolleySpreadDegrees = 14.0;
    @Comment("Rapid Volley: heat per volley.") public double rapidVolleyHeat = 24.0;
    @Comment("Rapid Volley: Magicules per volley.") public double rapidVolleyMagiculeCost = 2400.0;
    @Comment("Rapid Volley: cooldown in seconds.") public int rapidVolleyCooldownSeconds = 3;

    // shield
    @Comment("Particle Shield: share of damage from the front it stops.") public double shieldReduction = 0.6;
    @Comment("Meltdowner, Level 5: share of damage from any side the full-body shield stops.") public double fullShieldReduction = 0.75;
    @Comment("Particle Shield: reach in blocks for absorbing projectiles and burning attackers.") public double shieldRadius = 2.4;
    @Comment("Particle Shield: damage to anything touching it.") public double shieldBurnDamage = 15.0;
    /**
     * Ten ticks is two burns a second, 30 damage a second at 15 each.
     */
    @Comment("Particle Shield: ticks between burns.") public int shieldBurnIntervalTicks = 10;
    @Comment("Particle Shield: heat per second while up.") public double shieldHeatPerSecond = 8.0;
    @Comment("Particle Shield: heat per absorbed projectile.") public double shieldAbsorbHeat = 2.0;
    @Comment("Particle Shield: Magicules per second while up.") public double shieldMagiculePerSecond = 500.0;
    @Comment("Electron Mirror: damage of the beam sent back at a shooter.") public double mirrorDamage = 40.0;

    // diffusion
    @Comment("Diffusion Card: cards out at once.") public int cardMax = 3;
    /**
     * Extra Cards values stand beside the base ones: 5 cards and 12 splits against 3 and 8.
     */
    @Comment("Extra Cards: cards out at once.") public int cardMaxUpgraded = 5;
    @Comment("Diffusion Card: beams a card splits a beam into.") public int cardSplits = 8;
    @Comment("Extra Cards: beams a card splits a beam into.") public int cardSplitsUpgraded = 12;
    @Comment("Diffusion Card: seconds a card floats before fading.") public double cardSeconds = 30.0;
    @Comment("Volley and Diffusion radials: ticks the key must be held before the radial opens.") public int radialHoldTicks = 5;
    @Comment("Diffusion Card: Magicules per card.") public double cardMagiculeCost = 2000.0;
    @Comment("Diffusion Card: how far in blocks a card is thrown.") public double cardThrowDistance = 6.0;
    @Comment("Diffusion Card: reach in blocks of split beams.") public double splitRange = 24.0;
    /**
     * Per split beam: with 8 splits at 0.45, a 90-damage beam becomes eight 40.5-damage beams, 3.6
     * times the parent if all hit; with 12 splits the total is 5.4 times.
     */
    @Comment("Split beams: share of the parent beam's damage each split beam deals.") public double splitDamageShare = 0.45;
    @Comment("Diffusion Card: cooldown in seconds.") public int cardCooldownSeconds = 1;

    // lance / rain
    @Comment("Meltdowner Lance: ticks of charging before the lance fires.") public int lanceChargeTicks = 20;
    /**
     * Four seconds at one pulse per 4 ticks is about 20 pulses, 1200 damage; at 25 heat per second
     * a full run adds 100 heat, the default overheat threshold.
     */
    @Comment("Meltdowner Lance: longest lance in seconds.") public double lanceMaxSeconds = 4.0;
    @Comment("Meltdowner Lance: damage per pulse.") public double lanceDamage = 60.0;
    @Comment("Meltdowner Lance: ticks between pulses.") public int lanceIntervalTicks = 4;
    @Comment("Meltdowner Lance: radius in blocks of the lance.") public double lanceWidth = 1.5;
    @Comment("Meltdowner Lance: reach in blocks.") public double lanceRange = 48.0;
    @Comment("Meltdowner Lance: hardest block (destroy time) the lance carves through.") public double lanceMeltHardness = 3.0;
    /**
     * At 40 blocks per pulse, a full 20-pulse lance carves at most 800 blocks.
     */
    @Comment("Meltdowner Lance: most blocks carved per pulse.") public int lanceMaxBlocksPerPulse = 40;
    @Comment("Meltdowner Lance: heat per second.") public double lanceHeatPerSecond = 25.0;
    @Comment("Meltdowner Lance: Magicules per second.") public double lanceMagiculePerSecond = 3000.0;
    @Comment("Meltdowner Lance: cooldown in seconds.") public int lanceCooldownSeconds = 8;
    @Comment("Particle Rain: reach in blocks to the target area.") public double rainRange = 48.0;
    @Comment("Particle Rain: radius in blocks of the target area.") public double rainRadius = 6.0;
    @Comment("Particle Rain: seconds the rain lasts.") public double rainSeconds = 3.0;
    /**
     * Three seconds at 10 beams per second is 30 beams, at most 1500 damage from one cast.
     */
    @Comment("Particle Rain: beams per second.") public int rainBeamsPerSecond = 10;
    @Comment("Particle Rain: damage per beam.") public double rainDamage = 50.0;
    @Comment("Particle Rain: heat per cast.") public double rainHeat = 30.0;
    @Comment("Particle Rain: Magicules per cast.") public double rainMagiculeCost = 8000.0;
    @Comment("Particle Rain: cooldown in seconds.") public int rainCooldownSeconds = 20;

    // halberd + grand
    @Comment("Diffusion Halberd: seconds the card ring lasts (shown as the Diffusion cooldown while it is up).") public double halberdSeconds = 20.0;
    @Comment("Diffusion Halberd: radius in blocks of the card ring.") public double halberdRadius = 2.2;
    @Comment("Diffusion Halberd: Magicules per cast.") public double halberdMagiculeCost = 10000.0;
    @Comment("Diffusion Halberd: cooldown in seconds after the ring fades.") public int halberdCooldownSeconds = 30;
    @Comment("Grand Meltdown: seconds it lasts (shown as its cooldown while it is active).") public double grandSeconds = 15.0;
    @Comment("Grand Meltdown: seconds of exhaustion afterwards.") public double grandExhaustionSeconds = 10.0;
    /**
     * The same 50000 Magicules as the Judgement Hall in the Ma'at config.
     */
    @Comment("Grand Meltdown: Magicules per cast.") public double grandMagiculeCost = 50000.0;
    /**
     * Counted after the 15-second run ends, so Grand Meltdown is ready again 180 seconds, three
     * minutes, after casting.
     */
    @Comment("Grand Meltdown: cooldown in seconds after it ends.") public int grandCooldownSeconds = 165;
    @Comment("Grand Meltdown: electron orbs that each fire a split beam.") public int grandOrbs = 6;
}
