/*
 * Defines the greater phantom, a LesserPhantomEntity subclass that mirrors GreaterFallenEntity
 * except for its definition strings, one resistance skill and its transform target. The static DEF
 * feeds both definition() and createAttributes(), and the evolution state reads as a fixed 1. When
 * a player names it, onPreNamed queues a transform into ARCH_PHANTOM with that name and owner;
 * nothing else happens on naming.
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

public class GreaterPhantomEntity extends LesserPhantomEntity {

    /**
     * Numeric values match GreaterFallenEntity's definition; the ten-id skill list differs only in
     * spatial_attack_resistance in place of darkness_attack_resistance.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Soldier",
            "hostile",
            80.0, 400.0, 18.0,
            48_000.0, 50_000.0,
            List.of("tensura:fire_lance", "tensura:acid_shell", "tensura:magic_resistance", "tensura:spatial_attack_resistance", "tensura:icicle_shot", "tensura:tornado_blade", "tensura:sleep_mist", "tensura:stone_shot", "tensura:barrier", "tensura:spatial_manipulation" ),
            List.of(),
            false, null, 25.0, 0.2, 64.0
    );

    public GreaterPhantomEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Code that calls definition() on this type gets DEF rather than LesserPhantomEntity's lesser
     * definition.
     */
    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    // ── 6. Evolution ──────────────────────────────────────────────────────────

    /** Increment the evolution state if not already maxed. */
    @Override
    public void evolve() {
        // With the state fixed at 1 by the override below, this writes 2 only when
        // getMaxEvolutionState() is above 1.
        int current = getCurrentEvolutionState();
        if (current < getMaxEvolutionState()) {
            setCurrentEvolutionState(current + 1);
        }
    }

    /**
     * No super call, so LesserAngelEntity's name write and alignment branching never run for this
     * type; a null owner does nothing.
     */
    @Override
    public void onPreNamed(IExistence existence, @Nullable Player owner, Changeable<Double> epGain, Changeable<Double> cost, RequestNamingMenuPacket.NamingType namingType, String name) {
        if (owner != null) {
            switchAlignment(name, owner);
        }
    }

    /**
     * Always targets ARCH_PHANTOM, so the phantom line stays a phantom line after naming.
     */
    private void switchAlignment(String name, Player owner){
        queueTransform(
                NightmareEntityTypes.ARCH_PHANTOM.get(),
                name,
                owner);
    }

    /**
     * Constant 1, independent of any value setCurrentEvolutionState stores.
     */
    @Override
    public int getCurrentEvolutionState() {
        return 1;
    }

    // ── 7. Attributes ─────────────────────────────────────────────────────────

    public static AttributeSupplier.Builder createAttributes() {
        // Both pools get the EP midpoint; for example 48,000 and 50,000 give 49,000.
        double AP = (DEF.minEp() + DEF.maxEp()) / 2;
        double MP = (DEF.minEp() + DEF.maxEp()) / 2;

        // Same layered set as GreaterFallenEntity: base stats from DEF, then the greater tier's
        // flight, knockback, step, presence and regeneration additions.
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.DODGE_STRENGTH, 2.0)
                .add(TensuraAttributes.DODGE_INVULNERABILITY, 2.0)
                .add(TensuraAttributes.CHANT_SPEED, 5.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6F)
                .add(Attributes.FLYING_SPEED, 2.5)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 1.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 5.0)
                .add(TensuraAttributes.MAX_MAGICULE, MP)
                .add(TensuraAttributes.MAX_AURA, AP);
    }
}
