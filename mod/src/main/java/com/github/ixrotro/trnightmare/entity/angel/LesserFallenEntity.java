/*
 * Defines the fallen lesser angel, a LesserAngelEntity subclass with its own definition, texture,
 * skin line and attribute set. It keeps the parent's fixed evolution state of 0 but replaces the
 * parent's alignment-based naming: a player owner always sends it to GREATER_FALLEN.
 * GreaterFallenEntity extends this class and inherits its texture path and skin line, since it
 * overrides neither.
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

public class LesserFallenEntity extends LesserAngelEntity {

    /**
     * Same numbers as LesserAngelEntity's definition; of the nine skill ids, darkness_transform
     * and darkness_attack_resistance take the places of light_transform and
     * holy_attack_resistance.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Fallen Lesser Angel",
            "hostile",
            50.0, 300.0, 10.0,
            18_000.0, 20_000.0,
            List.of("tensura:darkness_transform", "tensura:mud_spears", "tensura:self_regeneration", "tensura:icicle_rain", "tensura:ice_breaker", "tensura:thunder_rain", "tensura:magic_resistance", "tensura:darkness_attack_resistance", "tensura:spatial_manipulation"),
            List.of(),
            false, null, 5.0, 0.20, 64.0
    );

    public LesserFallenEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    // ── 6. Evolution ──────────────────────────────────────────────────────────

    /** Increment the evolution state if not already maxed. */
    @Override
    public void evolve() {
        // getCurrentEvolutionState() is inherited from LesserAngelEntity and returns 0, so this
        // writes 1 when the maximum is above 0.
        int current = getCurrentEvolutionState();
        if (current < getMaxEvolutionState()) {
            setCurrentEvolutionState(current + 1);
        }
    }

    /**
     * Unlike LesserAngelEntity, this does not store the name on the existence or call the parent;
     * the name reaches the new entity only through queueTransform, and a null owner does nothing.
     */
    @Override
    public void onPreNamed(IExistence existence, @Nullable Player owner, Changeable<Double> epGain, Changeable<Double> cost, RequestNamingMenuPacket.NamingType namingType, String name) {
        if (owner != null) {
            switchAlignment(name, owner);
        }
    }

    /**
     * The target is always GREATER_FALLEN, with no alignment or bearer check.
     */
    private void switchAlignment(String name, Player owner){
        queueTransform(
                NightmareEntityTypes.GREATER_FALLEN.get(),
                name,
                owner);
    }

    @Override
    protected String texturePathUnderHumanoids() { return "textures/humanoids/angels/fallen_placeholder.png"; }

    /**
     * Also used by GreaterFallenEntity, which does not override it.
     */
    @Override
    public String skinLine() {
        return "fallen";
    }

    // ── 10. Factory ──────────────────────────────────────────────────────────

    public static AttributeSupplier.Builder createAttributes() {
        // For example, an EP range of 18,000 to 20,000 gives 19,000 for both MAX_AURA and
        // MAX_MAGICULE.
        double AP = (DEF.minEp() + DEF.maxEp()) / 2;
        double MP = (DEF.minEp() + DEF.maxEp()) / 2;

        // Same attribute set as LesserAngelEntity; only the DEF it reads differs.
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.DODGE_STRENGTH, 2.0)
                .add(TensuraAttributes.DODGE_INVULNERABILITY, 2.0)
                .add(TensuraAttributes.CHANT_SPEED, 5.0)
                .add(TensuraAttributes.MAX_MAGICULE, MP)
                .add(TensuraAttributes.MAX_AURA, AP);
    }
}
