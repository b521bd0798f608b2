/*
 * Defines an evolved oni race on DivineOniRace with fixed stat overrides, two earlier races and an
 * evolution gate. Unlike a single-resistance setup, it grants two intrinsic skills: a flame
 * nullification resistance and an extra skill. getEvolutionPercentage checks three essence-item
 * statistics against configured minimums. Only when all pass does it return base EP as a
 * percentage of a configured EP target.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.ogre.DivineOniRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class ElementalSoulFlameOniRace extends DivineOniRace {

    @Override
    public double getBaseHealth() {
        return 8000.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8.5D;
    }

    @Override
    public float getPlayerSize() {
        return 2.0F;
    }
    @Override
    public double getBaseAttackDamage() {
        return 15.0F;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.0F;
    }

    @Override
    public double getKnockbackResistance() {
        return 500;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0D);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    /**
     * A new list per call, holding two entries in order: the flame attack nullification
     * resistance, then the BLACK_FLAME extra skill; callers may change it without affecting later
     * calls.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        skills.add(ExtraSkills.BLACK_FLAME.get());
        return skills;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> races = new ArrayList<>();
        races.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_ONI.getId()));
        races.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_FIGHTER.getId()));
        return races;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    public double getEvolutionPercentage(Player player) {
        // Statistics are read only from a ServerPlayer, so any other Player instance receives 0
        // without further checks.
        if (!(player instanceof ServerPlayer)){ return 0D; }

        ServerPlayer serverPlayer = (ServerPlayer) player;
        int soulUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        int zaneUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        int elderUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
        // Requirements are config doubles and the int counts are widened to compare, so a count
        // equal to the requirement passes: a requirement of 10 accepts 10 and rejects 9.
        double soulReq = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
        double zaneReq = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
        double elderReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
        // EP progress only counts once every essence requirement is met
        if (soulUsed < soulReq || zaneUsed < zaneReq || elderUsed < elderReq) {
            return 0D;
        }

        // The result is base EP times 100 over the configured target, with no clamp: 150000 EP
        // against 300000 gives 50, and 600000 EP gives 200.
        return (TensuraPlayerCapability.getBaseEP(player) * 100D) / NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get();
    }
}
