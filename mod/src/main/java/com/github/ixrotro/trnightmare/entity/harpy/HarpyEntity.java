/*
 * Entry stage of the harpy chain. The base class rolls Magicule between 1500 and 2500 and Aura
 * between 300 and 600 on the first server tick, then checks every tick whether max EP has reached
 * 200,000. Once it has, this entity is discarded and a Harpy Queen is spawned with its saved data
 * and custom name.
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
 * Stage 0 — base Harpy. MP 1500-2500, AP 300-600. EP threshold 200,000 to
 * evolve to {@link HarpyQueenEntity}.
 */
public class HarpyEntity extends AbstractHarpyEntity {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public HarpyEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public ResourceLocation angelTexture() {
        return TEXTURE;
    }

    @Override
    protected int evolutionState() { return 0; }

    /**
     * The roll is min + r·(max − min), where r is a random fraction. With r = 0.5, Magicule is
     * 2000 and Aura 450, giving a starting max EP of 2450; the extremes give 1800 to 3100.
     */
    @Override
    protected double minMagicule() { return 1500; }

    @Override
    protected double maxMagicule() { return 2500; }

    @Override
    protected double minAura() { return 300; }

    @Override
    protected double maxAura() { return 600; }

    @Override
    protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() {
        // Resolves the registered Harpy Queen type that evolveInto creates, loads this entity's
        // saved NBT into and spawns as a conversion.
        return HarpyEntityRegistration.HARPY_QUEEN.get();
    }

    @Override
    protected java.util.List<String> skillIdsForGrant() {
        return java.util.List.of("tensura:magic_jamming");
    }

    /**
     * Compared with >= against EnergyHelper.getMaxEP; the rolled starting total of at most 3100 is
     * far below it.
     */
    @Override
    protected double nextEvolutionThreshold() { return 200_000.0; }

    @Override
    protected java.util.List<String> nextEvolutionSkills() { return java.util.List.of("tensura:magic_jamming"); }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractTrAngelEntity.createAttributes(30, 1, 0.1)
                .add(Attributes.ATTACK_SPEED, 4)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 65)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 5);
    }
}
