/*
 * Defines the last race of the abyss line, reached from InfernalWing, with four attack
 * nullifications and the hellblaze dragon armor as intrinsic skills. It leaves the default,
 * awakening and harvest festival getters to InfernalWingRace. Those inherited getters test
 * getNextEvolutions, which is empty here, so all three return null. The flame bonus differs from
 * the rest of the line: the certain spirit is tied to LORD level instead of GREATER.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssDragon;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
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

import org.jetbrains.annotations.NotNull;

public class BurningEmperorDragonRace extends InfernalWingRace {

    public BurningEmperorDragonRace() {
        // This calls InfernalWingRace's protected constructor with this race's own stats.
        super(NightmareAttributeStats.BURNING_EMPEROR_DRAGON);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // The list is built anew on each call, so a caller may alter it without affecting later
        // calls.
        var defaultIntrinsics = new ArrayList<TensuraSkill>();

        defaultIntrinsics.add(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        defaultIntrinsics.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        defaultIntrinsics.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        defaultIntrinsics.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());

        defaultIntrinsics.add(IntrinsicSkills.HELLBLAZE_DRAGON_ARMOR.get());

        return defaultIntrinsics;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previous = new ArrayList();
        // The only predecessor is the race whose constructor this class reuses.
        previous.add(ManasRaceRegistryCompat.get(NightmareRaces.INFERNAL_WING));
        return previous;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        // This empty list is what makes the inherited getDefaultEvolution, and through it the
        // awakening and harvest festival getters, return null. Adding any entry would make all
        // three return BURNING_EMPEROR_DRAGON, this race itself.
        return new ArrayList();
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)) {
            // LORD, not GREATER, is the level that returns 100.0. A GREATER flame spirit falls to
            // the doubled branch, so a default of 20.0 returns 40.0.
            return level.equals(SpiritualMagic.SpiritLevel.LORD) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP threshold is read from config on each call.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToBurningEmperorDragon.get());
    }
}
