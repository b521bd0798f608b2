/*
 * Defines the divine titan race stage: fixed base stats, the majin and divine flags, three
 * intrinsic skills, and greater titan as its only listed previous stage. Evolution progress
 * combines two gates and reports the lower one as a percentage from 0 to 100. One gate is base EP
 * against a configured threshold. The other is a per-player elemental essence statistic against
 * twelve times the configured giant-clan value. A separate ability method flips two player ability
 * flags together and plays a sound at the player's position.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.giant.titanrace;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.GreaterGiantRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class DivineTitanRace extends GreaterGiantRace {
    @Override
    public double getBaseHealth() {
        // Base health of 10000 is the largest in the titan line; greater titan uses 4160 and titan
        // 1040.
        return 10000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8.8f;
    }

    @Override
    public float getPlayerSize() {
        return 4f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 18.5f;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.5f;
    }

    @Override
    public double getMovementSpeed() {
        return 0.24f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.66f;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public boolean isDivine() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fresh list is built on every call, so changing one result does not affect later calls.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // Resolves the greater titan race from the shared race registry by its key, and the list
        // holds only this one entry.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_TITAN));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
            // The essence threshold is twelve times the configured giant-clan value, against eight
            // for greater titan and six for titan; with a value of 10 the player needs 120.
            double requiredSouls = NightmareRacesConfig.INSTANCE.GiantClanElemental.get() *12;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToDivineTitan.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        int essenceUsed = 0;

        // The essence count is a per-player statistic keyed on the elemental essence item, read
        // through the server player on the server or the local player on the client, and any other
        // player object leaves it at 0. Unlike the other titan stages, the client branch also
        // needs a check on the player's level to pass.
        if (player instanceof ServerPlayer serverPlayer) {
            essenceUsed = serverPlayer.m_8951_().m_13015_(
                    Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
            );
        } else if (player.m_9236_().m_5776_() && player instanceof LocalPlayer localPlayer) {
            essenceUsed = localPlayer.m_108630_().m_13015_(
                    Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
            );
        }

        // Both lines print to standard output on every call.
        System.out.println("Elemental Essence Used: " + essenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);

        // Returning early keeps the divisions below from running with a zero or negative divisor.
        if (requiredSouls <= 0 || epRequired <= 0) return 0.0;

        // The int count is divided by a double, so the ratio keeps its fraction, and capping it at
        // 1 stops surplus essence from making up for missing EP.
        double soulProgress = Math.min(essenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Overall progress follows whichever requirement is further behind
        double limitedSoul = soulProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // Scaling by 50 and then doubling gives the lower ratio times 100: 60 of 120 essence and
        // 80% of the EP gives min(25, 40) * 2 = 50.
        return Math.min(limitedSoul, limitedEP) * 2.0;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // EP comes first and element second, one line for each gate checked in
        // getEvolutionPercentage.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        return list;
    }

    // Toggles flight for players that are neither spectating nor in creative mode
    public void raceAbility(Player entity) {
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level level = entity.m_9236_();
            // The first flag alone picks the branch, and both flags are always set to the same
            // value, so flags that start out different both end as the negation of the first.
            if (entity.m_150110_().f_35936_) {
                (entity.m_150110_()).f_35936_ = false;
                (entity.m_150110_()).f_35935_ = false;
                entity.m_6885_();
                // The same sound plays at the player's position whether the flags are switched off
                // or on.
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                (entity.m_150110_()).f_35936_ = true;
                (entity.m_150110_()).f_35935_ = true;
                entity.m_6885_();
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }

    }
}
