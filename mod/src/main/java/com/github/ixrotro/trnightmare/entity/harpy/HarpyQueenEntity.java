/*
 * Second harpy stage, created by evolveInto from a Harpy. Its stage-init flag is reset to false,
 * so on its first tick it sets fixed Magicule and Aura of 150,000 each and max EP of 300,000. It
 * becomes a Spirit Bird once max EP reaches 800,000.
 */
package com.github.ixrotro.trnightmare.entity.harpy;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.registry.entity.HarpyEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Stage 1 — Harpy Queen. MP/AP single-point locked at 150,000 each
 * (no rolling range). EP threshold 800,000 to evolve to
 * {@link SpiritBirdEntity}.
 */
public class HarpyQueenEntity extends AbstractHarpyEntity {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public HarpyQueenEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public ResourceLocation angelTexture() {
        return TEXTURE;
    }

    @Override
    protected int evolutionState() { return 1; }

    /**
     * Min equals max, so randomBetween takes its max <= min branch and returns 150,000 without
     * using the random source; the Aura pair below works the same way.
     */
    @Override
    protected double minMagicule() { return 150_000.0; }

    @Override
    protected double maxMagicule() { return 150_000.0; }

    @Override
    protected double minAura() { return 150_000.0; }

    @Override
    protected double maxAura() { return 150_000.0; }

    @Override
    protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() {
        // Resolves the registered Spirit Bird type that maybeEvolve hands to evolveInto once the
        // threshold is met.
        return HarpyEntityRegistration.SPIRIT_BIRD.get();
    }

    @Override
    protected java.util.List<String> skillIdsForGrant() {
        return java.util.List.of("tensura:magic_jamming");
    }

    /**
     * Reached only with 500,000 EP beyond the 300,000 this stage sets for itself. The Spirit
     * Bird's own fixed base total equals this 800,000.
     */
    @Override
    protected double nextEvolutionThreshold() { return 800_000.0; }

    @Override
    protected java.util.List<String> nextEvolutionSkills() { return java.util.List.of("tensura:magic_jamming"); }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractTrAngelEntity.createAttributes(140, 2, 0.13)
                .add(Attributes.ATTACK_SPEED, 4.2)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 450)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10);
    }
}
