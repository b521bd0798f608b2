/*
 * Sets up the phantom rank at evolution state 2, which sits beside the Arch Angel and Arch Fallen.
 * It keeps their numbers, attribute bonuses and empty evolve(). It carries the display name
 * "General", a hostile tag, spatial-attack nullification as its resistance entry, and Staff
 * Officer as its next type. Naming only stores and keeps the name.
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ArchPhantomEntity extends GreaterPhantomEntity {

    /**
     * Static definition for every instance, with eleven skill ids and an empty second list. Its
     * numeric values are identical to the other two state-2 ranks.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "General", "hostile",
            150.0, 2_000.0,
            25.0,
            148_000.0, 150_000.0,
            List.of("tensura:acid_shell", "tensura:fire_ball", "tensura:ice_breaker",
                    "tensura:water_jail", "tensura:mud_spears", "tensura:stone_shot", "tensura:thunder_orb",
                    "tensura:magic_resistance", "tensura:spatial_attack_nullification", "tensura:barrier",
                    "tensura:spatial_manipulation"),
            List.of(),
            false, null, 45.0, 0.2, 64.0);

    @Override
    protected SentientBossDefinition definition() { return DEF; }

    public ArchPhantomEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Does nothing, so the evolution state never rises from this rank through evolve().
     */
    @Override public void evolve() {}

    /**
     * Sets and keeps the name without running the parent's alignment-based transform, so naming
     * leaves this entity's type unchanged.
     */
    @Override
    public void onPreNamed(IExistence existence, @Nullable Player owner, Changeable<Double> epGain,
                           Changeable<Double> cost, RequestNamingMenuPacket.NamingType namingType, String name) {
        existence.setName(name);
        keepName(name);
    }

    @Override
    public int getCurrentEvolutionState() { return 2; }

    /**
     * Staff Officer is resolved from the registry each time it is asked for.
     */
    @Override
    @Nullable
    protected EntityType<? extends AbstractAngelLineEntity> ascension() {
        return NightmareEntityTypes.STAFF_OFFICER.get();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The same midpoint feeds both caps. For example, an EP range of 100 to 200 gives 150
        // magicule and 150 aura.
        double AP = (DEF.minEp() + DEF.maxEp()) / 2.0;
        double MP = (DEF.minEp() + DEF.maxEp()) / 2.0;
        // Same bonus values as the other state-2 ranks.
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.DODGE_STRENGTH, 2)
                .add(TensuraAttributes.DODGE_INVULNERABILITY, 2)
                .add(TensuraAttributes.CHANT_SPEED, 5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6f)
                .add(Attributes.FLYING_SPEED, 2.5)
                .add(Attributes.STEP_HEIGHT, 1)
                .add(TensuraAttributes.PRESENCE_SENSE, 2)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 20)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 5)
                .add(TensuraAttributes.MAX_MAGICULE, MP)
                .add(TensuraAttributes.MAX_AURA, AP);
    }
}
