/*
 * Defines a race that extends HigherClassGoddessRace from this document but overrides its stats,
 * its intrinsic skills and every evolution target. Evolution progress is the minimum of three
 * ratios, each capped at 1 and scaled to a percent: holy essence and demon essence counts taken
 * from the player's stats, and base EP, each against a configured value. Next, default, awakening
 * and harvest festival evolution all resolve to the same registry entry, NAMELESS_GODDESS, looked
 * up fresh on each call. The race ability toggles two player flags together and plays a sound,
 * exactly as the parent does.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class WinglessGoddessRace extends HigherClassGoddessRace{

    @Override
    public double getBaseHealth() {
        // Raised to 300 from the parent's 250, while the movement and sprint speeds below are
        // lowered from the parent's 0.23 and 0.67.
        return 300;
    }

    /**
     * Returns the spiritual health multiplier for the race
     *
     * @return The player's spiritual health multiplier
     */
    @Override
    public double getSpiritualHealthMultiplier() {
        // The float literal widens to double, so callers receive about 3.4000000953674316 rather
        // than exactly 3.4.
        return 3.4f;
    }

    /**
     * Returns the size of the player compared to normal
     *
     * @return The player size
     */
    @Override
    public float getPlayerSize() {
        return 2.0f;
    }

    /**
     * Returns the base attack damage for the race
     *
     * @return Base attack damage value for the race
     */
    @Override
    public double getBaseAttackDamage() {
        return 12;
    }

    /**
     * Returns the base attack speed for the race
     *
     * @return Attack speed
     */
    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    /**
     * Returns the knockback resistance of the race
     *
     * @return Knockback resistance
     */
    @Override
    public double getKnockbackResistance() {
        // Returned as a plain constant of 5; no clamping is applied here.
        return 5;
    }

    @Override
    public double getJumpHeight() {
        // Computed through JumpPowerHelper.defaultPlayer with the argument 2, not a literal
        // height.
        return JumpPowerHelper.defaultPlayer(2);
    }

    /**
     * Returns the base movement speed for the race
     *
     * @return Movement speed
     */
    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    /**
     * Returns the sprint speed for the race
     *
     * @return Sprint Speed
     */
    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public boolean isMajin() {
        // Always true here; HigherClassGoddessRace in this document does not override this method.
        return true;
    }

    /**
     * Returns the intrinsic skills for the race
     *
     * @param player The player
     * @return The list of skills
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Since super is not called, the parent's three skills are replaced, not extended, and
        // REVERSER is the only intrinsic skill.
        List<TensuraSkill> skillList = new ArrayList<>();

        skillList.add(UniqueSkills.REVERSER.get());

        return skillList;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> raceList = new ArrayList<>();

        // The only candidate, and the same race returned by the default, awakening and harvest
        // festival methods below.
        raceList.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.NAMELESS_GODDESS));

        return raceList;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.NAMELESS_GODDESS);
    }

    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        // Awakening and harvest festival both lead to the same race as the default evolution, so
        // the path taken does not change the outcome.
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.NAMELESS_GODDESS);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.NAMELESS_GODDESS);
    }

    /**
     * Uses the same min-of-three idea as the parent but without its 50-point weighting. For
     * example, GoddessHolyEssence 10 gives targets of 55 for both essences, and 55 holy, 33 demon
     * (0.6) and full EP return 60.
     */
    @Override
    public double getEvolutionPercentage(Player player) {
        int holyEssenceUsed = 0;
        int demonEssenceUsed = 0;

        // ServerPlayer is checked first so the client-only LocalPlayer type is never resolved on a
        // dedicated server.
        if (player instanceof ServerPlayer serverPlayer) {
            holyEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
            demonEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        } else if (player.m_9236_().f_46443_ && player instanceof LocalPlayer localPlayer) {
            // Reached only when a flag read from the player's level is set and the player is a
            // LocalPlayer; otherwise both counts stay 0 and so does progress.
            holyEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
            demonEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        }

        // Set to 5.5 times the configured base, against 2 times in the parent; both essence
        // targets share this one value.
        double requiredHolyEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 5.5;
        double requiredDemonEssence = requiredHolyEssence;

        double epRequired = NightmareRacesConfig.INSTANCE.EPtoWingless.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // Prints counts and targets to standard output on every call, on either side.
        System.out.println("Wingless Evolution Check");
        System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredHolyEssence);
        System.out.println("- Demon Essence Used: " + demonEssenceUsed + " / " + requiredDemonEssence);
        System.out.println("- Current EP: " + currentEP + " / " + epRequired);

        // Zero or negative targets would give infinite, NaN or negative ratios, so 0 is returned
        // before any division.
        if (requiredHolyEssence <= 0 || requiredDemonEssence <= 0 || epRequired <= 0) {
            return 0.0;
        }

        double holyProgress = Math.min((double) holyEssenceUsed / requiredHolyEssence, 1.0);
        double demonProgress = Math.min((double) demonEssenceUsed / requiredDemonEssence, 1.0);
        // Base EP above the target is capped at 1, so extra EP cannot offset a missing essence.
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // The weaker essence ratio is taken first, then compared with EP, so the final value is
        // the smallest of all three.
        double essenceProgress = Math.min(holyProgress, demonProgress);

        double totalProgress = Math.min(essenceProgress, epProgress);

        return totalProgress * 100.0;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> components = new ArrayList<>();

        // Listed in the order EP, holy essence, demon essence, one key for each check in
        // getEvolutionPercentage.
        components.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        components.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));
        components.add(Component.m_237115_("trnightmare.evolution_menu.demon_essence"));

        return components;
    }

    // Toggles flight
    @Override
    public void raceAbility(Player entity) {
        // Leaves the flags untouched and plays no sound when either check on the player is true.
        if (entity.m_7500_() || entity.m_5833_()) return;

        Level level = entity.m_9236_();

        // Both flags are set from the first flag's old value, so they stay in step. The call and
        // the sound that follow are identical in both branches, so only the flag values differ.
        if (entity.m_150110_().f_35936_) {
            entity.m_150110_().f_35936_ = false;
            entity.m_150110_().f_35935_ = false;

            entity.m_6885_();

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);

        } else {
            entity.m_150110_().f_35936_ = true;
            entity.m_150110_().f_35935_ = true;

            entity.m_6885_();

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);

        }
    }

}
