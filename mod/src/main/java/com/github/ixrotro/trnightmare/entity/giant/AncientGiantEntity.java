/*
 * Ancient Giant, the tier-one giant angel: it grants a five-skill list, reports evolution state 1,
 * and on each server tick checks its max EP. At 2,000,000 or more it replaces itself with a Divine
 * Giant that carries its current name, its owner and the Divine skill list.
 */
package com.github.ixrotro.trnightmare.entity.giant;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.registry.entity.GiantEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Ancient Giant. Evolution tier 1. Produced by naming a Giant (see {@link GiantEntity#onNamed});
 * evolves into a Divine Giant once its max EP reaches 2_000_000.
 */
public class AncientGiantEntity extends GiantEntity {

    protected static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public AncientGiantEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Static so that the Giant's naming evolution can pass this list to replaceWith before any
     * Ancient Giant exists; grantSkills appends the sentient skill on top of it.
     */
    public static List<String> grantSkillIds() {
        return List.of(
                "tensura:steel_strength",
                "tensura:strengthen_body",
                "tensura:giantification",
                "tensura:self_regeneration",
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
        return 1;
    }

    @Override
    public void tick() {
        super.tick();
        // The EP check runs only on the server, because replaceWith saves, discards and spawns
        // entities there and does nothing on the client.
        if (this.level().isClientSide()) return;
        // Evolve to Divine Giant when this Ancient Giant's EP cap hits 2_000_000.
        if (this.getCurrentEvolutionState() == 1 && EnergyHelper.getMaxEP(this) >= 2_000_000D) {
            // The state-1 check stops DivineGiantEntity, which inherits this tick but reports
            // state 2, from evolving again. The owner passed is the permanent owner, else the
            // temporary owner, else the summoner, and may be null, in which case no owner is
            // copied. This entity is discarded inside the call, after super.tick has already run.
            this.replaceWith(GiantEntityRegistration.DIVINE_GIANT.get(),
                    this.currentOwnerId(), this.getName().getString(), DivineGiantEntity.grantSkillIds());
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractTrAngelEntity.createAttributes(500.0F, 8.0D, 0.13D)
                .add(Attributes.ATTACK_SPEED, 3.75D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.80D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 700.0D)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 150_000.0D)
                .add(TensuraAttributes.MAX_AURA, 150_000.0D);
    }
}
