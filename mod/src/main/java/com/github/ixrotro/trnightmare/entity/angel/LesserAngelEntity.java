/*
 * Defines the lesser angel, the entry point of this angel line, whose naming hook chooses which
 * greater form it becomes. On naming it first stores the name on the existence, then, with a
 * player owner, checks TriskelionGrace.isBearer and the owner's alignment. A non-bearer owner of
 * MAJIN alignment sends it to GREATER_FALLEN, CHAOS sends it to GREATER_PHANTOM, and any other
 * alignment, like any bearer, runs the parent's naming handling, queues GREATER_ANGEL and calls
 * evolve(). The static DEF supplies stats and skills to definition() and createAttributes().
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.ability.skill.unique.triskelion.TriskelionGrace;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class LesserAngelEntity extends AbstractAngelLineEntity {

    /**
     * Nine skill ids, including light_transform and holy_attack_resistance, which the fallen and
     * phantom variants replace or drop.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Lesser Angel", "holy",
            50.0, 300.0, 10.0,
            18_000.0, 20_000.0,
            List.of("tensura:light_transform", "tensura:mud_spears", "tensura:self_regeneration", "tensura:icicle_rain", "tensura:ice_breaker", "tensura:thunder_rain", "tensura:magic_resistance", "tensura:holy_attack_resistance", "tensura:spatial_manipulation" ),
            List.of(),
            false, null, 5.0, 0.20, 64.0
    );

    // ── 6. Evolution ──────────────────────────────────────────────────────────

    /** Increment the evolution state if not already maxed. */
    public void evolve() {
        // Reads 0 in this class, so the state becomes 1 when getMaxEvolutionState() is above 0.
        int current = getCurrentEvolutionState();
        if (current < getMaxEvolutionState()) {
            setCurrentEvolutionState(current + 1);
        }
    }

    @Override
    public int getCurrentEvolutionState() {
        // Fixed at 0; the onPreNamed check for state 0 relies on this, and subclasses reporting
        // another state fall to the else branch.
        return 0;
    }

    @Override
    public void onPreNamed(IExistence existence, @Nullable Player owner, Changeable<Double> epGain, Changeable<Double> cost, RequestNamingMenuPacket.NamingType namingType, String name) {
        // Runs before any owner check, so the name is stored and marked dirty even when owner is
        // null and no transform follows.
        existence.setName(name);
        existence.markDirty();
        if (owner != null) {
            // In this class the state is always 0, so for any owner the outcome turns on the
            // bearer check and then on the owner's alignment.
            if(getCurrentEvolutionState() == 0 && !TriskelionGrace.isBearer(owner)){
                if(TensuraStorages.getExistenceFrom(owner).getAlignment() == Alignment.MAJIN) {
                    // MAJIN owner: alignment true and state false select GREATER_FALLEN; the
                    // parent's naming handling and evolve() are skipped.
                    switchAlignment(true, false, name, owner);
                } else if (TensuraStorages.getExistenceFrom(owner).getAlignment() == Alignment.CHAOS) {
                    // CHAOS owner: both flags false select GREATER_PHANTOM, again without the
                    // parent's handling or evolve().
                    switchAlignment(false, false, name, owner);
                } else {
                    // Any other alignment takes the same path as a bearer: parent handling, a
                    // GREATER_ANGEL transform, then evolve().
                    super.onPreNamed(existence, owner, epGain, cost, namingType, name);
                    switchAlignment(false, true, name, owner);
                    evolve();
                }
            } else {
                // Bearers of TriskelionGrace always go to GREATER_ANGEL, whatever their alignment.
                super.onPreNamed(existence, owner, epGain, cost, namingType, name);
                switchAlignment(false, true, name, owner);
                evolve();
            }
        }
    }

    private void switchAlignment(boolean alignment, boolean state, String name, Player owner){
        // state wins over alignment: state true always gives GREATER_ANGEL; only when it is false
        // does alignment pick GREATER_FALLEN (true) or GREATER_PHANTOM (false).
        queueTransform(
                (state ? NightmareEntityTypes.GREATER_ANGEL.get() : (alignment ? NightmareEntityTypes.GREATER_FALLEN.get() : NightmareEntityTypes.GREATER_PHANTOM.get())),
                name,
                owner);
    }

    public LesserAngelEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() { return "textures/humanoids/angels/normal_placeholder.png"; }

    public static AttributeSupplier.Builder createAttributes() {
        // AP and MP share the EP midpoint; for example 18,000 and 20,000 give 19,000.
        double AP = (DEF.minEp() + DEF.maxEp()) / 2;
        double MP = (DEF.minEp() + DEF.maxEp()) / 2;

        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.DODGE_STRENGTH, 2.0)
                .add(TensuraAttributes.DODGE_INVULNERABILITY, 2.0)
                .add(TensuraAttributes.CHANT_SPEED, 5.0)
                .add(TensuraAttributes.MAX_MAGICULE, MP)
                .add(TensuraAttributes.MAX_AURA, AP);
    }
}
