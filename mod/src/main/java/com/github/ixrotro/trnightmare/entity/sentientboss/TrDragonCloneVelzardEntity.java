/*
 * A dragon-clone boss whose base stats come from the VELZARD definition. It gets the frost skill
 * package, and its spell list joins frost() with velzardIce(). It adds no tick behaviour of its
 * own.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrDragonCloneVelzardEntity extends AbstractTrDragonCloneEntity {

    public TrDragonCloneVelzardEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Passes the five VELZARD definition stats in the order that baseAttributes takes them.
        return baseAttributes(
                DragonType.VELZARD.definition().maxHealth(),
                DragonType.VELZARD.definition().armor(),
                DragonType.VELZARD.definition().attackDamage(),
                DragonType.VELZARD.definition().movementSpeed(),
                DragonType.VELZARD.definition().followRange());
    }

    @Override
    public DragonType dragonType() {
        // Returns the same constant that createAttributes reads, so the stats and the type stay in
        // sync.
        return DragonType.VELZARD;
    }

    @Override
    protected void grantSignatureSkills() {
        // Frost-focused crowd-control package for Velzard.
        TrueDragonBossSpells.grantFrost(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // The order of the arguments to with is frost first, then velzardIce.
        return TrueDragonBossSpells.with(
                TrueDragonBossSpells.frost(),
                TrueDragonBossSpells.velzardIce());
    }
}
