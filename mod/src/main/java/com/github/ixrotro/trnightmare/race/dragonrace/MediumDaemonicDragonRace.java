/*
 * Defines the medium stage of the daemonic dragon line, sitting between LESSER_DAEMONIC_DRAGON and
 * ARCH_DAEMONIC_DRAGON with a single evolution target. Like the lesser variants it loads its
 * config section lazily; here that section supplies the EP threshold and the daemon essence count
 * to consume.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class MediumDaemonicDragonRace extends DragonRaceBase {

    private DragonConfig.MediumDaemonicDragon cfg;

    public MediumDaemonicDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    public MediumDaemonicDragonRace() {
        // Defaults to EASY, unlike the INTERMEDIATE lesser dragon races.
        this(ManasRace.Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    private DragonConfig.MediumDaemonicDragon getCfg() {
        // A null config registry result falls back to a default MediumDaemonicDragon section, and
        // that fallback stays cached.
        if (this.cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            this.cfg = full != null ? full.MediumDaemonicDragon : new DragonConfig.MediumDaemonicDragon();
        }
        return this.cfg;
    }

    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    /**
     * Independent of the entity, so curses or inflictions do not redirect this stage; harvest
     * festival evolution delegates here.
     */
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.ARCH_DAEMONIC_DRAGON.get();
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return this.getDefaultEvolution(previous, entity);
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.ARCH_DAEMONIC_DRAGON.get());
    }

    /**
     * Only the lesser daemonic stage is recorded as leading here.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.LESSER_DAEMONIC_DRAGON.get());
    }

    /**
     * Two requirements at 50.0F each; the essence item comes from Tensura's TensuraMobDropItems,
     * whereas the holy variant draws its essence from this mod's NightmareMobDrops.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ins, LivingEntity sender) {
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), getCfg().getDaemonEssenceRequirement()), 50.0F);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        // DRAGON_MODE appears here but not in the lesser races' skill lists.
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        // This stage also gains DRAGON_POSSESSION from this mod's registry, written with the full
        // package to avoid the imported Tensura IntrinsicSkills.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DRAGON_POSSESSION.get());
        return list;
    }
}
