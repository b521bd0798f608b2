/*
 * Defines the base salamander race, set to HARD difficulty. Its default, awakening and harvest
 * festival evolutions all lead to the assassin, while the list of next evolutions offers both the
 * assassin and the warlock. Settings come from the Salamander section of SalamanderConfig through
 * getConfig. getIntrinsicSkills calls that method virtually, so a subclass that overrides
 * getConfig gets its own section's skills from the same loading code. Elemental spirit chances
 * favour flame over every other element.
 */
package com.github.ixrotro.trnightmare.race.custom.salamander;

import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.race.custom.InheritedRace;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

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

public class SalamanderRace extends InheritedRace {

    /**
     * Subclass constructors reach this through an implicit super() call, so they inherit the HARD
     * difficulty.
     */
    public SalamanderRace() {
        super(ManasRace.Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public Alignment getAlignment() {return Alignment.DEFAULT;}

    /**
     * The warlock appears only in getNextEvolutions; none of the three single-target getters
     * returns it.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_ASSASSIN.get();
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_ASSASSIN.get();
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_ASSASSIN.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_ASSASSIN.get());
        list.add(NeoNightmareRaces.SALAMANDER_WARLOCK.get());
        return list;
    }


    /**
     * Each configured id string is parsed into a ResourceLocation and looked up. Ids missing from
     * the skill registry are skipped without error, and an id listed twice yields the skill twice.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        getConfig().getIntrinsicSkills().forEach(id -> {if(SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(id)))
            skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)));});
        return skills;
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * FLAME at GREATER level returns a flat 100. FLAME at any other level doubles the default
     * parent chance, so a default of 10 becomes 20. Every other element passes the default through
     * unchanged.
     */
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if(elemental.equals(Element.FLAME)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : (RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2);
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }
    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        return (ConfigRegistry.getConfig(SalamanderConfig.class)).Salamander;
    }

}
