/*
 * Defines a fairy race built on the shared higher-fairy base. It supplies fixed stat values, a
 * skill list, one evolution target, a flight toggle and odds for elemental spirits. Every
 * evolution query resolves the same registry entry, FAIRY_PRINCESS. The requirements map is built
 * from the configured EPToFairyDruid value. No state of its own is kept; raceAbility only flips
 * the player's ability flags.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.guardian;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.HigherFairyRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class FairyDruid extends HigherFairyRace {

    /**
     * Hands this race and the parent's default config to NightmareRaceStats.of and returns its
     * result. Subclasses that don't override this run it with themselves as the race.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 285.0D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.0D;
    }

    @Override
    public float getPlayerSize() {
        return 1.5F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 1.0D;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.0D;
    }

    @Override
    public double getKnockbackResistance() {
        return 5.0D;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12F;
    }

    public double getSprintSpeed() {
        return 0.45F;
    }

    /**
     * A fresh list is built on each call, and each registered skill is resolved through get(). The
     * result is three entries: CHARM, LIGHT_TRANSFORM and HEALER.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List intrinsics = new ArrayList();
        intrinsics.add(IntrinsicSkills.CHARM.get());
        intrinsics.add(IntrinsicSkills.LIGHT_TRANSFORM.get());
        intrinsics.add(UniqueSkills.HEALER.get());
        return intrinsics;
    }

    /**
     * A one-entry list, so the only offered evolution is FAIRY_PRINCESS, the same race the three
     * single-target getters below return.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> next = new ArrayList<>();
        next.add(ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_PRINCESS));
        return next;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_PRINCESS);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_PRINCESS);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_PRINCESS);
    }

    /**
     * Toggles flight. If the player may fly, both mayfly and flying are cleared; otherwise both
     * are set, so the player is put into flight at once. Spectator and creative players are
     * skipped, so this never removes the flight those modes grant.
     */
    @Override
    public void raceAbility(Player entity) {
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                // Pushes the changed ability flags out, so the client's flight state follows the
                // server's.
                entity.onUpdateAbilities();
                // A null player argument excludes no listener, so the toggling player hears the
                // sound as well as those nearby.
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.getAbilities().mayfly = true;
                entity.getAbilities().flying = true;
                entity.onUpdateAbilities();
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Wind is the favoured element. At LORD level it returns a flat 100.0; at any other level the
     * parent's default chance is doubled, so a default of 10.0 becomes 20.0. Every other element
     * keeps the parent's default unchanged.
     */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.WIND)) {
            return level.equals(SpiritualMagic.SpiritLevel.LORD) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2.0;
        } else {
            return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
        }
    }

    /**
     * Feeds the EPToFairyDruid config value into NightmareEvolutionHelper.epAndFairyLife. The
     * value is read through get() on each call, so a changed setting counts from the next check.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.epAndFairyLife(NightmareRacesConfig.INSTANCE.EPToFairyDruid.get());
    }
}
