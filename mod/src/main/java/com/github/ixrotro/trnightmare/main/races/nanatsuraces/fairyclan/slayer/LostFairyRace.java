/*
 * Defines the race that all three of SlayerFairyRace's single-target evolution getters lead to,
 * and ends the chain there. It offers no further evolution and names SLAYER_FAIRY as its only
 * predecessor. Stats and the flight-toggle ability come unchanged from SlayerFairyRace, since none
 * are overridden here; only skills, evolution links and the requirement change.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.slayer;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.slayer.SlayerFairyRace;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Final stage of the slayer line. */
public class LostFairyRace extends SlayerFairyRace {

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // The list is built fresh rather than taken from the parent, so none of SlayerFairyRace's
        // skills carry over: DARKNESS_ATTACK_NULLIFICATION, for example, is not granted, and the
        // resistance form is listed instead.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // An empty list rather than null lets callers iterate the offered evolutions without a
        // null check.
        return new ArrayList<>();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // This is the single predecessor.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.SLAYER_FAIRY));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        // The null is needed here: without this override the parent's getter would return
        // LOST_FAIRY, naming this race as its own evolution. The awakening and harvest festival
        // getters below override for the same reason.
        return null;
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // EP is the only requirement, read from EPToLostFairy on every call. Unlike the Dark and
        // Slayer Fairy stages, there is no fairy-life requirement.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToLostFairy.get());
    }
}
