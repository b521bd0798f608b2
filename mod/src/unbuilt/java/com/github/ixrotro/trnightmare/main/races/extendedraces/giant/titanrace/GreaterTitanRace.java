/*
 * Defines the greater titan race, the middle stage of the titan line: fixed stats, the majin flag
 * and no intrinsic skills. Titan is its previous stage, and divine titan is both its only next
 * stage and its default. Evolution progress to divine titan is the lower of two capped ratios,
 * scaled to 0 to 100. One ratio is base EP over its configured threshold, and the other is a
 * per-player elemental essence statistic over eight times the configured giant-clan value.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.giant.titanrace;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

public class GreaterTitanRace extends TitanRace {


    @Override
    public double getBaseHealth() {
        // Base health of 4160 is four times titan's 1040, while the attack, speed and spiritual
        // values match titan's.
        return 4160;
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
        // Returns a new empty list, so this stage adds no intrinsic skills of its own.
        List<TensuraSkill> list = new ArrayList<>();
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // This is the same registry key used by getDefaultEvolution, so the only listed next stage
        // is also the default.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_TITAN));
        return list;
    }

    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_TITAN);
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TITAN));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Eight times the configured giant-clan value; with a value of 10 the player needs 80
        // essence.
        double requiredSouls = NightmareRacesConfig.INSTANCE.GiantClanElemental.get()*8;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToGreaterTitan.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        int soulEssenceUsed = 0;

        // Server players and client local players read the same essence statistic, and any other
        // player object counts as 0 essence.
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

        // Guards the divisions below against a zero or negative configured threshold.
        if (requiredSouls <= 0 || epRequired <= 0) return 0.0;

        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Overall progress follows whichever requirement is further behind
        double limitedSoul = soulProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // The result equals the lower capped ratio times 100: 40 of 80 essence with full EP gives
        // min(25, 50) * 2 = 50, so EP beyond the threshold does not raise it.
        return Math.min(limitedSoul, limitedEP) * 2.0;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // EP line first and element line second, one for each gate checked in
        // getEvolutionPercentage.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        return list;
    }
}
