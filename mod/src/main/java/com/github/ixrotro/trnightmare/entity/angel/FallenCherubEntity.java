/*
 * Sets up the top rank of the fallen line at evolution state 3, its maximum, with no further type.
 * It reuses CherubEntity.cherubAttributes. Its energy pairs are swapped relative to the Cherub's,
 * so magicule gets the higher cap and aura the lower.
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class FallenCherubEntity extends ArchFallenEntity {

    /**
     * Fourteen skill ids, led by the darkness transform, darkness and darkness cannon entries.
     * Both EP fields are 0.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Fallen Cherub", "hostile",
            640.0, 3_762.0,
            30.0,
            0.0, 0.0,
            List.of("tensura:darkness_transform", "tensura:darkness", "tensura:darkness_cannon",
                    "tensura:acid_shell", "tensura:fire_ball", "tensura:ice_breaker", "tensura:water_jail",
                    "tensura:mud_spears", "tensura:stone_shot", "tensura:thunder_orb",
                    "tensura:magic_resistance", "tensura:darkness_attack_nullification", "tensura:barrier",
                    "tensura:spatial_manipulation"),
            List.of(),
            false, null, 60.0, 0.2, 64.0);

    /**
     * The Cherub's pairs in reverse order. Their midpoints, 210,000 and 167,500, are the magicule
     * and aura caps passed below.
     */
    private static final double[] ENERGY = {205_000.0, 215_000.0, 165_000.0, 170_000.0};

    public FallenCherubEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override protected SentientBossDefinition definition() { return DEF; }
    @Override protected double[] energyRanges()             { return ENERGY; }

    /**
     * Null ends the fallen line here.
     */
    @Override
    @Nullable
    protected EntityType<? extends AbstractAngelLineEntity> ascension() { return null; }

    @Override public int getCurrentEvolutionState() { return 3; }
    @Override public int getMaxEvolutionState()     { return 3; }

    public static AttributeSupplier.Builder createAttributes() {
        return CherubEntity.cherubAttributes(DEF, 210_000.0, 167_500.0);
    }
}
