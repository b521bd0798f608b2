/*
 * Describes a stage with the same 40,000 to 100,000 magicule and aura ranges as MysticOniEntity.
 * It differs in its two granted skill ids, its next type, which is the Death Oni fetched from the
 * registration holder, and its attribute values. Its threshold is also 400,000, and it queues no
 * extra skills for the next stage.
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
 * Oni evolution state 4. Evolves into the Death Oni at 400,000 magicule.
 */
public class WickedOniEntity extends AbstractOgreEntity {

    public WickedOniEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override protected int evolutionState()  { return 4; }
    /**
     * The ranges are identical to MysticOniEntity, so the bounds alone do not tell state 3 from
     * state 4.
     */
    @Override protected double minMagicule() { return 40_000.0; }
    @Override protected double maxMagicule() { return 100_000.0; }
    @Override protected double minAura()     { return 40_000.0; }
    @Override protected double maxAura()     { return 100_000.0; }
    /**
     * The next type is the Death Oni rather than the Spirit Oni that MysticOniEntity returns, and
     * it is resolved on every call.
     */
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return OgreEntityRegistration.DEATH_ONI.get(); }
    @Override protected List<String> skillIdsForGrant() {
        // These ids differ from the steel_strength and self_regeneration pair granted by states 2
        // and 3.
        return List.of("tensura:berserker", "tensura:ultraspeed_regeneration");
    }
    /**
     * The same 400,000 threshold as MysticOniEntity.
     */
    @Override protected double nextEvolutionThreshold() { return 400_000.0; }

    @Override
    protected List<String> nextEvolutionSkills() {
        // Empty, so no skills are queued for the Death Oni change.
        return List.of();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Compared with MysticOniEntity, the health argument is 130.0F against 120.0F, spiritual
        // health is 520 against 400 and regeneration is 10 against 8. Jump strength, attack speed
        // and knockback resistance are the same.
        return AbstractTrAngelEntity.createAttributes(130.0F, 5.0, 0.12)
                .add(Attributes.JUMP_STRENGTH, 0.75)
                .add(Attributes.ATTACK_SPEED, 4.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 520.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0);
    }
}
