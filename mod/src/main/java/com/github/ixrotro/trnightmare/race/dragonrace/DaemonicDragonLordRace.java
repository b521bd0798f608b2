/*
 * Defines the daemonic dragon lord tier: it evolves from ARCH_DAEMONIC_DRAGON and leads only to
 * DEVIL_DRAGON_LORD. It follows the same pattern as ArchDaemonicDragonRace but reads the
 * DaemonicDragonLord config section. getCfg caches that section, which then feeds
 * getDefaultConfig, the EP threshold and the Daemon Essence count. It grants the same seven
 * intrinsic skills as the arch daemonic tier.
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

public class DaemonicDragonLordRace extends DragonRaceBase {

    /**
     * Holds the cached config section. It stays null until getCfg first runs.
     */
    private DragonConfig.DaemonicDragonLord cfg;

    public DaemonicDragonLordRace(Difficulty difficulty) {
        super(difficulty);
    }

    public DaemonicDragonLordRace() {
        // Difficulty is HARD, and only the no-argument path applies the default attribute
        // modifiers.
        this(Difficulty.HARD);
        applyDefaultAttributeModifiers();
    }

    private DragonConfig.DaemonicDragonLord getCfg() {
        // The registry is read only on the first call. If it returns null, a default-constructed
        // section is cached instead, and the registry is not consulted again.
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.DaemonicDragonLord : new DragonConfig.DaemonicDragonLord();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity ignored) {
        return NeoNightmareRaces.DEVIL_DRAGON_LORD.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity ignored) {
        // Reuses getDefaultEvolution, so the harvest-festival and default hooks always agree.
        return this.getDefaultEvolution(instance, ignored);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity ignored) {
        return List.of(NeoNightmareRaces.DEVIL_DRAGON_LORD.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity ignored) {
        return List.of(NeoNightmareRaces.ARCH_DAEMONIC_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity ignored) {
        // EP and Daemon Essence each weigh 50, with both amounts taken from this tier's own
        // section rather than the arch tier's.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 50.0f,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), this.getCfg().getDaemonEssenceRequirement()),
                50.0f
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity ignored) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        // This entry and the next are fully qualified to reach the mod's own IntrinsicSkills
        // registry instead of the imported Tensura one.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DRAGON_POSSESSION.get());
        return list;
    }

}
