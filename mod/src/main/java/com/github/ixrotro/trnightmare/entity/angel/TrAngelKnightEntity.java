/*
 * Defines the angel knight summon, which passes AbstractTrAngelEntity its attribute numbers and
 * takes its texture and granted skill ids from AngelSummonHelper. It also returns true from
 * blocksHarmfulEffects().
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.util.AngelSummonHelper;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrAngelKnightEntity extends AbstractTrAngelEntity {

    public TrAngelKnightEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The three values go to the parent's builder, which decides which attribute each one
        // sets.
        return AbstractTrAngelEntity.createAttributes(200F, 12, 0.28);
    }



    @Override
    public ResourceLocation angelTexture() { return AngelSummonHelper.ANGEL_TEXTURE; }

    @Override
    protected List<String> skillIdsForGrant() {
        // The skill list is shared through AngelSummonHelper rather than defined here.
        return AngelSummonHelper.ANGEL_KNIGHT_SKILL_IDS;
    }

    @Override
    protected boolean blocksHarmfulEffects() {
        return true;
    }
}
