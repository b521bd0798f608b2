/*
 * Final demon race branching from HIGH_CLASS_DEMON. It has no next evolutions and returns null for
 * the default, awakening and harvest festival evolutions. Its intrinsic skills are a fixed five
 * plus a randomly chosen unique skill. Its evolution requirement is EP only, read from the
 * EpToHellRizer config value, while majin status and other traits come from HighClassDemonRace.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.commandment;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.HighClassDemonRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;


public class HellRizerRace extends HighClassDemonRace {

    public HellRizerRace() {
        // Passes the HELL_RIZER stats through HighClassDemonRace's protected constructor, so the
        // high demon's HIGH_DEMON stats are not used.
        super(NightmareAttributeStats.HELL_RIZER);

    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();

        // These five fixed skills are the same as TenCommandmentRace's list; only the random
        // unique skill below differs.
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
        skills.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());

        // one in three chance each for Murderer or Greed, otherwise no unique skill
        Random rng = new Random();
        // nextInt(3) yields 0, 1 or 2. The value 2 matches no case, and the switch has no default
        // branch.
        int i = rng.nextInt(3);
        switch (i) {
            case 0 -> skills.add(UniqueSkills.MURDERER.get());
            case 1 -> skills.add(UniqueSkills.GREED.get());
        }

        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // This empty list, together with the null getters below, makes this race the end of its
        // line.
        return new ArrayList<>();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> evolutions = new ArrayList<>();
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.HIGH_CLASS_DEMON));
        return evolutions;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // Replaces the inherited DEMON_KNIGHT with null. Awakening and harvest festival are also
        // overridden to null, so none of the three leads to another race.
        return null;
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Unlike the parent, which requires EP plus 2.0 through epAndDemonSouls, this race uses
        // epOnly with the EpToHellRizer value.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EpToHellRizer.get());
    }
}
