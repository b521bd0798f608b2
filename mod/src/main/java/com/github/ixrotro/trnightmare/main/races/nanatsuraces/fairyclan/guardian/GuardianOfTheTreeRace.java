/*
 * Defines a player race on top of FairyPrincess with fixed stat values, three nullification
 * resistances, a flight toggle and better odds for wind spirits. Its evolution links point only
 * backward: FAIRY_PRINCESS is the one predecessor, the next-evolution list is empty, and the
 * default, awakening and harvest-festival targets are null. getEvolutionPercentage scores
 * readiness from two used-item statistics and the player's base EP against configured targets.
 * getRequirementsForRendering lists the three matching labels, and
 * getNightmareEvolutionRequirements passes the configured EP target to NightmareEvolutionHelper.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.guardian;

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
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class GuardianOfTheTreeRace extends FairyPrincess {

    @Override
    public double getBaseHealth() {
        return 6000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 6;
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
        // The float literal is widened to double on return, so callers get the nearest double to
        // the float value rather than exactly 0.12.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public boolean isDivine() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call, so a caller that changes the returned list does not
        // change what later calls return.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.WIND_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // No race follows this one, so this list stays empty and the three single-target evolution
        // getters below return null.
        List<ManasRace> list = new ArrayList<>();
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_PRINCESS));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        // Null here, like the awakening and harvest-festival getters, means there is no automatic
        // forward target from this race.
        return null;
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    public void raceAbility(Player entity) {
        // Spectator and creative players are left as they are, with no flag change and no sound.
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level world = entity.level();
            // Toggles the ability to fly
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                entity.onUpdateAbilities();

                // A null source player makes the sound go to everyone nearby, including the player
                // who toggled.
                world.playSound(
                        null,                       // source
                        entity.getX(),          // x pos
                        entity.getY(),          // y pos
                        entity.getZ(),          // z pos
                        SoundEvents.ENCHANTMENT_TABLE_USE,       // sound
                        SoundSource.PLAYERS,        // category
                        1F,                         // volume (1 = 100%)
                        1F                          // pitch
                );
            }
            else {
                // Setting flying along with mayfly starts flight at once, with no separate
                // take-off step.
                entity.getAbilities().mayfly = true;
                entity.getAbilities().flying = true;
                entity.onUpdateAbilities();

                world.playSound(
                        null,                       // source
                        entity.getX(),          // x pos
                        entity.getY(),          // y pos
                        entity.getZ(),          // z pos
                        SoundEvents.ENCHANTMENT_TABLE_USE,       // sound
                        SoundSource.PLAYERS,        // category
                        1F,                         // volume (1 = 100%)
                        1F                          // pitch
                );
            }
        }
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element magicElemental, SpiritualMagic.SpiritLevel spiritLevel) {
        // Only wind changes: a LORD-level wind spirit is a flat 100, and other wind levels get
        // double the inherited chance (15 becomes 30). All other elements use the inherited value
        // unchanged.
        if (magicElemental.equals(Element.WIND)) return spiritLevel.equals(SpiritualMagic.SpiritLevel.LORD) ? 100D : super.getElementalSpiritsChance(magicElemental, spiritLevel) * 2D;
        return super.getElementalSpiritsChance(magicElemental, spiritLevel);
    }

    /**
     * The result is 100 times the smaller of the essence progress and the EP progress, so the
     * weaker requirement alone sets the percentage. A non-server player, such as the client-side
     * copy, gets 0.
     */
    public double getEvolutionPercentage(Player player) {
        // Check that we’re running on the server
        if (!(player instanceof ServerPlayer)) return 0.0D;
        ServerPlayer serverPlayer = (ServerPlayer) player;

        // Get the player's stats tracker
        ServerStatsCounter stats = serverPlayer.getStats();
        // Retrieve the player's stat for each essence item
        int lifeEssenceUsed = stats.getValue(
                Stats.ITEM_USED.get(NightmareMobDrops.LIFE_ESSENCE.get())
        );
        // Holy essence is measured against the same life-essence target. Only the smaller of the
        // two counts counts toward progress.
        int holyEssenceUsed = stats.getValue(
                Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get())
        );

        // Get configured requirements
        final double requiredLifeEssence = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get() * 3.5;
        final double requiredEP = NightmareRacesConfig.INSTANCE.EPToGuardianOfTheTree.get();

        // Get current EP
        final double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // Debug logging
        System.out.println("Guardian of the Tree Evolution Check");
        // These lines print the counts and targets to standard output on every call, before the
        // zero check.
        System.out.println("- Life Essence Used: " + lifeEssenceUsed + " / " + requiredLifeEssence);
        System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredLifeEssence);
        System.out.println("- Current EP: " + currentEP + " / " + requiredEP);

        // Handle potential divide-by-zero cases
        if (requiredLifeEssence <= 0 || requiredEP <= 0) return 0.0D;

        // Calculate each requirement's progress, clamp at 100%
        double essenceProgress = Math.min((double) Math.min(lifeEssenceUsed, holyEssenceUsed) / requiredLifeEssence, 1.0D);
        // Both ratios are capped at 1, so a surplus in one requirement cannot make up for a
        // shortfall in the other.
        double epProgress = Math.min(currentEP / requiredEP, 1.0D);

        // Convert progress (0–1) to percentage (0–50), then combine (up to 100 max)
        double percentageFromEssence = essenceProgress * 50.0D;
        double percentageFromEP = epProgress * 50.0D;

        // Example: a config value of 10 gives a target of 35. Life 20 and holy 14 give 14/35 =
        // 0.4, which is 20. EP of 150000 against 100000 caps at 1, which is 50. min(20, 50) * 2 =
        // 40.
        return Math.min(percentageFromEssence, percentageFromEP) * 2;
    }

    public List<Component> getRequirementsForRendering(Player player) {
        // Labels are listed as EP, life essence, holy essence, matching the three inputs of
        // getEvolutionPercentage.
        List<Component> list = new ArrayList();
        list.add(Component.translatable("tensura.evolution_menu.ep_requirement"));
        list.add(Component.translatable("trnightmare.evolution_menu.life_essence"));
        list.add(Component.translatable("trnightmare.evolution_menu.holy_essence"));
        return list;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Only the EP target from config is passed here; the essence multiplier used in
        // getEvolutionPercentage is not.
        return NightmareEvolutionHelper.epAndFairyLife(NightmareRacesConfig.INSTANCE.EPToGuardianOfTheTree.get());
    }
}
