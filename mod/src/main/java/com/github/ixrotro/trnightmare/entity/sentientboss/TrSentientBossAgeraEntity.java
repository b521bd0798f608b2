/*
 * A sentient boss defined by one static SentientBossDefinition, which holds its stats and an
 * eleven-entry skill id list. createAttributes reads its attributes from that definition,
 * definition() hands the same object to the parent class, and the texture path selects its
 * humanoid skin.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrSentientBossAgeraEntity extends AbstractTrNightmareSentientBossEntity {

    /**
     * Every instance shares this one definition. Its arguments are passed by position: a name, a
     * string, five numbers, eleven skill ids, an empty list, false, null and three more numbers.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Agera",
            "neutral",
            5_000.0,
            8_000.0,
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

    public static AttributeSupplier.Builder createAttributes() {
        // Armor is raised to at least 2.0 here, so a definition armor of 0 or 1.5 becomes 2.0 in
        // the attributes, while the definition itself keeps its own value.
        return baseAttributes(DEF.maxHealth(), Math.max(2.0, DEF.armor()), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        // Returns the shared static instance, not a copy.
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        // The path is relative to the resource namespace, and the file sits in the humanoids
        // texture folder.
        return "textures/humanoids/agera.png";
    }
}
