/*
 * Sets up the first evolution state reached by naming in the angel line. Naming with an owner
 * picks one of three state-2 types from the owner's alignment and queues a transform into it. A
 * null owner only records the name. The definition and attribute builder give this rank weaker
 * stats than the state-2 ranks.
 */
package com.github.ixrotro.trnightmare.entity.angel;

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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * getCurrentEvolutionState is fixed at 1 here, so the state-1 branch in onPreNamed applies to
 * every direct instance.
 */
public class GreaterAngelEntity extends LesserAngelEntity {

    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Greater Angel", "holy",
            80.0, 400.0,
            18.0,
            48_000.0, 50_000.0,
            List.of("tensura:fire_lance", "tensura:acid_shell", "tensura:magic_resistance",
                    "tensura:holy_attack_resistance", "tensura:icicle_shot", "tensura:tornado_blade",
                    "tensura:sleep_mist", "tensura:stone_shot", "tensura:barrier", "tensura:spatial_manipulation"),
            List.of(),
            false, null, 25.0, 0.2, 64.0);

    public GreaterAngelEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void evolve() {
        // Steps by one only while below the maximum, so a call at the maximum does nothing.
        int current = this.getCurrentEvolutionState();
        if (current < this.getMaxEvolutionState()) {
            this.setCurrentEvolutionState(current + 1);
        }
    }

    @Override
    public void onPreNamed(IExistence existence, @Nullable Player owner, Changeable<Double> epGain,
                           Changeable<Double> cost, RequestNamingMenuPacket.NamingType namingType, String name) {
        // The name and the dirty mark are applied before the owner check, so they happen even when
        // the owner is null.
        existence.setName(name);
        existence.markDirty();
        // Without an owner no alignment can be read, so no transform is queued.
        if(owner != null) {
            // The owner's alignment matters only at state 1, this rank. MAJIN leads to the fallen
            // form and CHAOS to the phantom form, and neither path runs the parent naming step or
            // evolve().
            if (this.getCurrentEvolutionState() == 1) {
                // The owner's alignment is fetched separately for each comparison, and any
                // alignment other than MAJIN or CHAOS falls through to the holy path.
                if (TensuraStorages.getExistenceFrom(owner).getAlignment() == Alignment.MAJIN) {
                    switchAlignment(true, false, name, owner);
                } else if (TensuraStorages.getExistenceFrom(owner).getAlignment() == Alignment.CHAOS) {
                    switchAlignment(false, false, name, owner);
                } else {
                    // On the holy path the parent's naming runs first, then the transform to Arch
                    // Angel is queued, then evolve() is called.
                    super.onPreNamed(existence, owner, epGain, cost, namingType, name);
                    switchAlignment(false, true, name, owner);
                    evolve();
                }
            }else{
                // At any state other than 1 the holy path is taken whatever the owner's alignment.
                super.onPreNamed(existence, owner, epGain, cost, namingType, name);
                switchAlignment(false, true, name, owner);
                evolve();
            }
        }
    }

    // Holy leads to the Arch Angel, fallen to the Fallen Arch Angel, anything else to the Arch Phantom.
    private void switchAlignment(boolean fallen, boolean holy, String name, Player owner) {
        // holy is tested before fallen, so passing true for both still picks the Arch Angel. The
        // chosen name and owner go along with the target type.
        this.queueTransform(holy ? NightmareEntityTypes.ARCH_ANGEL.get() : fallen ? NightmareEntityTypes.ARCH_FALLEN.get() : NightmareEntityTypes.ARCH_PHANTOM.get(), name, owner);
    }

    @Override protected SentientBossDefinition definition() { return DEF; }
    @Override public int getCurrentEvolutionState() { return 1; }

    /**
     * Same shape as the state-2 builders, but with presence sense 1 and spiritual regeneration 10.
     * Aura and magicule caps are both the EP midpoint; for example, 100 to 200 gives 150.
     */
    public static AttributeSupplier.Builder createAttributes() {
        double AP = (DEF.minEp() + DEF.maxEp()) / 2.0;
        double MP = (DEF.minEp() + DEF.maxEp()) / 2.0;
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.DODGE_STRENGTH, 2)
                .add(TensuraAttributes.DODGE_INVULNERABILITY, 2)
                .add(TensuraAttributes.CHANT_SPEED, 5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6f)
                .add(Attributes.FLYING_SPEED, 2.5)
                .add(Attributes.STEP_HEIGHT, 1)
                .add(TensuraAttributes.PRESENCE_SENSE, 1)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 5)
                .add(TensuraAttributes.MAX_MAGICULE, MP)
                .add(TensuraAttributes.MAX_AURA, AP);
    }

}
