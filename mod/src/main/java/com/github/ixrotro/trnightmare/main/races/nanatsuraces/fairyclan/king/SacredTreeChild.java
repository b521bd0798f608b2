/*
 * Defines a player race tier that extends FairyPrince. It raises base and spiritual health,
 * favours Wind elemental spirits, and has one evolution target, TRUE_FAIRY_KING, which
 * ManasRaceRegistryCompat resolves for the next, default and awakening routes. Evolution progress
 * is scored from two inputs, the player's LIFE_ESSENCE use count and their base EP, each worth
 * half of a 0 to 100 percentage. The EP threshold comes from the same config entry that
 * getNightmareEvolutionRequirements passes to NightmareEvolutionHelper. raceAbility toggles flight
 * on each call for players outside spectator and creative mode.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class SacredTreeChild extends FairyPrince {

    @Override
    public double getBaseHealth() {
        return 3550;
    }
    @Override
    public double getSpiritualHealthMultiplier() {
        return 5;
    }
    @Override
    public float getPlayerSize() {
        return 1.5f;
    }


    @Override
    public double getBaseAttackDamage() {
        return 1;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        // The float literal is widened to double, so the value returned is the float nearest 0.12
        // (about 0.1199999973), not exactly 0.12.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on every call, so a caller can change it without affecting later
        // calls.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        list.add(IntrinsicSkills.CHARM.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING);
    }

    public List<Component> getRequirementsForRendering(Player player) {
        // One menu line per resource that getEvolutionPercentage scores, EP first and then life
        // essence.
        List<Component> list = new ArrayList<>();
        list.add(Component.translatable("tensura.evolution_menu.ep_requirement"));
        list.add(Component.translatable("trnightmare.evolution_menu.life_essence"));
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING);
    }

    /**
     * Same toggle as FairyPrince. Both flags are set to the same value, then onUpdateAbilities is
     * called and ENCHANTMENT_TABLE_USE is played, unless isSpectator or isCreative is true.
     */
    @Override
    public void raceAbility(Player entity) {
        if(!entity.isSpectator() && !entity.isCreative()) {
            Level world = entity.level();
            // The current mayfly value picks the direction, so repeated calls alternate between on
            // and off.
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                // Clearing flying along with mayfly stops a player already in the air, rather than
                // only removing the permission to fly.
                entity.getAbilities().flying = false;
                entity.onUpdateAbilities();
                // A null player argument to playSound excludes nobody, so the user hears the sound
                // along with nearby players.
                world.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                // Enabling also sets flying, which puts the player straight into flight instead of
                // only allowing it.
                entity.getAbilities().mayfly = true;
                entity.getAbilities().flying = true;
                entity.onUpdateAbilities();
                world.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // Wind spirits at LORD level are fixed at 100.0. At any other level the inherited chance
        // is doubled, so 15.0 becomes 30.0. Other elements keep the inherited value.
        if(elemental.equals(Element.WIND)) {
            return level.equals(SpiritualMagic.SpiritLevel.LORD) ? 100.0 : super.getElementalSpiritsChance(elemental, level) * 2.0;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }

    /**
     * Each resource adds up to 50 in proportion to its requirement, and each ratio is capped at
     * 1.0 before the two are added.
     */
    public double getEvolutionPercentage(Player player) {
        int lifeEssenceUsed = 0;

        // Reads the item-used statistic for LIFE_ESSENCE from whichever of the two player classes
        // is passed. Any other Player subclass leaves the count at 0.
        if (player instanceof ServerPlayer serverPlayer) {
            lifeEssenceUsed = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.LIFE_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            lifeEssenceUsed = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.LIFE_ESSENCE.get()));
        }

        // Five times the configured amount, so a config value of 4 needs 20 uses.
        double requiredEssence = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get() * 5;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToSacredTreeChild.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // Runs on every call, before the zero check.
        System.out.println("Advanced Slayer Fairy Evolution Check");
        System.out.println("- Life Essence: " + lifeEssenceUsed + " / " + requiredEssence);
        System.out.println("- EP: " + currentEP + " / " + epRequired);

        // Returns 0 when either threshold is zero or negative, so neither ratio is computed
        // against such a divisor.
        if (requiredEssence <= 0 || epRequired <= 0) return 0;

        double essenceProgress = Math.min((double) lifeEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Each resource brings 50%, combined to 100%
        double essenceContribution = essenceProgress * 50.0;
        double epContribution = epProgress * 50.0;

        // Example: 10 of 20 essence gives 0.5 * 50 = 25, and 30000 EP against 20000 is capped at
        // 1.0 and gives 50, so 75 is returned.
        return Math.min(essenceContribution + epContribution, 100.0);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Uses the same EPToSacredTreeChild entry as getEvolutionPercentage, so the requirement
        // map and the menu percentage share one EP threshold.
        return NightmareEvolutionHelper.epAndFairyLife(NightmareRacesConfig.INSTANCE.EPToSacredTreeChild.get());
    }
}
