/*
 * Defines every evolution tier of three families, each carrying magicule and aura ranges, an EP
 * threshold for evolving, combat attributes and skill ids. Within a family, tiers are ordered by
 * stage. first and next find tiers by matching family and stage, so each chain depends on stages
 * running without gaps from 0. attributes turns the stored numbers into an attribute builder on
 * top of AbstractTrAngelEntity.createAttributes. The last tier of each family has an evolveAtEp of
 * -1 and no following stage.
 */
package com.github.ixrotro.trnightmare.entity.lineage;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.Nullable;

/**
 * Tier definitions for the lineage families: stats, skills and evolution thresholds.
 */
public enum LineageTier {
    /**
     * Arguments follow the constructor order: id, family, stage, magicule min/max, aura min/max,
     * evolveAtEp, health, spiritual health, attack, attack speed, knockback resistance, speed,
     * scale, spiritual regen, safe fall and skills.
     */
    HARPY("harpy", Family.HARPY, 0, 1_500D, 2_500D, 300D, 600D, 200_000D, 30F, 65D, 1D, 4D, 0D, 0.10D, 1D, 5D, 6D, List.of("tensura:magic_jamming")),
    HARPY_QUEEN("harpy_queen", Family.HARPY, 1, 150_000D, 150_000D, 150_000D, 150_000D, 800_000D, 140F, 350D, 2D, 4.2D, 0.10D, 0.13D, 1D, 10D, 8D, List.of("tensura:magic_jamming")),
    SPIRIT_BIRD("spirit_bird", Family.HARPY, 2, 400_000D, 400_000D, 400_000D, 400_000D, 2_000_000D, 600F, 4_600D, 3D, 4.5D, 0.2D, 0.15D, 1D, 15D, 10D, List.of("tensura:magic_jamming")),
    /**
     * An evolveAtEp of -1 marks the final stage of each family (divine bird, divine giant, divine
     * fox), and next returns null for these tiers.
     */
    DIVINE_BIRD("divine_bird", Family.HARPY, 3, 1_000_000D, 1_000_000D, 1_000_000D, 1_000_000D, -1D, 1_000F, 7_200D, 4D, 4.8D, 0.3D, 0.19D, 1D, 20D, 12D, List.of("tensura:magic_jamming", "tensura:divine_ki_release")),
    /**
     * Giant tiers share a scale of 1.5 and a safe fall of 3.
     */
    GIANT("giant", Family.GIANT, 0, 6_000D, 8_000D, 4_000D, 6_000D, 300_000D, 50F, 200D, 6D, 3.5D, 0.4D, 0.1D, 1.5D, 5D, 3D, List.of("tensura:giantification", "tensura:steel_strength", "tensura:strengthen_body", "tensura:magic_resistance")),
    ANCIENT_GIANT("ancient_giant", Family.GIANT, 1, 150_000D, 150_000D, 150_000D, 150_000D, 2_000_000D, 500F, 700D, 8D, 3.75D, 0.8D, 0.13D, 1.5D, 10D, 3D, List.of("tensura:giantification", "tensura:steel_strength", "tensura:strengthen_body", "tensura:magic_resistance", "tensura:self_regeneration")),
    DIVINE_GIANT("divine_giant", Family.GIANT, 2, 1_000_000D, 1_000_000D, 1_000_000D, 1_000_000D, -1D, 1_100F, 7_000D, 15D, 4D, 1D, 0.15D, 1.5D, 20D, 3D, List.of("tensura:titanification", "tensura:divine_ki_release", "tensura:ultraspeed_regeneration", "tensura:steel_strength", "tensura:strengthen_body", "tensura:magic_resistance")),
    /**
     * The fox family runs through stages 0..5; LineageLook.describe reveals mark traits from stage
     * 2, foxfire from stage 3 and mask traits from stage 4.
     */
    LESSER_MYSTIC_FOX("lesser_mystic_fox", Family.MYSTIC_FOX, 0, 8_000D, 16_000D, 4_000D, 9_000D, 45_000D, 45F, 160D, 1.7D, 4.15D, 0.1D, 0.13D, 0.5D, 5D, 3D, List.of("tensura:abnormal_condition_nullification", "tensura:self_regeneration")),
    GREATER_MYSTIC_FOX("greater_mystic_fox", Family.MYSTIC_FOX, 1, 36_000D, 72_000D, 18_000D, 34_000D, 160_000D, 175F, 290D, 2.1D, 4.2D, 0.2D, 0.14D, 0.5D, 5D, 3D, List.of("tensura:abnormal_condition_nullification", "tensura:self_regeneration")),
    NINEHEAD("ninehead", Family.MYSTIC_FOX, 2, 140_000D, 260_000D, 70_000D, 130_000D, 420_000D, 315F, 490D, 2.7D, 4.25D, 0.35D, 0.145D, 1D, 10D, 3D, List.of("tensura:abnormal_condition_nullification", "tensura:self_regeneration", "trnightmare:beast_unification")),
    NINETAIL("ninetail", Family.MYSTIC_FOX, 3, 320_000D, 580_000D, 170_000D, 300_000D, 900_000D, 470F, 780D, 3.2D, 4.3D, 0.5D, 0.15D, 1D, 10D, 3D, List.of("tensura:abnormal_condition_nullification", "tensura:self_regeneration", "trnightmare:beast_domination")),
    SOUL_BEAST("soul_beast", Family.MYSTIC_FOX, 4, 700_000D, 1_250_000D, 360_000D, 650_000D, 2_000_000D, 620F, 4_260D, 3.9D, 4.35D, 0.7D, 0.155D, 1D, 15D, 3D, List.of("tensura:abnormal_condition_nullification", "tensura:self_regeneration", "trnightmare:beast_unification")),
    DIVINE_FOX("divine_fox", Family.MYSTIC_FOX, 5, 1_600_000D, 2_800_000D, 800_000D, 1_400_000D, -1D, 1_019F, 6_601D, 4.6D, 4.45D, 0.85D, 0.16D, 1D, 20D, 3D, List.of("tensura:abnormal_condition_nullification", "tensura:self_regeneration", "tensura:divine_ki_release", "trnightmare:beast_unification", "trnightmare:beast_domination"));

