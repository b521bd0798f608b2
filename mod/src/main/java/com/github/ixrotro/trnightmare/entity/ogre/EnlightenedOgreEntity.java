/*
 * Supplies the ogre base class with a stage whose overrides pin magicule and aura to one value,
 * 100,000 each. It grants two fixed skill ids and offers no following stage. The static
 * createAttributes method extends the shared angel attribute builder with this stage's combat and
 * spiritual values.
 */
package com.github.ixrotro.trnightmare.entity.ogre;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Ogre evolution state 2. Terminal evolution state.
 */
public class EnlightenedOgreEntity extends AbstractOgreEntity {

    public EnlightenedOgreEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override protected int evolutionState()  { return 2; }
    /**
     * Minimum and maximum are equal, so the magicule range and the aura range each collapse to the
     * single value 100,000.
     */
    @Override protected double minMagicule() { return 100_000.0; }
    @Override protected double maxMagicule() { return 100_000.0; }
    @Override protected double minAura()     { return 100_000.0; }
    @Override protected double maxAura()     { return 100_000.0; }
    /**
     * A null next type together with a threshold of Double.MAX_VALUE keeps this stage from
     * advancing.
     */
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return null; }
    @Override protected List<String> skillIdsForGrant() {
        return List.of("tensura:steel_strength", "tensura:self_regeneration");
    }
    @Override protected double nextEvolutionThreshold() { return Double.MAX_VALUE; }

    @Override
    protected List<String> nextEvolutionSkills() {
        // The list is empty, so no skills are queued for a later evolution.
        return List.of();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The shared builder receives 120.0F, 5.0 and 0.12, the same arguments MysticOniEntity
        // uses. The only added value that differs from that class is jump strength, 0.5 here
        // against 0.75.
        return AbstractTrAngelEntity.createAttributes(120.0F, 5.0, 0.12)
                .add(Attributes.JUMP_STRENGTH, 0.5)
                .add(Attributes.ATTACK_SPEED, 4.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 400.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 8.0);
    }
}
