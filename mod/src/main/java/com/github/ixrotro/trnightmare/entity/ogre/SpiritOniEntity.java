/*
 * Provides a stage fixed at 400,000 for both magicule and aura. It grants no skills of its own. It
 * points onward to the Divine Oni type and queues a single skill id for that change.
 * createAttributes gives this stage the largest attribute numbers among these classes.
 */
package com.github.ixrotro.trnightmare.entity.ogre;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.registry.entity.OgreEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Oni evolution state 5. Evolves into the Divine Oni at 2,000,000 magicule.
 */
public class SpiritOniEntity extends AbstractOgreEntity {

    public SpiritOniEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override protected int evolutionState()  { return 5; }
    /**
     * All four bounds equal 400,000, which is the same value the Mystic and Wicked stages use as
     * their evolution threshold.
     */
    @Override protected double minMagicule() { return 400_000.0; }
    @Override protected double maxMagicule() { return 400_000.0; }
    @Override protected double minAura()     { return 400_000.0; }
    @Override protected double maxAura()     { return 400_000.0; }
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return OgreEntityRegistration.DIVINE_ONI.get(); }
    /**
     * The list is empty, so reaching this stage grants nothing. Its only skill entry is the one
     * queued for the next stage.
     */
    @Override protected List<String> skillIdsForGrant() { return List.of(); }
    /**
     * The threshold is five times this stage's fixed 400,000 magicule.
     */
    @Override protected double nextEvolutionThreshold() { return 2_000_000.0; }

    @Override
    protected List<String> nextEvolutionSkills() {
        // This single id is queued for the Divine Oni evolution.
        return List.of("tensura:divine_ki_release");
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The builder receives 520.0F, 5.1 and 0.10, with 3500 spiritual health. The third
        // argument is lower than the 0.12 used by states 1 to 4.
        return AbstractTrAngelEntity.createAttributes(520.0F, 5.1, 0.10)
                .add(Attributes.JUMP_STRENGTH, 0.95)
                .add(Attributes.ATTACK_SPEED, 4.5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 3500.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 15.0);
    }
}
