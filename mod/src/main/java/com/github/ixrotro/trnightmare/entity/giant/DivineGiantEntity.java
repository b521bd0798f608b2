/*
 * Divine Giant, the final giant tier: it grants a seven-skill list and reports evolution state 2.
 * It inherits the Ancient Giant's tick, whose evolution check requires state 1, so no further
 * replacement is triggered from there.
 */
package com.github.ixrotro.trnightmare.entity.giant;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Divine Giant. Evolution tier 2. Produced from an Ancient Giant whose max EP reaches 2_000_000
 * (see {@link AncientGiantEntity#tick}).
 */
public class DivineGiantEntity extends AncientGiantEntity {

    protected static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public DivineGiantEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Static so that the Ancient Giant's EP evolution can pass it to replaceWith. It keeps the
     * Ancient list without self_regeneration and adds titanification, ultraspeed_regeneration and
     * divine_ki_release.
     */
    public static List<String> grantSkillIds() {
        return List.of(
                "tensura:steel_strength",
                "tensura:strengthen_body",
                "tensura:giantification",
                "tensura:titanification",
                "tensura:ultraspeed_regeneration",
                "tensura:divine_ki_release",
                "tensura:magic_resistance"
        );
    }

    @Override
    public ResourceLocation angelTexture() {
        return TEXTURE;
    }

    @Override
    protected List<String> skillIdsForGrant() {
        return grantSkillIds();
    }

    @Override
    protected int evolutionState() {
        return 2;
    }

    /**
     * Unlike the Giant tier, nothing here is rolled: max magicule and aura are both fixed at
     * 1,000,000, so every builder from this method yields the same values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractTrAngelEntity.createAttributes(1200.0F, 15.0D, 0.15D)
                .add(Attributes.ATTACK_SPEED, 5.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.10D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 7_000.0D)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 20.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 1_000_000.0D)
                .add(TensuraAttributes.MAX_AURA, 1_000_000.0D);
    }
}
