/*
 * Defines the titan race, the first titan stage after greater giant: fixed stats, the majin flag,
 * abnormal condition resistance as its one intrinsic skill, and greater titan as its only next
 * stage and its default. Evolution progress to greater titan takes the lower of two capped ratios
 * and scales it to 0 to 100. One ratio is base EP over its configured threshold, and the other is
 * a per-player elemental essence statistic over six times the configured giant-clan value. Debug
 * lines go to standard output on each progress query.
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
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class TitanRace extends GreaterGiantRace {


    @Override
    public double getBaseHealth() {
        // Base health of 1040 is the lowest in the titan line, and greater titan multiplies it by
        // four.
        return 1040;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3f;
    }

    @Override
    public float getPlayerSize() {
        return 4f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 5.4f;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.3f;
    }

    @Override
    public double getMovementSpeed() {
        return 0.23f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.67f;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built per call and holds one skill.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());

        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_TITAN));
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The only listed previous stage is greater giant, which is also this class's superclass.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_GIANT));
        return list;
    }

    @Override
    public @Nullable Race getDefaultEvolution(Player player) {
        // Resolves the same key as the single entry returned by getNextEvolutions.
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_TITAN);
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Six times the configured giant-clan value; with a value of 10 the player needs 60
        // essence, below the 80 and 120 needed by the later stages.
        double requiredSouls = NightmareRacesConfig.INSTANCE.GiantClanElemental.get()*6;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToTitan.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        int soulEssenceUsed = 0;

        // Reads the essence statistic from whichever side holds the player, and a player that is
        // neither a server nor a local player keeps the count at 0, which makes the result 0.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssenceUsed = serverPlayer.m_8951_().m_13015_(
                    Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
            );
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssenceUsed = localPlayer.m_108630_().m_13015_(
                    Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
            );
        }

        System.out.println("Soul Essence Used: " + soulEssenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);

        if (requiredSouls <= 0 || epRequired <= 0) return 0.0;

        // Each ratio is capped at 1, so an excess in one requirement never offsets a shortfall in
        // the other.
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Overall progress follows whichever requirement is further behind
        double limitedSoul = soulProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // Worked case: 30 of 60 essence and 25% of the EP gives min(25, 12.5) * 2 = 25.
        return Math.min(limitedSoul, limitedEP) * 2.0;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // The keys are listed EP first, then element, in the same order as the two gates in
        // getEvolutionPercentage.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        return list;
    }
}
