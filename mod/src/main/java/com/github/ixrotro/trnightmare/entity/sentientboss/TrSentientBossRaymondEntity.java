/*
 * Defines a boss whose stats all come from one constant definition. That definition is read when
 * attributes are registered through createAttributes and at runtime through definition(). The skin
 * path and the hidden boss bar are supplied as overrides of the abstract base.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Raymond boss; uses the skin at {@code textures/humanoids/raymond.png}.
 */
public class TrSentientBossRaymondEntity extends AbstractTrNightmareSentientBossEntity {

    /**
     * One shared instance per class, so the registered attributes and the runtime definition() can
     * never disagree.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Raymond",
            "neutral",
            300.0,
            400.0,
            0.0,
            40_000.0,
            40_000.0,
            List.of("tensura:fighter"),
            List.of(),
            false,
            null,
            10.0,
            0.24,
            32.0
    );

    public TrSentientBossRaymondEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Armor is floored at 2.0 here, so a definition armor of 0.0 would register as 2.0; the
        // other four stats pass through unchanged.
        return baseAttributes(
                DEF.maxHealth(),
                Math.max(2.0,
                DEF.armor()),
                DEF.attackDamage(),
                DEF.movementSpeed(),
                DEF.followRange()
        );
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/raymond.png";
    }

    @Override
    protected boolean isBossBarVisible() {
        return false;
    }
}
