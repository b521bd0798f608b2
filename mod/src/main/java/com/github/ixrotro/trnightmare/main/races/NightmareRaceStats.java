package com.github.ixrotro.trnightmare.main.races;

import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;

/**
 * One fixed row of race stats, handed to {@link NightmareDefaultRace} and returned as its default config.
 * The first four values are the starting aura and magicule ranges; the rest feed the race's attribute
 * modifiers (see {@link NightmareDefaultRace#applyDefaultAttributeModifiers()}).
 */
public class NightmareRaceStats extends RaceConfig.Default {
    private final double minAura, maxAura, minMagicule, maxMagicule;
    private final double size, maxHealth, maxSpiritualHealth, attack, attackSpeed, knockbackResistance, movementSpeed, swimSpeed;

    public NightmareRaceStats(double minAura, double maxAura, double minMagicule, double maxMagicule, double size,
                              double maxHealth, double maxSpiritualHealth, double attack, double attackSpeed,
                              double knockbackResistance, double movementSpeed, double swimSpeed) {
        this.minAura = minAura;
        this.maxAura = maxAura;
        this.minMagicule = minMagicule;
        this.maxMagicule = maxMagicule;
        this.size = size;
        this.maxHealth = maxHealth;
        this.maxSpiritualHealth = maxSpiritualHealth;
        this.attack = attack;
        this.attackSpeed = attackSpeed;
        this.knockbackResistance = knockbackResistance;
        this.movementSpeed = movementSpeed;
        this.swimSpeed = swimSpeed;
    }

    /**
     * A race's own stat getters as its row (spiritual health is health times the multiplier), with
     * the aura, magicule and swim speed of the row it would otherwise answer.
     */
    public static NightmareRaceStats of(DefaultRace race, RaceConfig.Default base) {
        return new NightmareRaceStats(base.getMinAura(), base.getMaxAura(), base.getMinMagicule(), base.getMaxMagicule(),
                race.getPlayerSize(), race.getBaseHealth(), race.getBaseHealth() * race.getSpiritualHealthMultiplier(), race.getBaseAttackDamage(),
                race.getBaseAttackSpeed(), race.getKnockbackResistance(), race.getMovementSpeed(), base.getSwimSpeed());
    }

    public double getMinAura() { return minAura; }
    public double getMaxAura() { return maxAura; }
    public double getMinMagicule() { return minMagicule; }
    public double getMaxMagicule() { return maxMagicule; }
    public double getSize() { return size; }
    public double getMaxHealth() { return maxHealth; }
    public double getMaxSpiritualHealth() { return maxSpiritualHealth; }
    public double getAttack() { return attack; }
    public double getAttackSpeed() { return attackSpeed; }
    public double getKnockbackResistance() { return knockbackResistance; }
    public double getMovementSpeed() { return movementSpeed; }
    public double getSwimSpeed() { return swimSpeed; }
}
