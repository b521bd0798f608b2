/*
 * Defines the Axolotl Wizard race, an axolotl subtype that can fly, carries water-themed intrinsic
 * skills and has its spirit chances tilted towards water. Evolution targets are looked up through
 * ManasRaceRegistryCompat with NightmareRaces keys. Salamander and Axolotl Knight are offered as
 * next stages, while the default, awakening and harvest-festival hooks each resolve to Axolotl
 * Knight. Its tuning values come from the AxolotlWizard section of the registered AxolotlConfig.
 */
package com.github.ixrotro.trnightmare.main.races.custom.AxolotlWizard;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.AxolotlConfig;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class AxolotlWizardRace extends AxolotlRace {
    /**
     * Returns true unconditionally, with no player state or config consulted.
     */
    public boolean canFly() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fresh list is built on every call and the player argument is ignored, so every Axolotl
        // Wizard gets the same six skills in this order.
        List<TensuraSkill> list = new ArrayList<>();
        list.add((TensuraSkill) ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill) IntrinsicSkills.WATER_BREATHING.get());
        list.add((TensuraSkill) CommonSkills.SELF_REGENERATION.get());
        list.add((TensuraSkill) CommonSkills.HYDRAULIC_PROPULSION.get());
        list.add((TensuraSkill) CommonSkills.WATER_CURRENT_CONTROL.get());
        list.add((TensuraSkill) CommonSkills.WATER_BLADE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Salamander appears only here; none of the three single-target hooks below names it.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.SALAMANDER));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT));
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // Default, awakening and harvest-festival evolution all resolve to the same race, so
        // changing the main line means editing all three methods.
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // Water gets a fixed 100.0 at the greater level and twice the parent default otherwise; a
        // parent default of 12.5 becomes 25.0 for a lesser water spirit, and any other element
        // keeps the unchanged default.
        if (elemental.equals(Element.WATER)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2.0;
        } else {
            return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
        }
    }

    /** The wizard's section of the axolotl config; the later wizard stages return their own. */
    public SalamanderConfig.AxoConfig getConfig() {
        // The config is fetched through ConfigRegistry on each call rather than cached; the
        // returned AxoConfig type is the one declared in SalamanderConfig.
        return ConfigRegistry.getConfig(AxolotlConfig.class).AxolotlWizard;
    }
}
