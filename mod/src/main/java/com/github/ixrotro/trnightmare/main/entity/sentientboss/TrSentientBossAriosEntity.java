/*
 * A neutral sentient boss built entirely from a fixed definition: its stats, its two Tensura
 * skills and its texture. Its armor is raised to at least 2 when attributes are built. Unlike the
 * other bosses, it hides its boss bar.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrSentientBossAriosEntity extends AbstractTrNightmareSentientBossEntity {
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Arios",
            "neutral",
            900.0,
            1_400.0,
            0.0,
            450_000.0,
            450_000.0,
            List.of("tensura:murderer", "tensura:haze"),
            List.of(),
            false,
            null,
            18.0,
            0.25,
            48.0);

    public TrSentientBossAriosEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Math.max keeps the armor attribute at 2 or higher whatever the definition holds.
        return baseAttributes(DEF.maxHealth(), Math.max(2.0d, DEF.armor()), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/arios.png";
    }

    @Override
    protected boolean isBossBarVisible() {
        // Returning false keeps this boss from showing a boss bar.
        return false;
    }
}
