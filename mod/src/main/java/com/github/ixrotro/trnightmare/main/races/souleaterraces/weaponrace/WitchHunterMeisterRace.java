/*
 * Sets up a witch hunter meister race inside the weapon package, built on MeisterRace with the
 * WITCH_HUNTER_MEISTER stats. It grants six intrinsic skills, lists evolved meister as its only
 * predecessor and death meister as its only successor. It also returns death meister for the
 * default, awakening and harvest festival evolutions. Reaching it takes only the EP amount set
 * under EPToWitchHunterMeister.
 */
package com.github.ixrotro.trnightmare.main.races.souleaterraces.weaponrace;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.MeisterRace;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class WitchHunterMeisterRace extends MeisterRace{
    public WitchHunterMeisterRace(){
        super(NightmareAttributeStats.WITCH_HUNTER_MEISTER);
    }
    /**
     * Should return the list of Intrinsic skills of your Race.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is filled in a fixed order on every call, so a caller changing it does not
        // affect later calls.
        List<TensuraSkill> list = new ArrayList<>();
        list.add((TensuraSkill) ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill) ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill) ExtraSkills.MAGIC_LIGHT_TRANSFORM.get());
        list.add((TensuraSkill) CommonSkills.SELF_REGENERATION.get());
        list.add((TensuraSkill) ExtraSkills.HEAVENLY_EYE.get());
        // The last entry comes from this mod's IntrinsicSkills registry; the rest come from
        // Tensura's skill registries.
        list.add((TensuraSkill) IntrinsicSkills.GODDESS_INCARNATION.get());
        return list;
    }
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // There is no branching here: death meister is the one onward race.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DEATH_MEISTER));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The one predecessor listed is evolved meister.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.EVOLVED_MEISTER));
        return list;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEATH_MEISTER);
    }
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEATH_MEISTER);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEATH_MEISTER);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The requirement map holds only the EPToWitchHunterMeister amount.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToWitchHunterMeister.get());
    }
}
