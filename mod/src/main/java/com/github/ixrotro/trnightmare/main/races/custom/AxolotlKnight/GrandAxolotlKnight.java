/*
 * Third knight stage, reached from ArchAxolotlKnight and evolving into EmperorAxolotlKnight. It
 * extends ArchAxolotlKnight and overrides every hook that class defines, supplying its own skills,
 * neighbouring stages, elemental odds and EP gate. EmperorAxolotlKnight and
 * AxolotlSteelSpiritDragon sit beneath it in the class chain. Evolution targets are resolved
 * through ManasRaceRegistryCompat on each call.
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

public class GrandAxolotlKnight extends ArchAxolotlKnight{

    /**
     * Protected so EmperorAxolotlKnight can push its own stats up through this class to
     * AxolotlRace.
     */
    protected GrandAxolotlKnight(NightmareRaceStats stats) {
        super(stats);
    }

    /**
     * Chains to the protected constructor with the grand-knight stat block.
     */
    public GrandAxolotlKnight() {
        this(NightmareAttributeStats.AXOLOTT_GRAND_KNIGHT);
    }


    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Built fresh without calling super, so the Arch list is not merged in. MAGIC_RESISTANCE
        // is therefore listed again here alongside the pain and spiritual attack resistances.
        List<TensuraSkill> list = new ArrayList<>();

        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ResistanceSkills.PAIN_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());

        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The only earlier stage is ArchAxolotlKnight.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ARCH_AXOLOTL_KNIGHT));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Single next stage, matching the target returned by the three evolution methods below.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.EMPEROR_AXOLOTL_KNIGHT));
        return list;
    }



    /**
     * Default, awakening and harvest-festival evolutions all point to EmperorAxolotlKnight.
     */
    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EMPEROR_AXOLOTL_KNIGHT);
    }


    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EMPEROR_AXOLOTL_KNIGHT);
    }


    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EMPEROR_AXOLOTL_KNIGHT);
    }
    @Override
    public boolean hasGuaranteeElemental() {
        // Returns true, the same as ArchAxolotlKnight.
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.WATER)) {
            // Water at GREATER level is a fixed 100. Water at any other level doubles the parent
            // chance, so 5 becomes 10.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER)?100d:RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        // Any other element returns the parent chance unmodified.
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous, LivingEntity entity
    ) {
        // Ignores previous and entity. The only requirement is the EP in EPToGrandAxolotlKnight,
        // read from the config each time this is called.
        return NightmareEvolutionHelper.epOnly(
                NightmareRacesConfig.INSTANCE.EPToGrandAxolotlKnight.get()
        );
    }
}
