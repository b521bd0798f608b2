/*
 * A dragon-clone boss whose base stats come from the VELGRYND definition. It gets the scorch skill
 * package, and its spell list joins scorch() with velgryndFire(). It adds no tick behaviour of its
 * own.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrDragonCloneVelgryndEntity extends AbstractTrDragonCloneEntity {

    public TrDragonCloneVelgryndEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Passes the five VELGRYND definition stats in the order that baseAttributes takes them.
        return baseAttributes(
                DragonType.VELGRYND.definition().maxHealth(),
                DragonType.VELGRYND.definition().armor(),
                DragonType.VELGRYND.definition().attackDamage(),
                DragonType.VELGRYND.definition().movementSpeed(),
                DragonType.VELGRYND.definition().followRange());
    }

    @Override
    public DragonType dragonType() {
        // The stats and the dragon type both point at the same VELGRYND constant, so they stay in
        // sync.
        return DragonType.VELGRYND;
    }

    @Override
    protected void grantSignatureSkills() {
        // Fire-focused pressure package for Velgrynd.
        TrueDragonBossSpells.grantScorch(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // The order of the arguments to with is scorch first, then velgryndFire.
        return TrueDragonBossSpells.with(
                TrueDragonBossSpells.scorch(),
                TrueDragonBossSpells.velgryndFire());
    }
}
