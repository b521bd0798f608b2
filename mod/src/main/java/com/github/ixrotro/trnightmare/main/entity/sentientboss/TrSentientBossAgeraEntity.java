/*
 * Defines a boss whose stats and skill list come from one static definition. createAttributes
 * copies five values from it into the attribute builder, definition() hands the same object to the
 * inherited boss code, and texturePathUnderHumanoids names its skin. The class keeps no
 * per-instance state and overrides no tick logic.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Ground boss built from a fixed definition. Its skills are mostly resistances and nullifications,
 * plus haze and aura sword.
 */
public class TrSentientBossAgeraEntity extends AbstractTrNightmareSentientBossEntity {
    /**
     * One shared instance feeds both createAttributes and definition(), so changing a value here
     * changes both the attribute set and what the inherited code reads. The skill ids are
     * namespaced strings, and the second list is empty.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Agera",
            "neutral",
            5000.0,
            8000.0,
            0.0,
            2_100_000.0,
            2_100_000.0,
            List.of(
                    "tensura:possession",
                    "tensura:spatial_motion",
                    "tensura:magic_resistance",
                    "tensura:physical_attack_nullification",
                    "tensura:abnormal_condition_nullification",
                    "tensura:spiritual_attack_nullification",
                    "tensura:spiritual_attack_resistance",
                    "tensura:physical_attack_resistance",
                    "tensura:abnormal_condition_resistance",
                    "tensura:haze",
                    "tensura:aura_sword"),
            List.of(),
            false,
            null,
            55.0,
            0.26,
            72.0);

    public TrSentientBossAgeraEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Static and reads only DEF, so it can run before any entity exists.
     */
    public static AttributeSupplier.Builder createAttributes() {
        // Armor is floored at 2, so a zero armor value in the definition gives 2 rather than 0.
        return baseAttributes(DEF.maxHealth(), Math.max(2.0d, DEF.armor()), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        // Returns the same static object on each call.
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/agera.png";
    }
}
