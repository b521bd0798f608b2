package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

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

/**
 * Goddess race stage above MediumClassGoddessRace. It is also the parent of WinglessGoddessRace,
 * which overrides most of these stats and the evolution logic.
 */
public class HigherClassGoddessRace extends MediumClassGoddessRace {

    /*
     *                         vvv STATS SECTION vvv
     */

    /**
     * Returns the base health of the player for the race
     *
     * @return The player's base health
     */
    @Override
    public double getBaseHealth() {
        return 250;
    }

    /**
     * Returns the spiritual health multiplier for the race
     *
     * @return The player's spiritual health multiplier
     */
    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.0;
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
        // The float literal widens to double, so callers get 4.400000095367432 rather than 4.4.
        // The other f-suffixed values here widen the same way.
        return 4.4f;
    }

    /**
     * Returns the base attack speed for the race
     *
     * @return Attack speed
     */
    @Override
    public double getBaseAttackSpeed() {
        return 4.3f;
    }

    /**
     * Returns the base movement speed for the race
     *
     * @return Movement speed
     */
    @Override
    public double getMovementSpeed() {
        return 0.23f;
    }

    /**
     * Returns the sprint speed for the race
     *
     * @return Sprint Speed
     */
    @Override
    public double getSprintSpeed() {
        return 0.67f;
    }

    /**
     * Returns the intrinsic skills for the race
     *
     * @param player The player
     * @return The list of skills
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on every call, so a caller can change it without affecting later
        // calls.
        List<TensuraSkill> skillList = new ArrayList<>();
        skillList.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        skillList.add(ExtraSkills.INFINITE_REGENERATION.get());
        skillList.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());

        return skillList;
    }

    /*
     *                         vvv EVOLUTION SECTION vvv
     */

    /**
     * Returns the next evolutions for the race
     *
     * @param player The player
     * @return The next evolutions
     */
    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> raceList = new ArrayList<>();

        // Choices are listed in this order. DIVINE_SOLDIER is also returned as the default
        // evolution below.
        raceList.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_SOLDIER));
        raceList.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DAUGHTER_OF_LIGHT));
        raceList.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.WINGLESS_GODDESS));

        return raceList;
    }

    /**
     * Returns the Default Evolution for the race
     *
     * @param player The player
     * @return The next evolution
     */
    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DIVINE_SOLDIER);
    }

    /**
     * Returns the evolution percentage for the race
     *
     * @param player The player
     * @return The current percentage
     */
    @Override
    public double getEvolutionPercentage(Player player) {
        // Stays 0 when the player is neither a LocalPlayer nor a ServerPlayer, so such a player
        // shows no essence progress.
        int holyEssenceUsed = 0;

        if (player instanceof ServerPlayer serverPlayer) {
            holyEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            holyEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        }

        // Twice the configured base, so a GoddessHolyEssence of 10 gives a target of 20.
        double requiredHolyEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 2;

        double epRequired = NightmareRacesConfig.INSTANCE.EPToHigherGoddess.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // These lines print on every call, before the guard below.
        System.out.println("Higher Goddess Evolution Check");
        System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredHolyEssence);
        System.out.println("- Current EP: " + currentEP + " / " + epRequired);

        // Guards the divisions below. A zero or negative configured target returns 0 instead of
        // infinity or a negative share.
        if (requiredHolyEssence <= 0 || epRequired <= 0) {
            return 0.0;
        }

        double holyEssenceProgress = Math.min((double) holyEssenceUsed / requiredHolyEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Each part is scaled to 0..50, the smaller one is kept and then doubled, so the result is
        // min(essence, EP) on a 0..100 scale. Example: 10 of 20 essence gives 25, full EP gives
        // 50, the minimum is 25 and the return value is 50.
        double holyEssencePercentage = holyEssenceProgress * 50.0;
        double epPercentage = epProgress * 50.0;


        double totalProgress = Math.min(holyEssencePercentage, epPercentage);

        return totalProgress * 2.0;
    }

    /**
     * Returns the evolution requirements for the race
     *
     * @param player The player
     * @return The evolution requirements
     */
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> components = new ArrayList<>();

        // Sets the display order of the requirement lines. Keep it in step with the checks in
        // getEvolutionPercentage.
        components.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        components.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));


        return components;
    }

    /*
     *                         vvv ABILITY SECTION vvv
     */

    /**
     * Default ability keybind, toggles flight
     *
     * @param entity The player
     */
    @Override
    public void raceAbility(Player entity) {
        // Returns without any change for players matching either check, so their flags are never
        // touched.
        if (entity.m_7500_() || entity.m_5833_()) return;

        Level level = entity.m_9236_();

        // Both flags are always set to the same value, the opposite of the first flag's current
        // state. m_6885_ is called after each change, and the same sound plays in either branch.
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

    /*
     *                          ABILITY SECTION ^^^
     */

}
