/*
 * Defines the phantom lesser angel, a LesserAngelEntity subclass with its own definition, texture,
 * skin line and attribute set. It inherits the fixed evolution state of 0 but replaces the
 * parent's naming logic: a player owner always sends it to GREATER_PHANTOM, with no alignment
 * check. GreaterPhantomEntity extends it and reuses its texture path and skin line.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class LesserPhantomEntity extends LesserAngelEntity {

    /**
     * Eight skill ids: the lesser angel's list without light_transform, with
     * spatial_attack_resistance in place of holy_attack_resistance.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Phantom",
            "hostile",
            50.0, 300.0, 10.0,
            18_000.0, 20_000.0,
            List.of("tensura:mud_spears", "tensura:self_regeneration", "tensura:icicle_rain", "tensura:ice_breaker", "tensura:thunder_rain", "tensura:magic_resistance", "tensura:spatial_attack_resistance", "tensura:spatial_manipulation" ),
            List.of(),
            false, null, 5.0, 0.20, 64.0
    );

    public LesserPhantomEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    // ── 6. Evolution ──────────────────────────────────────────────────────────

    /** Increment the evolution state if not already maxed. */
    @Override
    public void evolve() {
        // The inherited state reads 0, so this writes 1 when getMaxEvolutionState() is above 0.
        int current = getCurrentEvolutionState();
        if (current < getMaxEvolutionState()) {
            setCurrentEvolutionState(current + 1);
        }
    }

    /**
     * Skips the parent's name write and branching; the name travels only in the queued transform,
     * and nothing happens without an owner.
     */
    @Override
    public void onPreNamed(IExistence existence, @Nullable Player owner, Changeable<Double> epGain, Changeable<Double> cost, RequestNamingMenuPacket.NamingType namingType, String name) {
        if (owner != null) {
            switchAlignment(name, owner);
        }
    }

    private void switchAlignment(String name, Player owner){
        // Always GREATER_PHANTOM, so naming never moves a phantom into the fallen or angel branch.
        queueTransform(
                NightmareEntityTypes.GREATER_PHANTOM.get(),
                name,
                owner);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() { return "textures/humanoids/angels/phantom_placeholder.png"; }

    /**
     * GreaterPhantomEntity inherits this value unchanged.
     */
    @Override
    public String skinLine() {
        return "phantom";
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Both pools take the EP midpoint; for example 18,000 and 20,000 give 19,000.
        double AP = (DEF.minEp() + DEF.maxEp()) / 2;
        double MP = (DEF.minEp() + DEF.maxEp()) / 2;

        // Identical structure to the lesser angel and lesser fallen sets, so tuning one tier
        // usually means editing all three.
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.DODGE_STRENGTH, 2.0)
                .add(TensuraAttributes.DODGE_INVULNERABILITY, 2.0)
                .add(TensuraAttributes.CHANT_SPEED, 5.0)
                .add(TensuraAttributes.MAX_MAGICULE, MP)
                .add(TensuraAttributes.MAX_AURA, AP);
    }
}
