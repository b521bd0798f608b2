/*
 * Defines the base axolotl race, whose intrinsic skills come from its config as skill IDs rather
 * than being hard-coded. It can branch to Axolotl Knight or Axolotl Wizard, but every fixed
 * evolution route resolves to the Knight. It also raises elemental spirit chances for water and
 * reports a guaranteed elemental.
 */
package com.github.ixrotro.trnightmare.race.custom.axolotl;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.AxolotlConfig;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.race.custom.InheritedRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class AxolotlRace extends InheritedRace {
    public AxolotlRace() {
        super(Difficulty.HARD);
        applyDefaultAttributeModifiers();
    }

    @Override
    public Alignment getAlignment() {
        return Alignment.DEFAULT;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance ins, LivingEntity entity) {
        // The default, awakening and harvest festival routes all return the Knight. The Wizard
        // listed in getNextEvolutions is therefore reachable only when a next evolution is picked
        // from that list.
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }
    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance ins, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance ins, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance ins, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_WIZARD));
        return list;
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasSkill> intrinsicSkills = new ArrayList<>();

        // Each configured ID is parsed and checked against the skill registry, and an ID with no
        // registered skill is skipped silently. An empty config gives an empty list, and a
        // repeated ID adds the skill twice. ResourceLocation.parse throws on a malformed string,
        // so one badly formed ID fails the whole call instead of being skipped.
        for (String id : getConfig().getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(id))) {
                intrinsicSkills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)));
            }
        }

        return intrinsicSkills;
    }

    public boolean hasGuaranteeElemental(){
        return true;
    }

    public double getElementalSpiritsChance(Element elementalAttribute, SpiritualMagic.SpiritLevel spiritLevel) {
        // For water, a GREATER spirit is fixed at 100 and any other level doubles the default
        // parent chance, so a default of 15 becomes 30. Every other element uses the default
        // chance unchanged.
        if (elementalAttribute.equals(Element.WATER)) {
            return spiritLevel.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elementalAttribute, spiritLevel) * 2;
        }

        return RaceElementalSpiritsCompat.defaultParentChance(elementalAttribute, spiritLevel);
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        // Looked up from ConfigRegistry on every call, so getIntrinsicSkills always reads the
        // AxolotlConfig's current Axolotl entry.
        return ConfigRegistry.getConfig(AxolotlConfig.class).Axolotl;
    }
}
