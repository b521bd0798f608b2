package com.github.ixrotro.trnightmare.entity.akashic;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A Tensura {@link CloneEntity} that can host The Star King. Identity is carried
 * by a persistent-NBT marker.
 */
public class StarKingVesselEntity extends CloneEntity {

    /** Persistent-NBT marker: this clone hosts The Star King. */
    public static final String TAG = "trnightmare_star_king_vessel";

    public StarKingVesselEntity(EntityType<? extends CloneEntity> entityType, Level level) {
        super(entityType, level);
    }

    /** Base mob attributes with the vessel's health, damage, armor, speed and follow range. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1500.0)
                .add(Attributes.ATTACK_DAMAGE, 15.0)
                .add(Attributes.ARMOR, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    /** True iff this clone hosts The Star King (persistent marker). */
    public boolean isStarKingVessel() {
        // getBoolean reads false when the key is absent, so an unmarked clone is not a vessel.
        return this.getPersistentData().getBoolean(TAG);
    }

    public void markStarKingVessel() {
        // Persistent data is saved with the entity, so the marker survives unloading and
        // reloading.
        this.getPersistentData().putBoolean(TAG, true);
    }
}
