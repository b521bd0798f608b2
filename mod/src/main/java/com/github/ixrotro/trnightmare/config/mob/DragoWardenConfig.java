/*
 * Holds the tunable numbers for the Drago Warden boss: its two health pools, the health fractions
 * that switch its phases, the essence counts and radius of its summoning ritual, and damage, reach
 * and cooldown values for each attack. The values are public fields that callers read through the
 * static get(), which looks the instance up in ManasCore's ConfigRegistry by class instead of
 * building a new one.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class DragoWardenConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/mob/drago_warden";
    }

    /**
     * Asks the registry on every call, so code should call get() rather than construct
     * DragoWardenConfig itself, which would give an object the registry does not hold.
     */
    public static DragoWardenConfig get() {
        return ConfigRegistry.getConfig(DragoWardenConfig.class);
    }

    @Comment("Max health.")
    public double maxHealth = 24000;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 60000;

    /**
     * Both phase values are fractions of maxHealth, not absolute health; with the defaults the
     * second phase begins near 0.66 × 24000 = 15840 health and the third near 0.33 × 24000 = 7920,
     * so phaseTwoHealth should stay above phaseThreeHealth.
     */
    @Comment("Health fraction (0..1) at which it grows its wings and enters the second phase.")
    public double phaseTwoHealth = 0.66;
    @Comment("Health fraction (0..1) at which it starts stopping time in the third phase.")
    public double phaseThreeHealth = 0.33;

    /**
     * With the defaults a ritual needs 8 + 2 = 10 essences in total, each within 4.5 blocks of the
     * shrieker.
     */
    @Comment("Dragon Essence that must be laid around a Sculk Shrieker to summon it.")
    public int dragonEssenceRequired = 8;
    @Comment("Elder Essence that must be laid around a Sculk Shrieker to summon it.")
    public int elderEssenceRequired = 2;
    @Comment("How far from the Sculk Shrieker (in blocks) the essences may be laid.")
    public double ritualRadius = 4.5;

    @Comment("Claw swipe damage.")
    public double clawDamage = 450;
    /**
     * Cooldowns and durations here are in game ticks; at the standard 20 ticks per second, 24
     * ticks is 1.2 seconds between swipes.
     */
    @Comment("Ticks between claw swipes.")
    public int clawCooldown = 24;

    @Comment("Ground slam damage.")
    public double slamDamage = 600;
    @Comment("Ground slam radius in blocks.")
    public double slamRadius = 6.0;
    @Comment("Ticks between ground slams.")
    public int slamCooldown = 90;

    @Comment("Sonic Roar damage. It bypasses armor like the Warden's sonic boom.")
    public double sonicDamage = 900;
    @Comment("Sonic Roar range in blocks.")
    public double sonicRange = 40.0;
    @Comment("Ticks between Sonic Roars.")
    public int sonicCooldown = 140;

    @Comment("Abyssal Darkness damage.")
    public double darknessDamage = 250;
    @Comment("Abyssal Darkness radius in blocks.")
    public double darknessRadius = 18.0;
    @Comment("How long Abyssal Darkness blinds and weakens its victims, in ticks.")
    public int darknessDuration = 200;
    @Comment("Ticks between Abyssal Darkness pulses.")
    public int darknessCooldown = 280;

    @Comment("Light Plunge damage.")
    public double plungeDamage = 650;
    @Comment("Light Plunge range in blocks.")
    public double plungeRange = 48.0;
    @Comment("Ticks between Light Plunges.")
    public int plungeCooldown = 110;

    @Comment("Hegemony damage.")
    public double hegemonyDamage = 300;
    @Comment("Hegemony radius in blocks.")
    public double hegemonyRadius = 14.0;
    @Comment("Highest Fear level Hegemony can stack to.")
    public int hegemonyMaxFear = 3;
    @Comment("Ticks between Hegemony bursts.")
    public int hegemonyCooldown = 220;

    @Comment("Giga Flare damage per hit (second phase on).")
    public double gigaDamage = 500;
    @Comment("Giga Flare range in blocks.")
    public double gigaRange = 48.0;
    /**
     * Sets the spacing of hits inside one Giga Flare, unlike gigaCooldown, which spaces whole
     * flares; 8 ticks gives 2.5 hits per second at 20 ticks per second.
     */
    @Comment("Ticks between Giga Flare hits while it roars.")
    public int gigaInterval = 8;
    @Comment("Ticks between Giga Flares.")
    public int gigaCooldown = 320;

    @Comment("Damage of each Eternal Flare star (second phase on).")
    public double eternalDamage = 400;
    @Comment("Stars per Eternal Flare.")
    public int eternalStars = 10;
    @Comment("Blast radius of each star in blocks.")
    public double eternalRadius = 3.0;
    @Comment("Ticks between Eternal Flares.")
    public int eternalCooldown = 280;

    /**
     * Example with the defaults: against a target with 1000 max magicule a bite drains 80, and it
     * heals 1% of 24000 = 240 health.
     */
    @Comment("Percent of the target's max magicule Magic Devouring eats per bite (second phase on).")
    public double devourDrainPercent = 8.0;
    @Comment("Percent of its own max health each bite of Magic Devouring heals.")
    public double devourHealPercent = 1.0;
    @Comment("Ticks between Magic Devourings.")
    public int devourCooldown = 240;

    @Comment("Wing dash damage (second phase on).")
    public double dashDamage = 400;
    @Comment("Ticks between wing dashes.")
    public int dashCooldown = 90;

    /**
     * 100 ticks stop time for 5 seconds, and the 600 tick cooldown allows at most one stop per 30
     * seconds.
     */
    @Comment("How long its time stop lasts in ticks (third phase).")
    public int timeStopDuration = 100;
    @Comment("Time stop radius in blocks.")
    public double timeStopRadius = 28.0;
    @Comment("Ticks between time stops.")
    public int timeStopCooldown = 600;

    /**
     * 700 ticks is 35 seconds between taunts.
     */
    @Comment("Ticks between its taunts while it fights.")
    public int tauntInterval = 700;
}
