/*
 * Defines the race that FairyDruid evolves into, as a subclass of it. It re-declares most of the
 * druid's getters with its own numbers, and inherits getDefaultConfig, so NightmareRaceStats.of
 * receives this race together with the higher-fairy base defaults. The skill list replaces the
 * druid's rather than adding to it. Every evolution query resolves GUARDIANOFTHETREE. The flight
 * toggle and wind odds behave as in the parent.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.guardian;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class FairyPrincess extends FairyDruid {

    /**
     * Raised from the druid's 285.0 to 1465.0. The other stats stay close to the parent's; only
     * the spiritual multiplier (3.5 against 3.0) and attack speed (4.5 against 4.0) differ.
     */
    @Override
    public double getBaseHealth() {
        return 1465.0D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.5D;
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
        return 4.5D;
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

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    /**
     * Does not call super, so CHARM, LIGHT_TRANSFORM and HEALER from the druid are not included.
     * The result is exactly these four skills, in a new list each call.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List intrinsics = new ArrayList();
        intrinsics.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        intrinsics.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        intrinsics.add(ExtraSkills.SOUND_MANIPULATION.get());
        intrinsics.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        return intrinsics;
    }

    /**
     * A single entry, GUARDIANOFTHETREE, matching the default, awakening and harvest-festival
     * getters below, so every evolution route leads to that one race.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> next = new ArrayList<>();
        next.add(ManasRaceRegistryCompat.get(NightmareRaces.GUARDIANOFTHETREE));
        return next;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GUARDIANOFTHETREE);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GUARDIANOFTHETREE);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GUARDIANOFTHETREE);
    }

    /**
     * Same toggle as the inherited one. Outside spectator and creative, a player who may fly loses
     * both flags, and one who may not gains both. Each switch plays the enchanting-table sound to
     * everyone nearby, the player included.
     */
    @Override
    public void raceAbility(Player entity) {
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                entity.onUpdateAbilities();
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
     * As in the parent: wind at LORD returns 100.0, and wind at other levels doubles the default,
     * for example 15.0 to 30.0. Other elements pass the default through.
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
     * Uses EPToFairyPrincess instead of the parent's EPToFairyDruid. The rest of the requirement
     * building is left to epAndFairyLife.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.epAndFairyLife(NightmareRacesConfig.INSTANCE.EPToFairyPrincess.get());
    }
}
