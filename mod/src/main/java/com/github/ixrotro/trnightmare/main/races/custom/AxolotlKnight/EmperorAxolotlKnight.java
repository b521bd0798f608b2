/*
 * Fourth knight stage, reached from GrandAxolotlKnight and evolving into AxolotlSteelSpiritDragon.
 * It extends GrandAxolotlKnight and replaces its skill list, its evolution neighbours and its EP
 * gate. Each answer is fixed, and evolution targets are looked up through ManasRaceRegistryCompat
 * at call time. AxolotlSteelSpiritDragon extends this class, so any hook it does not override,
 * including the forward evolution methods, resolves here.
 */
package com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class EmperorAxolotlKnight extends GrandAxolotlKnight{

    /**
     * AxolotlSteelSpiritDragon uses this protected constructor to supply its own stats.
     */
    protected EmperorAxolotlKnight(NightmareRaceStats stats) {
        super(stats);
    }

    /**
     * Chains to the protected constructor with the emperor-knight stat block.
     */
    public EmperorAxolotlKnight() {
        this(NightmareAttributeStats.AXOLOTT_EMPEROR_KNIGHT);
    }


    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The only earlier stage is GrandAxolotlKnight.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GRAND_AXOLOTL_KNIGHT));
        return list;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Replaces the Grand list rather than extending it. This stage gets a thermal
        // nullification plus two resistances, and none of the Grand skills.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Single next stage, the same race the three evolution methods below return.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON));
        return list;
    }


    /**
     * Default, awakening and harvest-festival evolutions all return AxolotlSteelSpiritDragon, so
     * the path taken does not change the target.
     */
    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON);
    }


    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON);
    }


    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON);
    }
    @Override
    public boolean hasGuaranteeElemental() {
        // Returns true here as in every other stage of the line.
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.WATER)) {
            // For water, GREATER gives a fixed 100 and other levels double the parent chance: a
            // parent chance of 25 becomes 50.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER)?100d:RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        // Non-water elements get the parent chance unchanged.
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous, LivingEntity entity
    ) {
        // Requires only EP, using the amount in EPToEmperorAxolotlKnight read on each call. The
        // previous and entity arguments do not affect the result.
        return NightmareEvolutionHelper.epOnly(
                NightmareRacesConfig.INSTANCE.EPToEmperorAxolotlKnight.get()
        );
    }
}
