/*
 * Defines the third stage of the fiend drake line, reached from DREAD_WYVERN. It extends
 * DreadWyvernRace and inherits its guaranteed-elemental flag, but replaces the skill list, the
 * evolution targets, the spirit chance rule and the EP requirement. Its evolution getters branch
 * by route, and its spirit chance favours flame instead of the darkness its parent favours. Its
 * requirement map is built from the EPToAbyssScourge config value.
 */
package com.github.ixrotro.trnightmare.race.custom.FiendDrake;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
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
     * Lets a subclass supply its own stats while keeping this class's overrides; the chain up to
     * FiendDrakeRace fixes the difficulty at HARD.
     */
    protected AbyssScourgeRace(NightmareRaceStats stats) {
        super(stats);
    }
    public AbyssScourgeRace() {
        this(NightmareAttributeStats.ABYSS_SCOURGE);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.BLACK_FLAME_THUNDER.get());
        list.add(ExtraSkills.BLACK_LIGHTNING.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        return list;
    }
    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN));
        return list;
    }
    /**
     * Three branches. Awakening picks LESSER_SHADOW_DRAGON, and the default and harvest festival
     * pick SHATTER_DRAGON, so ABYSS_WING appears only in this list.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.SHATTER_DRAGON));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_WING));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.LESSER_SHADOW_DRAGON));
        return list;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SHATTER_DRAGON);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.LESSER_SHADOW_DRAGON);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SHATTER_DRAGON);
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level){
        if(elemental.equals(Element.FLAME)){
            return level.equals(SpiritualMagic.SpiritLevel.GREATER)?100.0:RaceElementalSpiritsCompat.defaultParentChance(elemental,level)*2.0;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity){
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToAbyssScourge.get());
    }

}
