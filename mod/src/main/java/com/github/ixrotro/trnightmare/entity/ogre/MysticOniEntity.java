/*
 * Describes a stage whose magicule and aura each span a range of 40,000 to 100,000, rather than a
 * single point. It grants two fixed skill ids and points onward to the Spirit Oni type, fetched
 * from the ogre registration holder. The static createAttributes method layers this stage's combat
 * and spiritual values onto the shared angel builder.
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
 * Oni evolution state 3. Evolves into the Spirit Oni at 400,000 magicule.
 */
public class MysticOniEntity extends AbstractOgreEntity {

    public MysticOniEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override protected int evolutionState()  { return 3; }
    /**
     * Unlike the fixed-value stages, both bounds here differ, so magicule and aura each span
     * 40,000 to 100,000.
     */
    @Override protected double minMagicule() { return 40_000.0; }
    @Override protected double maxMagicule() { return 100_000.0; }
    @Override protected double minAura()     { return 40_000.0; }
    @Override protected double maxAura()     { return 100_000.0; }
    /**
     * The type is looked up through the registration supplier on every call instead of being
     * stored in a field.
     */
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return OgreEntityRegistration.SPIRIT_ONI.get(); }
    @Override protected List<String> skillIdsForGrant() {
        return List.of("tensura:steel_strength", "tensura:self_regeneration");
    }
    /**
     * The threshold is four times the 100,000 upper bound returned by maxMagicule. The entity
     * therefore has to gain well beyond its own range before it advances.
     */
    @Override protected double nextEvolutionThreshold() { return 400_000.0; }

    @Override
    protected List<String> nextEvolutionSkills() {
        // Empty, so evolving from this stage stages no extra skills.
        return List.of();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The arguments match EnlightenedOgreEntity, 120.0F, 5.0 and 0.12, with the same spiritual
        // values. Jump strength is raised to 0.75.
        return AbstractTrAngelEntity.createAttributes(120.0F, 5.0, 0.12)
                .add(Attributes.JUMP_STRENGTH, 0.75)
                .add(Attributes.ATTACK_SPEED, 4.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 400.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 8.0);
    }
}
