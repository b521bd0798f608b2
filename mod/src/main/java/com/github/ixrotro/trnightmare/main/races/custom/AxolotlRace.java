/*
 * Defines a hard-difficulty starting race on the AXOLOTT attribute stats that grants water-themed
 * intrinsic skills and offers salamander, knight and wizard evolutions, with the knight as the
 * target of every single-race evolution query. Elemental spirit odds favour water over other
 * elements. Each tick it checks whether the entity is both burning and poisoned, and if so
 * replaces the entity's current race with a salamander variant chosen by the class of the race it
 * currently holds.
 */
package com.github.ixrotro.trnightmare.main.races.custom;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.AxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlWizard.AxolotlWizardRace;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class AxolotlRace extends NightmareDefaultRace {
    /**
     * Lets subclasses keep the HARD difficulty and this class's overrides while supplying their
     * own stat block.
     */
    protected AxolotlRace(NightmareRaceStats stats) {
        super(ManasRace.Difficulty.HARD, stats);
    }
    public AxolotlRace() {
        this(NightmareAttributeStats.AXOLOTT);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player oldPlayer) {
        // A new list is built on every call, so changing the returned list has no effect on later
        // calls.
        List<TensuraSkill> skills = new ArrayList<>();
        //resistance
        skills.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        //core
        skills.add(IntrinsicSkills.WATER_BREATHING.get());
        skills.add(IntrinsicSkills.ABSORB_DISSOLVE.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());
        //intrinsic
        skills.add(CommonSkills.HYDRAULIC_PROPULSION.get());
        skills.add(CommonSkills.WATER_CURRENT_CONTROL.get());
        skills.add(CommonSkills.WATER_BLADE.get());
        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player oldPlayer) {
        // The order is SALAMANDER, then AXOLOTL_KNIGHT, then AXOLOTL_WIZARD; SalamanderRace
        // repeats the last two in the same order.
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.SALAMANDER));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_WIZARD));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player oldPlayer) {
        // Default, awakening and harvest festival evolutions all resolve to AXOLOTL_KNIGHT, so
        // retargeting the knight means editing all three methods.
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player oldPlayer) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player oldPlayer) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public  double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel level) {
        // Water at GREATER level returns a flat 100, and water at any other level returns twice
        // the parent chance, e.g. a parent chance of 15 becomes 30; every other element keeps the
        // parent chance unchanged.
        if (element.equals(Element.WATER))
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100d
                    : RaceElementalSpiritsCompat.defaultParentChance(element, level)*2;

        return RaceElementalSpiritsCompat.defaultParentChance(element, level);
    }

    /**
     * Returns true unconditionally, for every race instance and entity.
     */
    public boolean canTick(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return true;
    }

    // Burning while poisoned turns the axolotl line into the matching salamander race.
    public void onTick(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // All three checks must pass in the same tick (on fire, under the poison effect, holding a
        // race); otherwise the race is left as it is.
        if(livingEntity.isOnFire()){
            if(livingEntity.hasEffect(MobEffects.POISON)){
                if(RaceAPI.getRaceFrom(livingEntity).getRace().isPresent()){
                    // The class checks use the race read from the entity, not manasRaceInstance,
                    // so they test whatever race the entity holds at this moment.
                    ManasRace previous = RaceAPI.getRaceFrom(livingEntity).getRace().get().getRace();
                    if(previous instanceof AxolotlKnight){
                        RaceAPI.getRaceFrom(livingEntity).setRace(NeoNightmareRaces.SALAMANDER_ASSASSIN.get(),false);
                        // Returning here stops the fallback below from replacing the assassin with
                        // the plain salamander.
                        return;
                    }
                    if (previous instanceof AxolotlWizardRace){
                        RaceAPI.getRaceFrom(livingEntity).setRace(NeoNightmareRaces.SALAMANDER_WARLOCK.get(),false);
                        return;
                    }

                    // Any race that is neither an AxolotlKnight nor an AxolotlWizardRace,
                    // AxolotlRace itself included, becomes the plain salamander.
                    RaceAPI.getRaceFrom(livingEntity).setRace(NeoNightmareRaces.SALAMANDER.get(),false);
                }
            }
        }
    }
}
