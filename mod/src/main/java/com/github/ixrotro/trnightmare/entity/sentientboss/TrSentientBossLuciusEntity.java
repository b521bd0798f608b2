/*
 * Defines a fixed-stat boss backed by one static definition holding a single skill, registering
 * its attributes from that definition and supplying its texture path.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrSentientBossLuciusEntity extends AbstractTrNightmareSentientBossEntity {

    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Lucius", "neutral",
            300.0, 400.0, 0.0,
            40000.0, 40000.0,
            List.of("tensura:fusionist"),
            List.of(), false, null,
            8.0, 0.22, 32.0);

    public TrSentientBossLuciusEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Armor is the larger of 2.0 and the definition's armor, so a definition armor of 0.0
        // would register as 2.0, while any value above 2.0 passes unchanged.
        return baseAttributes(DEF.maxHealth(), Math.max(2.0, DEF.armor()), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/lucius.png";
    }
}
