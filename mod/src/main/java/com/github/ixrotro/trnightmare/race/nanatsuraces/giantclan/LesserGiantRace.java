/*
 * Defines the lesser giant race as a DefaultRace of HARD difficulty. Its tunable values come from
 * the LesserGiant section of GiantClanConfig, which is loaded on first use and then cached. The
 * race branches to the giant dancer or the giant warrior, but awakening, default and harvest
 * festival evolution all lead to the giant warrior. It grants a fixed set of resistances and
 * skills and guarantees an elemental spirit, favouring earth: greater earth spirits return 100.0,
 * and other earth spirit chances are twice the shared default.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.giantclan;

import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class LesserGiantRace extends DefaultRace {

    public LesserGiantRace() {
        super(ManasRace.Difficulty.HARD);
        applyDefaultAttributeModifiers();
    }

    /**
     * Cached config section that stays null until getCfg first runs; after that, every call
     * returns the same object without asking ConfigRegistry again.
     */
    private GiantClanConfig.LesserGiant cfg;
    private GiantClanConfig.LesserGiant getCfg(){
        if(cfg==null){
            var c = ConfigRegistry.getConfig(GiantClanConfig.class);
            cfg=c.LesserGiant;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig(){
        return getCfg();
    }

    @Override
    public Alignment getAlignment(){
        return Alignment.DEFAULT;
    }


    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.GIANT_DANCER.get());
        list.add(NeoNightmareRaces.GIANT_WARRIOR.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // No previous evolutions are named here; the answer comes entirely from DefaultRace.
        return super.getPreviousEvolutions(manasRaceInstance, livingEntity);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.EARTH_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.HEAVVY_METAL.get());
        list.add(IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Always the giant warrior, even though getNextEvolutions also offers the giant dancer.
        return NeoNightmareRaces.GIANT_WARRIOR.get();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GIANT_WARRIOR.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GIANT_WARRIOR.get();
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Earth at GREATER level returns 100.0 outright, and earth at any other level doubles the
     * shared default, so a default of 5.0 becomes 10.0. All other elements pass the default
     * through unchanged.
     */
    public double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel spiritLevel) {
        if (element.equals(Element.EARTH)) return spiritLevel.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : (2.0 * RaceElementalSpiritsCompat.defaultParentChance(element, spiritLevel));
        return RaceElementalSpiritsCompat.defaultParentChance(element, spiritLevel);
    }
}