    /**
     * LineageLook.describe switches on this to choose which appearance traits to list.
     */
    public enum Family { HARPY, GIANT, MYSTIC_FOX }

    private final String id;
    private final Family family;
    /**
     * A 0-based position in the family's chain; first, next, flightSpeed and LineageLook.describe
     * all read it.
     */
    private final int stage;
    private final double minMagicule;
    private final double maxMagicule;
    private final double minAura;
    private final double maxAura;
    /**
     * The EP at which this tier evolves, or -1 when no later stage exists.
     */
    private final double evolveAtEp;
    private final float health;
    private final double spiritualHealth;
    private final double attack;
    private final double attackSpeed;
    private final double knockbackResistance;
    private final double speed;
    private final double scale;
    private final double spiritualRegen;
    private final double safeFall;
    /**
     * Namespaced skill ids from the tensura or trnightmare namespace.
     */
    private final List<String> skills;

    LineageTier(String id, Family family, int stage, double minMagicule, double maxMagicule, double minAura, double maxAura,
                double evolveAtEp, float health, double spiritualHealth, double attack, double attackSpeed,
                double knockbackResistance, double speed, double scale, double spiritualRegen, double safeFall,
                List<String> skills) {
        this.id = id; this.family = family; this.stage = stage; this.minMagicule = minMagicule; this.maxMagicule = maxMagicule;
        this.minAura = minAura; this.maxAura = maxAura; this.evolveAtEp = evolveAtEp; this.health = health;
        this.spiritualHealth = spiritualHealth; this.attack = attack; this.attackSpeed = attackSpeed;
        this.knockbackResistance = knockbackResistance; this.speed = speed; this.scale = scale;
        this.spiritualRegen = spiritualRegen; this.safeFall = safeFall; this.skills = skills;
    }

    public String id() { return id; }
    public Family family() { return family; }
    public int stage() { return stage; }
    public double minMagicule() { return minMagicule; }
    public double maxMagicule() { return maxMagicule; }
    public double minAura() { return minAura; }
    public double maxAura() { return maxAura; }
    public double evolveAtEp() { return evolveAtEp; }
    public List<String> skills() { return skills; }
    /**
     * Only harpy-family tiers fly.
     */
    public boolean flies() { return family == Family.HARPY; }
    /**
     * Rises by 0.1 per stage, e.g. SPIRIT_BIRD at stage 2 gives 0.35 + 0.2 = 0.55; non-flying
     * tiers still return a value.
     */
    public double flightSpeed() { return 0.35D + stage * 0.1D; }
    /**
     * True only for the base GIANT constant, not for ANCIENT_GIANT or DIVINE_GIANT.
     */
    public boolean needsDebris() { return this == GIANT; }

    /**
     * Scans in declaration order for the stage 0 tier of the same family, and falls back to this
     * tier if none is found.
     */
    public LineageTier first() {
        for (LineageTier tier : values()) {
            if (tier.family == family && tier.stage == 0) return tier;
        }
        return this;
    }

    /**
     * Looks for the same family at stage + 1, e.g. HARPY_QUEEN (stage 1) gives SPIRIT_BIRD; a
     * final stage gives null, so callers must check for it.
     */
    @Nullable
    public LineageTier next() {
        for (LineageTier tier : values()) {
            if (tier.family == family && tier.stage == stage + 1) return tier;
        }
        return null;
    }

    /**
     * Health, attack and speed go through createAttributes; the remaining stored values are added
     * on top, including the two Tensura spiritual attributes.
     */
    public AttributeSupplier.Builder attributes() {
        return AbstractTrAngelEntity.createAttributes(health, attack, speed)
                .add(Attributes.ATTACK_SPEED, attackSpeed)
                .add(Attributes.KNOCKBACK_RESISTANCE, knockbackResistance)
                .add(Attributes.SCALE, scale)
                .add(Attributes.SAFE_FALL_DISTANCE, safeFall)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritualHealth)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, spiritualRegen);
    }
}
