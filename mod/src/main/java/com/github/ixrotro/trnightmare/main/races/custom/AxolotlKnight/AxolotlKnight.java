/*
 * First knight stage of the axolotl line, reached from the base AXOLOTL race and evolving into
 * ArchAxolotlKnight. It extends AxolotlRace and hands its stat block up through the constructor.
 * Each race hook returns a fixed answer: a fresh skill list, single-entry previous and next
 * evolution lists, one shared target for the default, awakening and harvest-festival paths,
 * water-leaning elemental spirit odds and an EP-only evolution gate taken from config. The higher
 * knight stages subclass it and replace most of these hooks.
 */
package com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class AxolotlKnight extends AxolotlRace {

    /**
     * ArchAxolotlKnight chains to this protected constructor, so each higher stage can hand its
     * own stats to AxolotlRace.
     */
    protected AxolotlKnight(NightmareRaceStats stats) {
        super(stats);
    }

    /**
     * Calls AxolotlRace directly with the knight stat block rather than going through the
     * protected constructor. Both routes end in the same super call.
     */
    public AxolotlKnight() {
        super(NightmareAttributeStats.AXOLOTT_KNIGHT);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new mutable list is built per call, so a caller that edits it does not change what
        // later calls return.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.BODY_ARMOR.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The only earlier stage is the base axolotl race.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Lists ArchAxolotlKnight, the same race that the three single-target evolution methods
        // below return.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ARCH_AXOLOTL_KNIGHT));
        return list;
    }

    /**
     * Default, awakening and harvest-festival evolutions all return ArchAxolotlKnight, so they
     * agree with getNextEvolutions.
     */
    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ARCH_AXOLOTL_KNIGHT);
    }


    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ARCH_AXOLOTL_KNIGHT);
    }


    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ARCH_AXOLOTL_KNIGHT);
    }
    /**
     * Returns true here and at every later stage of this line.
     */
    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // For water, GREATER level gives a fixed 100, while every other level doubles the parent
        // chance: a parent chance of 20 becomes 40.
        if (elemental.equals(Element.WATER)) {
           return level.equals(SpiritualMagic.SpiritLevel.GREATER)?100d:RaceElementalSpiritsCompat.defaultParentChance(elemental,level)*2;
        }
        // Non-water elements keep the parent chance unchanged.
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Ignores previous and entity. The only requirement is the EP amount held in the config
        // entry named for this race, read fresh on each call.
        return NightmareEvolutionHelper.epOnly(
                NightmareRacesConfig.INSTANCE.EPToAxolotlKnight.get()
        );
    }
}
