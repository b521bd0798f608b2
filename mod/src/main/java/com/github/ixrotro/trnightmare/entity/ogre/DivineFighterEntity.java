/*
 * Final stage 8 reached from the Death Oni: initial energy is fixed at 1,000,000 magicules and
 * 1,000,000 aura (2,000,000 EP), its stage init grants two divine skills, and with no next form it
 * never evolves further.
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

public class DivineFighterEntity extends AbstractOgreEntity {

    public DivineFighterEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected int evolutionState() {
        // Exposed through getCurrentEvolutionState.
        return 8;
    }

    @Override protected double minMagicule() { return 1_000_000; }
    @Override protected double maxMagicule() { return 1_000_000; }
    @Override protected double minAura()     { return 1_000_000; }
    @Override protected double maxAura()     { return 1_000_000; }

    @Override
    protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() {
        // A null next form stops maybeEvolve before the threshold is read and makes
        // breakthroughThreshold return -1.
        return null;
    }

    @Override
    protected List<String> skillIdsForGrant() {
        return List.of(
                "tensura:divine_ki_release",
                "tensura:divine_berserker"
        );
    }

    @Override
    protected double nextEvolutionThreshold() {
        // Never reached by maybeEvolve, since the null next form returns first.
        return Double.MAX_VALUE;
    }

    @Override
    protected List<String> nextEvolutionSkills() {
        return List.of();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Builds on the shared base attributes, then adds jump, attack speed, knockback resistance
        // and spiritual health values.
        return AbstractTrAngelEntity.createAttributes(960, 7.5, 0.2)
                .add(Attributes.JUMP_STRENGTH, 1.05)
                .add(Attributes.ATTACK_SPEED, 4.7)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 5900)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 20);
    }
}
