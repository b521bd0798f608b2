/*
 * Sets up the top rank of the holy line. It is fixed at evolution state 3, equal to its maximum,
 * and ascension() returns null. It swaps in its own definition and energy table, and it inherits
 * the Arch Angel's naming and empty evolve(). cherubAttributes holds the stronger bonus set shared
 * with the fallen Cherub, which passes its own magicule and aura caps.
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CherubEntity extends ArchAngelEntity {

    /**
     * Fourteen skill ids, adding the light transform, light and nullification entries to the
     * shared spell set. Both EP fields are 0, and createAttributes passes fixed caps instead of a
     * midpoint.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Cherub", "holy",
            640.0, 3_762.0,
            30.0,
            0.0, 0.0,
            List.of("tensura:light_transform", "tensura:light", "tensura:acid_shell", "tensura:fire_ball",
                    "tensura:ice_breaker", "tensura:water_jail", "tensura:mud_spears", "tensura:stone_shot",
                    "tensura:thunder_orb", "tensura:magic_resistance",
                    "tensura:holy_attack_nullification", "tensura:light_attack_nullification", "tensura:barrier",
                    "tensura:spatial_manipulation"),
            List.of(),
            false, null, 60.0, 0.2, 64.0);

    /**
     * Two pairs. The caps passed in createAttributes are their midpoints: 167,500 from 165,000 and
     * 170,000, and 210,000 from 205,000 and 215,000.
     */
    private static final double[] ENERGY = {165_000.0, 170_000.0, 205_000.0, 215_000.0};

    public CherubEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override protected SentientBossDefinition definition() { return DEF; }
    @Override protected double[] energyRanges()             { return ENERGY; }

    /**
     * Null marks the end of the line: no further type.
     */
    @Override
    @Nullable
    protected EntityType<? extends AbstractAngelLineEntity> ascension() { return null; }

    @Override public int getCurrentEvolutionState() { return 3; }
    @Override public int getMaxEvolutionState()     { return 3; }

    public static AttributeSupplier.Builder createAttributes() {
        return cherubAttributes(DEF, 167_500.0, 210_000.0);
    }

    /**
     * Package-private so FallenCherubEntity can reuse the same bonuses with swapped caps. Compared
     * with the state-2 ranks it adds SCALE and raises dodge, chant speed, knockback resistance,
     * flying speed, presence sense and spiritual regeneration.
     */
    static AttributeSupplier.Builder cherubAttributes(SentientBossDefinition def, double magicule, double aura) {
        return baseAttributes(def.maxHealth(), def.armor(), def.attackDamage(), def.movementSpeed(), def.followRange())
                .add(Attributes.SCALE, 1.0)
                .add(TensuraAttributes.DODGE_STRENGTH, 3)
                .add(TensuraAttributes.DODGE_INVULNERABILITY, 3)
                .add(TensuraAttributes.CHANT_SPEED, 6)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.FLYING_SPEED, 3)
                .add(Attributes.STEP_HEIGHT, 1)
                .add(TensuraAttributes.PRESENCE_SENSE, 3)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 30)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 5)
                .add(TensuraAttributes.MAX_MAGICULE, magicule)
                .add(TensuraAttributes.MAX_AURA, aura);
    }
}
