/*
 * Defines the top of the three ogre tiers here, evolution state 5, as fixed answers to the
 * AbstractOgreEntity hooks. The next type is DIVINE_ONI, tied to a threshold of 2,000,000 and one
 * listed skill. createAttributes gives the highest stats of the three classes.
 */
package com.github.ixrotro.trnightmare.main.entity.ogre;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;
import com.github.ixrotro.trnightmare.registry.entity.OgreEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Spirit Oni — fixed magicule/aura at 400,000 and a high evolution threshold.
 */
public class SpiritOniEntity extends AbstractOgreEntity {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/humanoids/angels/normal_placeholder.png");

    public SpiritOniEntity(EntityType<? extends PlayerLikeEntity> type, Level level) { super(type, level); }

    @Override public ResourceLocation angelTexture() { return TEXTURE; }

    /**
     * The states used across the ogre classes are 0, 3 and 5, so the values are not consecutive.
     */
    @Override protected int evolutionState() { return 5; }
    @Override protected double minMagicule() { return 400000; }
    @Override protected double maxMagicule() { return 400000; }
    @Override protected double minAura() { return 400000; }
    @Override protected double maxAura() { return 400000; }
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return OgreEntityRegistration.DIVINE_ONI.get(); }
    /**
     * Empty, so this tier grants no skills of its own; divine_ki_release is listed only for the
     * next step.
     */
    @Override protected List<String> skillIdsForGrant() { return List.of(); }
    /**
     * 2,000,000 is five times the MysticOniEntity threshold of 400,000. That threshold in turn
     * equals the magicule and aura values this tier returns.
     */
    @Override protected double nextEvolutionThreshold() { return 2000000; }
    @Override protected List<String> nextEvolutionSkills() { return List.of("tensura:divine_ki_release"); }

    public static AttributeSupplier.Builder createAttributes() {
        // First argument 520, spiritual health 3,500 with regeneration 15, and knockback
        // resistance 0.3 against 0.2 in the lower tiers.
        return AbstractTrAngelEntity.createAttributes(520.0f, 5.1d, 0.1d)
                .add(Attributes.JUMP_STRENGTH, 0.95d).add(Attributes.ATTACK_SPEED, 4.5d).add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 3500.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 15.0);
    }

}
