package com.github.ixrotro.trnightmare.entity.angel;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Base of the mod's humanoid lines that are not angels proper (giants, harpies, ogres, lineages): a
 * player-like body drawn with one texture, and a fixed list of skills granted by each stage.
 */
public abstract class AbstractTrAngelEntity extends PlayerLikeEntity {
    protected AbstractTrAngelEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /** Base attributes shared by every stage; each stage adds its own on top. */
    public static AttributeSupplier.Builder createAttributes(double maxHealth, double attackDamage, double movementSpeed) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, maxHealth)
                .add(Attributes.ATTACK_DAMAGE, attackDamage)
                .add(Attributes.MOVEMENT_SPEED, movementSpeed);
    }

    /** The texture the shared angel renderer draws this entity with. */
    public abstract ResourceLocation angelTexture();

    /** Skill ids ({@code namespace:path}) this stage is granted once. */
    protected abstract List<String> skillIdsForGrant();
}
