/*
 * Supplies one fixed ogre stage through overrides of AbstractOgreEntity methods, each returning a
 * constant: evolution state, magicule and aura ranges, the next entity type, granted skill ids and
 * the evolution threshold. The class keeps no instance state of its own. createAttributes builds
 * this stage's attribute set on top of the shared angel base.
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
 * Ogre stage with evolution state 4. It has the same ranges and threshold as MysticOniEntity but
 * leads to the death oni type.
 */
public class WickedOniEntity extends AbstractOgreEntity {
    /**
     * This is the same placeholder texture path used by every shown ogre stage, so changing it
     * here changes only this stage.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public WickedOniEntity(EntityType<? extends PlayerLikeEntity> type, Level level) { super(type, level); }

    @Override public ResourceLocation angelTexture() { return TEXTURE; }

    @Override protected int evolutionState() { return 4; }
    @Override protected double minMagicule() { return 40000.0; }
    @Override protected double maxMagicule() { return 100000.0; }
    @Override protected double minAura() { return 40000.0; }
    @Override protected double maxAura() { return 100000.0; }
    /**
     * The registry entry is resolved with get on each call rather than stored in a field.
     */
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return OgreEntityRegistration.DEATH_ONI.get(); }
    /**
     * Unlike the mystic oni's pair, these two ids appear in no shown stage's nextEvolutionSkills
     * list.
     */
    @Override protected List<String> skillIdsForGrant() { return List.of("tensura:berserker", "tensura:ultraspeed_regeneration"); }
    @Override protected double nextEvolutionThreshold() { return 400000; }
    /**
     * The list is empty, so no skill ids are handed on at the evolution into the death oni.
     */
    @Override protected List<String> nextEvolutionSkills() { return List.of(); }

    public static AttributeSupplier.Builder createAttributes() {
        // This is slightly tougher than the mystic oni: 130 against 120 in the first argument, and
        // 520 against 400 spiritual health.
        return AbstractTrAngelEntity.createAttributes(130.0f, 5.0d, 0.12d)
                .add(Attributes.JUMP_STRENGTH, 0.75d).add(Attributes.ATTACK_SPEED, 4.3d).add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 520.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0);
    }

}
