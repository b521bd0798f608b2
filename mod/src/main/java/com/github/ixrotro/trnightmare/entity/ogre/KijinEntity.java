/*
 * Gives the ogre base class a stage with magicule and aura both fixed at 5,000, no next type and
 * an unreachable threshold. Unlike the other stages, it takes its granted skill ids from the
 * inherited randomKijinSkillIds instead of a fixed list. The static createAttributes method builds
 * its attribute set from the shared angel builder.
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
 * Ogre evolution state 1, reached through naming. Terminal evolution state;
 * its granted skills come from {@link #randomKijinSkillIds()}.
 */
public class KijinEntity extends AbstractOgreEntity {

    public KijinEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override protected int evolutionState()  { return 1; }
    /**
     * Equal minimum and maximum collapse both the magicule and the aura range to 5,000.
     */
    @Override protected double minMagicule() { return 5_000.0; }
    @Override protected double maxMagicule() { return 5_000.0; }
    @Override protected double minAura()     { return 5_000.0; }
    @Override protected double maxAura()     { return 5_000.0; }
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return null; }
    /**
     * Delegates to the inherited randomKijinSkillIds each time it is called rather than returning
     * a constant list.
     */
    @Override protected List<String> skillIdsForGrant() { return randomKijinSkillIds(); }
    /**
     * Double.MAX_VALUE, paired with the null next type, keeps this stage from advancing.
     */
    @Override protected double nextEvolutionThreshold() { return Double.MAX_VALUE; }

    @Override
    protected List<String> nextEvolutionSkills() {
        return List.of();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The builder receives 30.0F, 4.0 and 0.12. The spiritual health of 160 and regeneration
        // of 5.0 sit between OgreEntity's 75 and 5.0 and EnlightenedOgreEntity's 400 and 8.0.
        return AbstractTrAngelEntity.createAttributes(30.0F, 4.0, 0.12)
                .add(Attributes.JUMP_STRENGTH, 0.5)
                .add(Attributes.ATTACK_SPEED, 4.2)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 160.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 5.0);
    }
}
