/*
 * Defines the base lesser dragon race: it reads its config section lazily, picks its evolution
 * from whether the entity carries a vampiric infliction or a curse, and toggles player flight when
 * its ability is activated. The ender, holy, nether and thrall lesser races in this package name
 * LESSER_DRAGON as their previous race.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class LesserDragonRace extends DefaultRace {

    private DragonConfig.LesserDragon cfg;

    public LesserDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Only this constructor calls applyDefaultAttributeModifiers; the difficulty constructor does
     * not.
     */
    public LesserDragonRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    private DragonConfig.LesserDragon getCfg() {
        // Resolved once per instance: if DragonConfig is missing on the first call, a default
        // section is built and kept, and the registry is not queried again.
        if (this.cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            this.cfg = full != null ? full.LesserDragon : new DragonConfig.LesserDragon();
        }
        return this.cfg;
    }

    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        // Infliction is checked before the curse, so an entity with both becomes a thrall dragon
        // rather than a zombie dragon.
        if (DragonRaceBase.hasVampiricInfliction(entity)){
            return NeoNightmareRaces.LESSER_THRALL_DRAGON.get();
        }
        return DragonRaceBase.hasCurse(entity) ? NeoNightmareRaces.LESSER_ZOMBIE_DRAGON.get() : NeoNightmareRaces.MEDIUM_DRAGON.get();
    }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return this.getDefaultEvolution(previous, entity);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return this.getDefaultEvolution(previous, entity);
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        // Inflicted entities get one option; otherwise a cursed entity sees the zombie dragon
        // first and an uncursed one the medium dragon, followed by the holy, daemonic, ender and
        // nether branches.
        if (DragonRaceBase.hasVampiricInfliction(entity)) {
            return List.of(NeoNightmareRaces.LESSER_THRALL_DRAGON.get());
        }
        return List.of(this.getDefaultEvolution(previous, entity),
                NeoNightmareRaces.LESSER_HOLY_DRAGON.get(),
                NeoNightmareRaces.LESSER_DAEMONIC_DRAGON.get(),
                NeoNightmareRaces.LESSER_ENDER_DRAGON.get(),
                NeoNightmareRaces.LESSER_NETHER_DRAGON.get());
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        // Fully qualified because SIZE_CONDENSE comes from this mod's registry, not the imported
        // Tensura IntrinsicSkills.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

    @Override
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // Spectator and creative players are skipped, so the toggle never clears flight their
            // game mode provides.
            if (player.isSpectator()) return;
            if (player.isCreative()) return;
            Level level = player.level();
            if (player.getAbilities().mayfly) {
                // Flight stays on, and no sound plays, when canStillFly reports another source of
                // flight.
                if (RaceUtils.canStillFly(player, true, true, false)) return;
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
            } else {
                player.getAbilities().mayfly = true;
                player.getAbilities().flying = true;
            }

            // Sends the changed flags to the client; the null player on the next line makes every
            // nearby listener hear the sound.
            player.onUpdateAbilities();
            level.playSound((Player)null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        }
    }
}
