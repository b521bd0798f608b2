/*
 * Defines one tier of the ogre line by giving fixed answers to the AbstractOgreEntity hooks and
 * supplying a static attribute builder. The hooks return evolution state 3, magicule and aura
 * bounds of 40,000 to 100,000, and two skill ids to grant. They name SPIRIT_ONI as the next type,
 * tied to a threshold of 400,000. createAttributes is static and separate from any instance, and
 * supplies the base stat values for this entity type.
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

public class MysticOniEntity extends AbstractOgreEntity {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public MysticOniEntity(EntityType<? extends PlayerLikeEntity> type, Level level) { super(type, level); }

    @Override public ResourceLocation angelTexture() { return TEXTURE; }

    @Override protected int evolutionState() { return 3; }
    @Override protected double minMagicule() { return 40000.0; }
    @Override protected double maxMagicule() { return 100000.0; }
    @Override protected double minAura() { return 40000.0; }
    @Override protected double maxAura() { return 100000.0; }
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return OgreEntityRegistration.SPIRIT_ONI.get(); }
    /**
     * These two ids are the same list that OgreEntity returns from nextEvolutionSkills.
     */
    @Override protected List<String> skillIdsForGrant() { return List.of("tensura:steel_strength", "tensura:self_regeneration"); }
    @Override protected double nextEvolutionThreshold() { return 400000; }
    /**
     * Returns an empty list, so this tier names no skills for its step to SPIRIT_ONI.
     */
    @Override protected List<String> nextEvolutionSkills() { return List.of(); }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the shared AbstractTrAngelEntity builder, with 120 as the first argument (26
        // in OgreEntity, 520 in SpiritOniEntity). It then raises jump, attack speed and knockback
        // resistance and sets spiritual health to 400, regenerating at 8.
        return AbstractTrAngelEntity.createAttributes(120.0f, 5.0d, 0.12d)
                .add(Attributes.JUMP_STRENGTH, 0.75d).add(Attributes.ATTACK_SPEED, 4.3d).add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 400.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 8.0);
    }

}
