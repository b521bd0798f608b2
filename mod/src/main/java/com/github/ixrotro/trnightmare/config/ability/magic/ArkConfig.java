/*
 * Holds the tuning values for Ark holy magic as public fields with defaults: a general block, then
 * the Ark mark, Saint's Coat, Holy Chest and Radiance. fileFor sends each field to a section file
 * by its name prefix, and get() fetches the instance ConfigRegistry keeps for this class. Chant,
 * life and charge times are in ticks, but cooldowns are in seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Ark holy magic, split into one file per section. Options without a matching prefix go to {@code general}.
 */
@SyncToClient
public class ArkConfig extends SplitSkillConfig {
    @Override
    protected String fileFor(String option) {
        // After "general" the arguments run as prefix then file name. majinMultiplier and
        // archangelScale start with none of mark, coat, chest or radiance, so by the class rule
        // they fall into general.
        return byPrefix(option,
                "general", "mark",
                "ark", "coat",
                "saints_coat", "chest",
                "holy_chest", "radiance",
                "radiance");
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/magic/ark";
    }

    public static ArkConfig get() {
        return ConfigRegistry.getConfig(ArkConfig.class);
    }

    // ---------------------------------------------------------------- general / Archangel override

    @Comment("Damage multiplier for Ark against Majin targets.")
    public double majinMultiplier = 2.0;
    /**
     * As a multiplier, 1.5 turns a damage of 80 into 120 and scales size by the same factor.
     */
    @Comment("Damage and size multiplier for Ark used by an Archangel.")
    public double archangelScale = 1.5;

    @Comment("Ark: magicule cost.")
    public double markMagiculeCost = 1500;
    @Comment("Ark: Holy Power (spiritron) cost.")
    public int markSpiritronCost = 10;
    /**
     * At 20 ticks per second this is one second of chanting, and markLifeTicks of 600 keeps the
     * mark for 30 seconds.
     */
    @Comment("Ark: chant time in ticks.")
    public int markCastTicks = 20;
    @Comment("Ark: range in blocks.")
    public double markRange = 16;
    @Comment("Ark: ticks the mark lasts before fading if it is never detonated.")
    public int markLifeTicks = 600;
    @Comment("Ark: explosion radius in blocks.")
    public double markRadius = 3;
    @Comment("Ark: Holy damage of the explosion.")
    public float markDamage = 80f;
    @Comment("Ark: Holy damage of the explosion once mastered.")
    public float markDamageMastered = 120f;
    @Comment("Ark: ticks the marked target cannot attack after the explosion (0 to disable).")
    public int markDisarmTicks = 0;
    /**
     * This is in seconds, unlike the tick counts above it.
     */
    @Comment("Ark: cooldown in seconds after the explosion.")
    public int markCooldown = 2;

    // ---------------------------------------------------------------- Saint's Coat

    @Comment("Saint's Coat: magicules drained each second while held.")
    public double coatMagiculePerSecond = 5000;
    /**
     * This is drained per second, so holding the coat for 10 seconds at defaults costs 50
     * spiritrons and 50000 magicules.
     */
    @Comment("Saint's Coat: Holy Power (spiritrons) drained each second while held.")
    public int coatSpiritronPerSecond = 5;
    /**
     * This is a share from 0 to 1. At 0.50 a 100-damage hit has 50 blocked, and coatMajinReduction
     * of 0.75 blocks 75 of the same hit from a Majin.
     */
    @Comment("Saint's Coat: share of incoming damage blocked.")
    public double coatReduction = 0.50;
    @Comment("Saint's Coat: share of incoming damage blocked when the attacker is Majin.")
    public double coatMajinReduction = 0.75;
    @Comment("Saint's Coat: light damage dealt back to Majin who strike the wearer in melee.")
    public float coatScorchDamage = 20f;

    // ---------------------------------------------------------------- Holy Chest

    @Comment("Holy Chest: magicule cost.")
    public double chestMagiculeCost = 60000;
    @Comment("Holy Chest: Holy Power (spiritron) cost.")
    public int chestSpiritronCost = 20;
    @Comment("Holy Chest: chant time in ticks.")
    public int chestCastTicks = 20;
    @Comment("Holy Chest: range in blocks.")
    public double chestRange = 24;
    /**
     * 80 ticks is 4 seconds. With chestDrainPerSecond at 0.10, a target sealed the whole time
     * loses about 40% of its max magicules.
     */
    @Comment("Holy Chest: ticks the target stays sealed before the Chest shatters.")
    public int chestSealTicks = 80;
    @Comment("Holy Chest: share of the target's max magicules drained each second.")
    public double chestDrainPerSecond = 0.10;
    @Comment("Holy Chest: Holy damage when the Chest shatters.")
    public float chestDamage = 400f;
    @Comment("Holy Chest: cooldown in seconds.")
    public int chestCooldown = 30;

    // ---------------------------------------------------------------- Radiance

    @Comment("Radiance: magicule cost.")
    public double radianceMagiculeCost = 20000;
    @Comment("Radiance: Holy Power (spiritron) cost.")
    public int radianceSpiritronCost = 40;
    @Comment("Radiance: charge time in ticks.")
    public int radianceChargeTicks = 30;
    @Comment("Radiance: beam length in blocks.")
    public double radianceRange = 48;
    /**
     * Because this is a radius, the beam is 3 blocks across along its 48-block length.
     */
    @Comment("Radiance: beam radius in blocks.")
    public double radianceRadius = 1.5;
    @Comment("Radiance: Holy damage to everything the beam passes through.")
    public float radianceDamage = 600f;
    @Comment("Radiance: cooldown in seconds.")
    public int radianceCooldown = 20;
}
