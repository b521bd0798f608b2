/*
 * Final harpy stage. On its first server tick the base class fixes both Magicule and Aura at
 * 1,000,000 and sets max EP to their 2,000,000 sum. Because nextEvolutionType returns null, the
 * per-tick check in maybeEvolve stops at once, so this form is never replaced by another.
 */
package com.github.ixrotro.trnightmare.entity.harpy;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Stage 3 — Divine Bird. Top of the chain. No further evolution.
 */
public class DivineBirdEntity extends AbstractHarpyEntity {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public DivineBirdEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public ResourceLocation angelTexture() {
        return TEXTURE;
    }

    @Override
    protected int evolutionState() { return 3; }

    /**
     * Equal min and max make randomBetween return the minimum without drawing a random number, so
     * every Divine Bird gets exactly 1,000,000; the Aura pair below works the same way.
     */
    @Override
    protected double minMagicule() { return 1_000_000.0; }

    @Override
    protected double maxMagicule() { return 1_000_000.0; }

    @Override
    protected double minAura() { return 1_000_000.0; }

    @Override
    protected double maxAura() { return 1_000_000.0; }

    /**
     * Null marks the top of the chain: maybeEvolve returns before reading the threshold or
     * nextEvolutionSkills, so those two values are never consulted for this stage.
     */
    @Override
    protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return null; }

    @Override
    protected java.util.List<String> skillIdsForGrant() {
        return java.util.List.of("tensura:magic_jamming");
    }

    @Override
    protected double nextEvolutionThreshold() { return Double.MAX_VALUE; }

    @Override
    protected java.util.List<String> nextEvolutionSkills() { return java.util.List.of("tensura:magic_jamming"); }

    /**
     * Starts from the shared angel attribute builder and adds attack speed, knockback resistance
     * and spiritual health; these are the largest such values of the four stages.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractTrAngelEntity.createAttributes(1000, 3, 0.15)
                .add(Attributes.ATTACK_SPEED, 4.5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 7200)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 20);
    }
}
