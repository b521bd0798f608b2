/*
 * Defines the ancestral stage of the four-armed giant line, between FOUR_ARMED_GIANT and
 * DIVINE_GIANT. Its stat overrides replace those of FourArmedGiantRace, while knockback resistance
 * and jump height are inherited from it unchanged. Awakening and harvest-festival evolutions
 * delegate to getDefaultEvolution, so a subclass that overrides the default changes all three.
 * getEvolutionPercentage combines an elemental-essence statistic and base EP against config
 * thresholds into a value from 0 to 100. getRequirementsForRendering lists the two matching
 * requirement keys.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.giant.fourarmrace;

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

import org.jetbrains.annotations.Nullable;

public class AncestralGiantRace extends FourArmedGiantRace {
    @Override
    public double getBaseHealth() {
        return 4160D;

    }
    @Override
    public double getSpiritualHealthMultiplier(){
        return 3D;
    }
    @Override
    public float getPlayerSize() {
        return 4.5F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 8f;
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
        return 0.67F;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // The list is empty and super is not called, so this stage adds no intrinsic skills.
        // FourArmedGiantRace's three skills are not repeated here.
        List<TensuraSkill> list = new ArrayList<>();
        return list;
    }
    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_GIANT));
        return list;
    }
    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FOUR_ARMED_GIANT));
        return list;
    }
    @Override
    @Nullable
    public Race getDefaultEvolution(Player player){
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_GIANT);
    }
    @Override
    @Nullable
    public Race getAwakeningEvolution(Player player){
        // This uses a virtual call rather than a fixed lookup, so DivineGiantRace's override of
        // getDefaultEvolution also changes what this returns for that class.
        return getDefaultEvolution(player);
    }
    @Override
    @Nullable
    public Race getHarvestFestivalEvolution(Player player){
        return getDefaultEvolution(player);
    }
    @Override
    public double getEvolutionPercentage(Player player) {
        // The soul requirement is four times the shared GiantClanElemental setting. For example, a
        // setting of 10 requires 40.
        double requiredSouls = NightmareRacesConfig.INSTANCE.GiantClanElemental.get() * 4;
        double epRequired    = NightmareRacesConfig.INSTANCE.EPToAncestralGiant.get();
        double currentEP     = TensuraPlayerCapability.getBaseEP(player);

        int soulEssenceUsed = 0;
        // The essence count is read from the player's statistics for the ELEMENTAL_ESSENCE item,
        // using the server or local player's copy. Any other Player subtype leaves the count at 0,
        // so the result is 0.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssenceUsed = serverPlayer.m_8951_()
                    .m_13015_(Stats.f_12982_
                            .m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        } else if (player instanceof LocalPlayer local) {
            soulEssenceUsed = local.m_108630_()
                    .m_13015_(Stats.f_12982_
                            .m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        }

        System.out.println("Soul Essence Used: " + soulEssenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);

        // This guard avoids dividing by zero or a negative threshold when either config value is
        // not positive. The prints above still run first.
        if (requiredSouls <= 0 || epRequired <= 0) {
            return 0;
        }

        // Overall progress follows whichever requirement lags behind
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress   = Math.min(currentEP / epRequired, 1.0);
        double limitedSoul  = soulProgress * 50;
        double limitedEP    = epProgress * 50;
        // soulEssenceUsed is an int divided by a double, so no truncation occurs. Example: 20 of
        // 40 souls gives 0.5, and 150000 of 100000 EP is capped at 1.0. That yields 25 and 50, the
        // minimum 25 doubled gives 50, and the result stays within 0 to 100.
        return Math.min(limitedSoul, limitedEP)*2;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // One component is built per key, in display order: the EP requirement first, then the
        // element requirement.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        return list;
    }

}
