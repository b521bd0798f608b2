/*
 * Defines the four-armed giant stage that follows GREATER_GIANT and leads to ANCESTRAL_GIANT. It
 * overrides every stat, including knockback resistance and jump height, which its subclasses
 * inherit. Awakening and harvest festival delegate to getDefaultEvolution, so subclasses redirect
 * them by overriding that one method. getEvolutionPercentage reports progress from 0 to 100 as the
 * lower of two capped ratios: the ELEMENTAL_ESSENCE statistic against GiantClanElemental, and base
 * EP against EPToFourArmedGiant. The ancestral and divine stages reuse this formula with larger
 * soul multipliers.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.giant.fourarmrace;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.GreaterGiantRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class FourArmedGiantRace extends GreaterGiantRace {
    @Override
    public double getBaseHealth() {
        // Base health 1040. AncestralGiantRace raises it to 4160 and DivineGiantRace to 8000.
        return 1040D;

    }
    @Override
    public double getSpiritualHealthMultiplier(){
        return 3D;
    }
    @Override
    public float getPlayerSize() {
        return 4.0F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 6f;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 5.0D;
    }
    @Override
    public double getKnockbackResistance() {
        // Knockback resistance 7.0, up from GiantRace's 5.0. Neither later stage overrides it.
        return 7.0D;
    }
    @Override
    public double getJumpHeight() {
        // The float 2.2f is widened when passed, whereas GiantRace passes a double 2.0. Later
        // stages inherit this jump height.
        return JumpPowerHelper.defaultPlayer(2.2f);
    }
    @Override
    public double getMovementSpeed() {
        return 0.14f;
    }
    @Override
    public double getSprintSpeed() {
        return 0.5F;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // These three skills replace rather than add to any list from GreaterGiantRace, since
        // super is not called.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ExtraSkills.MAGIC_JAMMING.get());
        list.add(IntrinsicSkills.BODY_ARMOR.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        return list;
    }
    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // ANCESTRAL_GIANT is looked up in the race registry on each call. getDefaultEvolution
        // repeats the same lookup, so the two must be kept in step.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ANCESTRAL_GIANT));
        return list;
    }
    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_GIANT));
        return list;
    }
    @Override
    @Nullable
    public Race getDefaultEvolution(Player player){
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ANCESTRAL_GIANT);
    }
    @Override
    @Nullable
    public Race getAwakeningEvolution(Player player){
        // This resolves through the runtime class. For an AncestralGiantRace it returns
        // DIVINE_GIANT, and for a DivineGiantRace it returns null.
        return getDefaultEvolution(player);
    }
    @Override
    @Nullable
    public Race getHarvestFestivalEvolution(Player player){
        return getDefaultEvolution(player);
    }
    @Override
    public double getEvolutionPercentage(Player player) {
        // Here the requirement is the setting itself (one times), while the subclasses multiply it
        // by 4 and by 7.
        double requiredSouls = NightmareRacesConfig.INSTANCE.GiantClanElemental.get();
        double epRequired    = NightmareRacesConfig.INSTANCE.EPToFourArmedGiant.get();
        double currentEP     = TensuraPlayerCapability.getBaseEP(player);

        int soulEssenceUsed = 0;
        // The count is read from the ELEMENTAL_ESSENCE item statistic of the server or local
        // player. Other Player subtypes keep 0, which makes the result 0 whatever the EP.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssenceUsed = serverPlayer.m_8951_()
                    .m_13015_(Stats.f_12982_
                            .m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        } else if (player instanceof LocalPlayer local) {
            soulEssenceUsed = local.m_108630_()
                    .m_13015_(Stats.f_12982_
                            .m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        }

        // This returns 0 for a zero or negative setting instead of dividing by it. Unlike the
        // subclasses, this stage prints nothing first.
        if (requiredSouls <= 0 || epRequired <= 0) {
            return 0;
        }

        // Overall progress follows whichever requirement lags behind
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress   = Math.min(currentEP / epRequired, 1.0);
        double limitedSoul  = soulProgress * 50;
        double limitedEP    = epProgress * 50;
        // Example with a setting of 10 and 100000 EP required: 10 essences give a capped 1.0, and
        // 30000 EP gives 0.3. That yields 50 and 15, and the minimum 15 doubled gives 30.
        return Math.min(limitedSoul, limitedEP)*2;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // The order of these components sets the display order: EP first, then element.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        return list;
    }
}
