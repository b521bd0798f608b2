/*
 * Third tier of the demon line, reached from MID_CLASS_DEMON, with four possible next races and
 * DEMON_KNIGHT as the default. It extends MidClassDemonRace, whose awakening and harvest festival
 * getters call getDefaultEvolution. Because of that, both of those also resolve to DEMON_KNIGHT
 * here without being overridden. Its evolution requirement uses an EP value from config together
 * with a higher second argument than the mid tier uses.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;


public class HighClassDemonRace extends MidClassDemonRace {

    public HighClassDemonRace() {
        // This public path is for the high demon itself; it passes the HIGH_DEMON stats up through
        // MidClassDemonRace's protected constructor.
        super(NightmareAttributeStats.HIGH_DEMON);
    }

    //for subclass races like hell rizer and ten commandment
    protected HighClassDemonRace(NightmareRaceStats stats) {
        super(stats);
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Returns only these five skills; this method does not merge in the mid-class or
        // lower-class lists.
        List<TensuraSkill> skills = new ArrayList<>();

        skills.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        skills.add(ExtraSkills.BLACK_FLAME.get());
        skills.add(ExtraSkills.INFINITE_REGENERATION.get());
        skills.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        skills.add(IntrinsicSkills.HELLBLAZE.get());

        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> evolutions = new ArrayList<>();
        // The list order is DEMON_KNIGHT, ROYAL_DEMON, TEN_COMMANDMENT, HELL_RIZER, and each entry
        // is looked up through ManasRaceRegistryCompat on every call.
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KNIGHT));
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.ROYAL_DEMON));
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.TEN_COMMANDMENT));
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.HELL_RIZER));
        return evolutions;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> evolutions = new ArrayList<>();
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.MID_CLASS_DEMON));
        return evolutions;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // MidClassDemonRace routes awakening and harvest festival through this method, so changing
        // it changes those two results as well.
        return ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KNIGHT);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Uses the EpToHighDemon config value with 2.0 as the second argument, twice the 1.0 that
        // MidClassDemonRace passes, and reads neither the previous race nor the entity.
        // TenCommandmentRace inherits this requirement unchanged.
        return NightmareEvolutionHelper.epAndDemonSouls(NightmareRacesConfig.INSTANCE.EpToHighDemon.get(), 2.0);
    }
}
