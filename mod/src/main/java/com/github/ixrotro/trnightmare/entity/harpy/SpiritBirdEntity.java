/*
 * Third harpy stage. After evolveInto reloads the Harpy Queen's data and clears the init flags,
 * its first tick sets Magicule and Aura to 400,000 each and max EP to 800,000. Each later tick
 * checks whether max EP has reached 2,000,000, and if so turns it into a Divine Bird with the same
 * name.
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
 * Stage 2 — Spirit Bird. MP/AP single-point locked at 400,000 each.
 * EP threshold 2,000,000 to evolve to {@link DivineBirdEntity}.
 */
public class SpiritBirdEntity extends AbstractHarpyEntity {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public SpiritBirdEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public ResourceLocation angelTexture() {
        return TEXTURE;
    }

    @Override
    protected int evolutionState() { return 2; }

    /**
     * Equal bounds make randomBetween return the minimum, so every Spirit Bird starts from the
     * same 800,000 total.
     */
    @Override
    protected double minMagicule() { return 400_000.0; }

    @Override
    protected double maxMagicule() { return 400_000.0; }

    @Override
    protected double minAura() { return 400_000.0; }

    @Override
    protected double maxAura() { return 400_000.0; }

    @Override
    protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() {
        // This non-null Divine Bird type lets maybeEvolve go on to the EP comparison; the Divine
        // Bird itself returns null and stops there.
        return HarpyEntityRegistration.DIVINE_BIRD.get();
    }

    @Override
    protected java.util.List<String> skillIdsForGrant() {
        return java.util.List.of("tensura:magic_jamming");
    }

    /**
     * Equals the Divine Bird's own fixed base of 1,000,000 + 1,000,000, so the next form sets its
     * base max EP to the same 2,000,000 that triggered it.
     */
    @Override
    protected double nextEvolutionThreshold() { return 2_000_000.0; }

    @Override
    protected java.util.List<String> nextEvolutionSkills() { return java.util.List.of("tensura:magic_jamming"); }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractTrAngelEntity.createAttributes(600, 3, 0.15)
                .add(Attributes.ATTACK_SPEED, 4.5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 4600)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 15);
    }
}
