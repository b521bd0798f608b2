/*
 * Defines Frey as a neutral boss on the flying sentient-boss base, with a fixed stat definition,
 * five spatial and perception skills and its own texture. Its attributes are built straight from
 * the definition with nothing extra added.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Frey: flying neutral boss with a spatial and perception skill kit.
 */
public class TrSentientBossFreyEntity extends AbstractTrFlyingSentientBossEntity {
    /**
     * Unlike the daemon definitions, the skill list is given inline and the second list is empty,
     * so Frey draws on no shared daemon skill data.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Frey",
            "neutral",
            3_500, 5_000, 45.0,
            1.948734E06,
            2E06,
            List.of(
                    "tensura:reflector",
                    "tensura:magic_jamming",
                    "tensura:universal_perception",
                    "tensura:spatial_manipulation",
                    "tensura:spatial_attack_resistance"),
            List.of(),
            false, null,
            40.0, 0.28, 80.0);

    public TrSentientBossFreyEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/frey.png";
    }
}
