/*
 * Defines Abyss Scourge, the third stage of the fiend drake line, reached from Dread Wyvern and
 * branching to Shatter Dragon, Abyss Wing or Lesser Shadow Dragon. It subclasses DreadWyvernRace,
 * so it keeps the HARD difficulty and the guaranteed elemental flag from that chain. It replaces
 * the skills, evolution targets and EP requirement, and its spirit chances favour flame instead of
 * darkness. Race lookups go through ManasRaceRegistryCompat using NightmareRaces keys.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbyssScourgeRace extends DreadWyvernRace {
    /**
     * Protected so a further subclass can supply its own stat table while reusing this race's
     * overrides.
     */
    protected AbyssScourgeRace(NightmareRaceStats stats) {
        super(stats);
    }
    public AbyssScourgeRace() {
        // The public no-arg form binds the ABYSS_SCOURGE stat table.
        this(NightmareAttributeStats.ABYSS_SCOURGE);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Built from scratch rather than from the superclass list, so Dread Wyvern's resistances
        // and Black Flame are not in it; Black Flame Thunder comes from the mod's own
        // IntrinsicSkills registry, not Tensura's.
        List<TensuraSkill> list = new ArrayList<>();
        list.add((TensuraSkill) IntrinsicSkills.BLACK_FLAME_THUNDER.get());
        list.add((TensuraSkill) ExtraSkills.BLACK_LIGHTNING.get());
        list.add((TensuraSkill) ExtraSkills.ULTRASPEED_REGENERATION.get());
        return list;
    }

    @Override
    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Dread Wyvern is the only listed predecessor, matching that race's single next evolution.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Shatter Dragon is also the default and harvest-festival target, Lesser Shadow Dragon is
        // the awakening target, and Abyss Wing is named by none of the single-target hooks.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.SHATTER_DRAGON));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_WING));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.LESSER_SHADOW_DRAGON));
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // Overridden so the default path does not inherit Dread Wyvern's, which names this race.
        return ManasRaceRegistryCompat.get(NightmareRaces.SHATTER_DRAGON);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        // Awakening is the one hook that differs from the other two.
        return ManasRaceRegistryCompat.get(NightmareRaces.LESSER_SHADOW_DRAGON);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SHATTER_DRAGON);
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // Unlike its darkness-favouring parents, this stage fixes greater flame at 100.0 and
        // doubles the flame chance at other levels, so a default of 10.0 becomes 20.0; darkness
        // now falls through to the plain parent default.
        if (elemental.equals(Element.FLAME)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2.0;
        } else {
            return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
        }
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP threshold is read from the EPToAbyssScourge config entry on each call; the
        // previous race instance and the entity are not consulted.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToAbyssScourge.get());
    }

}
