/*
 * Defines a player race on top of HigherFairyRace with fixed stat values, three intrinsic skills
 * (CHARM, LIGHT_TRANSFORM and HEALER), a flight toggle and better odds for wind spirits. Every
 * forward evolution path resolves FAIRY_PRINCESS from TensuraRaces.RACE_REGISTRY: the next list
 * and the default, awakening and harvest-festival getters. getEvolutionPercentage scores readiness
 * from the used-item counts of LIFE_ESSENCE and HOLY_ESSENCE and the player's base EP against
 * targets in NightmareRacesConfig. getRequirementsForRendering lists the three matching labels.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.guardian;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.HigherFairyRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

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

public class FairyDruid extends HigherFairyRace {

    @Override
    public double getBaseHealth() {
        return 285;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3;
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
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call, so a caller that changes the returned list does not
        // change what later calls return.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.CHARM.get());
        list.add(IntrinsicSkills.LIGHT_TRANSFORM.get());
        list.add(UniqueSkills.HEALER.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // FAIRY_PRINCESS is the single next race, looked up by key in the race registry on each
        // call.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_PRINCESS));
        return list;
    }

    @Override
    public @Nullable Race getDefaultEvolution(Player player) {
        // The default, awakening and harvest-festival getters all return this same registry entry,
        // so each path leads to FAIRY_PRINCESS.
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_PRINCESS);
    }

    @Override
    public @Nullable Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_PRINCESS);
    }

    @Override
    public @Nullable Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FAIRY_PRINCESS);
    }

    @Override
    public void raceAbility(Player entity) {
        // When either m_5833_ or m_7500_ returns true, nothing changes and no sound plays.
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level world = entity.m_9236_();
            // Toggles the ability to fly
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                entity.m_6885_();

                // Both branches make the same m_6263_ call, so on and off differ only in the field
                // values written.
                world.m_6263_(
                        null,                       // source
                        entity.m_20185_(),          // x pos
                        entity.m_20186_(),          // y pos
                        entity.m_20189_(),          // z pos
                        SoundEvents.f_11887_,       // sound
                        SoundSource.PLAYERS,        // category
                        1F,                         // volume (1 = 100%)
                        1F                          // pitch
                );
            }
            else {
                // Both fields are set to true together here, mirroring the branch above that sets
                // both to false.
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();

                world.m_6263_(
                        null,                       // source
                        entity.m_20185_(),          // x pos
                        entity.m_20186_(),          // y pos
                        entity.m_20189_(),          // z pos
                        SoundEvents.f_11887_,       // sound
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
    public double getElementalSpiritsChance(MagicElemental magicElemental, SpiritualMagic.SpiritLevel spiritLevel) {
        // Only wind changes: a LORD-level wind spirit is a flat 100, and other wind levels get
        // double the inherited chance (15 becomes 30). All other elements use the inherited value
        // unchanged.
        if (magicElemental.equals(MagicElemental.WIND)) return spiritLevel.equals(SpiritualMagic.SpiritLevel.LORD) ? 100D : super.getElementalSpiritsChance(magicElemental, spiritLevel) * 2D;
        return super.getElementalSpiritsChance(magicElemental, spiritLevel);
    }

    /**
     * The result is 100 times the smaller of the essence progress and the EP progress, capped at
     * 100. A player that is not a ServerPlayer gets 0.
     */
    @Override
    public double getEvolutionPercentage(Player player) {
        // Check that we’re running on the server
        if (!(player instanceof ServerPlayer)) return 0.0D;
        ServerPlayer serverPlayer = (ServerPlayer) player;

        // Get the player's stats tracker
        ServerStatsCounter stats = serverPlayer.m_8951_();
        // Retrieve the player's stat for each essence item
        int lifeEssenceUsed = stats.m_13015_(
                Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get())
        );
        // Holy essence is measured against the same life-essence target. Only the smaller of the
        // two counts counts toward progress.
        int holyEssenceUsed = stats.m_13015_(
                Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get())
        );

        // Get configured requirements
        final double requiredLifeEssence = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get() * 2;
        // The essence target is the FairyLifeEssence config value times 2, and the EP target comes
        // from EPToFairyDruid.
        final double requiredEP = NightmareRacesConfig.INSTANCE.EPToFairyDruid.get();

        // Get current EP
        final LivingEntity livingEntity = player;
        // The player is passed in as a LivingEntity, which is a plain widening of the same object.
        final double currentEP = TensuraPlayerCapability.getBaseEP(livingEntity);

        // Debug logging
        System.out.println("Fairy Druid Evolution Check");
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

        // Example: a config value of 10 gives a target of 20. Life 30 and holy 10 give 10/20 =
        // 0.5, which is 25. EP of 40000 against 80000 is also 0.5, which is 25. min(25, 25) * 2 =
        // 50.
        return Math.min(percentageFromEssence, percentageFromEP) * 2;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        // Labels are listed as EP, life essence, holy essence, matching the three inputs scored
        // above.
        List<Component> list = new ArrayList();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.life_essence"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));
        return list;
    }
}
