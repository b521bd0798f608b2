/*
 * Defines the Staff Officer, the top of the phantom branch, built on ArchPhantomEntity with its
 * own definition, energy table and attributes. Its evolution state and maximum are both fixed at
 * 3, and ascension() ends the chain. Energy comes from ENERGY through energyRanges() and from the
 * literal passed in createAttributes(), not from DEF.
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Boss of the Angel line, built on {@link ArchPhantomEntity}.
 */
public class StaffOfficerEntity extends ArchPhantomEntity {

    /**
     * The two numbers that sit where the other definitions give their EP range are 0.0 here; this
     * class never reads DEF's EP values, using ENERGY and the createAttributes() literals instead.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Staff Officer",
            "hostile",
            640.0, 3762.0, 30.0,
            0.0, 0.0,
            List.of(
                    "tensura:space_transform",
                    "tensura:space",
                    "tensura:dimension_cutter",
                    "tensura:spatial_domination",
                    "tensura:acid_shell",
                    "tensura:fire_ball",
                    "tensura:ice_breaker",
                    "tensura:water_jail",
                    "tensura:mud_spears",
                    "tensura:stone_shot",
                    "tensura:thunder_orb",
                    "tensura:magic_resistance",
                    "tensura:spatial_attack_nullification",
                    "tensura:barrier",
                    "tensura:spatial_manipulation"
            ),
            List.of(),
            false,
            null,
            60.0, 0.20, 64.0
    );

    // Energy ranges handed to the parent via energyRanges().
    private static final double[] ENERGY = { 185_000, 192_500, 185_000, 192_500 };

    public StaffOfficerEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    /**
     * Returns the shared static array itself, so any change a caller makes to it affects every
     * Staff Officer.
     */
    @Override
    protected double[] energyRanges() {
        return ENERGY;
    }

    /**
     * Staff Officer has no further ascension, so {@code ascension()} returns null.
     */
    @Override
    @Nullable
    protected EntityType<? extends AbstractAngelLineEntity> ascension() {
        return null;
    }

    /** Locked to max state 3. */
    @Override
    public int getMaxEvolutionState() {
        return 3;
    }

    @Override
    public int getCurrentEvolutionState() {
        // Equal to getMaxEvolutionState(), so the state always reads as already maxed.
        return 3;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // 188,750 is the midpoint of the 185,000 to 192,500 range in ENERGY: (185,000 + 192,500) /
        // 2 = 188,750, passed for both energy values.
        return CherubEntity.cherubAttributes(DEF, 188_750, 188_750);
    }
}
