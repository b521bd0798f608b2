/*
 * Stage 6 of the ogre evolution chain: initial energy is fixed at 400,000 magicules and 400,000
 * aura (800,000 EP), no extra stage skills, and once named with a max EP of at least 2,000,000 it
 * evolves into the Divine Fighter form, passing two divine skill ids.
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

public class DeathOniEntity extends AbstractOgreEntity {

    public DeathOniEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected int evolutionState() {
        // Exposed through getCurrentEvolutionState.
        return 6;
    }

    /**
     * Equal bounds make randomBetween return the value unchanged.
     */
    @Override protected double minMagicule() { return 400_000; }
    @Override protected double maxMagicule() { return 400_000; }
    @Override protected double minAura()     { return 400_000; }
    @Override protected double maxAura()     { return 400_000; }

    @Override
    protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() {
        return OgreEntityRegistration.DIVINE_FIGHTER.get();
    }

    @Override
    protected List<String> skillIdsForGrant() {
        return List.of();
    }

    @Override
    protected double nextEvolutionThreshold() {
        // Compared with max EP in maybeEvolve; the starting 800,000 leaves 1,200,000 still to
        // gain.
        return 2_000_000.0;
    }

    @Override
    protected List<String> nextEvolutionSkills() {
        // Passed to evolveInto along with the next form; the Divine Fighter form also grants both
        // ids when its own stage initialises.
        return List.of(
                "tensura:divine_ki_release",
                "tensura:divine_berserker"
        );
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Builds on the shared base attributes, then adds jump, attack speed, knockback resistance
        // and spiritual health values.
        return AbstractTrAngelEntity.createAttributes(420, 5.5, 0.15)
                .add(Attributes.JUMP_STRENGTH, 0.7)
                .add(Attributes.ATTACK_SPEED, 4.5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 3100)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 15);
    }
}
