/*
 * Defines a fixed-stat boss from one shared definition record, which feeds both attribute
 * registration through createAttributes and the base class at runtime through definition(), along
 * with a texture path.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrSentientBossKokuyouEntity extends AbstractTrNightmareSentientBossEntity {

    /**
     * Built once per class load and shared by every instance, so changing a value here changes
     * both the registered attributes and what definition() reports.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Kokuyou", "neutral",
            2800.0, 5000.0, 55.0,
            900000.0, 1500000.0,
            List.of("tensura:cook", "tensura:researcher", "tensura:ranged_barrier",
                    "tensura:heavenly_eye", "tensura:multilayer_barrier", "tensura:black_flame"),
            List.of("flame_transform"), false, null,
            38.0, 0.25, 56.0);

    public TrSentientBossKokuyouEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The definition's armor is passed straight through, with no lower bound.
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/kokuyou.png";
    }
}
