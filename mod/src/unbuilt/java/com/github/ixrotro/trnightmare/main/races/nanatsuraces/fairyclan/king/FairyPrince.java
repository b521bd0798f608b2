/*
 * Defines a race tier that evolves into SACRED_TREE_CHILD, with fixed base stats, four intrinsic
 * skills and a bonus for Earth elemental spirits. The next, default, awakening and harvest
 * festival evolutions all look up that same key in TensuraRaces.RACE_REGISTRY.
 * getEvolutionPercentage scores progress from the LIFE_ESSENCE use statistic and base EP, half
 * each, and getRequirementsForRendering lists those two requirements for the menu. raceAbility
 * flips a pair of ability flags on each call, guarded by two checks on the entity.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king;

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
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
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

public class FairyPrince extends HigherFairyRace{
    @Override
    public double getBaseHealth() {
        return 350;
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
        // A new list is built per call, holding the four skills in this order.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.GRAVITY_MANIPULATION.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SACRED_TREE_CHILD));
        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SACRED_TREE_CHILD);
    }

    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SACRED_TREE_CHILD);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SACRED_TREE_CHILD);
    }

    @Override
    public void raceAbility(Player entity) {
        // Nothing happens when either m_5833_ or m_7500_ returns true.
        if(!entity.m_5833_() && !entity.m_7500_()) {
            Level world = entity.m_9236_();
            // The current f_35936_ on the m_150110_ object picks the branch, and both f_35936_ and
            // f_35935_ are set to its opposite, so calls alternate.
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                // m_6885_ runs only after both flags are written, so it sees the final pair.
                entity.m_6885_();
                // Both branches play the same f_11887_ sound at the entity's coordinates, with a
                // null player argument and volume and pitch of 1.
                world.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();
                world.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }
    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        // EARTH at LORD level returns a fixed 100.0, and other EARTH levels double the inherited
        // chance, so 12.5 becomes 25.0. Other elements are unchanged.
        if(elemental.equals(MagicElemental.EARTH)) {
            return level.equals(SpiritualMagic.SpiritLevel.LORD) ? 100.0 : super.getElementalSpiritsChance(elemental, level) * 2.0;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        int lifeEssenceUsed = 0;

        // Reads the Stats.f_12982_ count for LIFE_ESSENCE from whichever of the two player types
        // is passed. Any other Player type counts as zero. LocalPlayer is tested only on the
        // client side, so a dedicated server never loads that client-only class.
        if (player instanceof ServerPlayer serverPlayer) {
            lifeEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        } else if (player.m_9236_().f_46443_ && player instanceof LocalPlayer localPlayer) {
            lifeEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        }

        // Three times the configured amount, so a config value of 4 needs 12 uses.
        double requiredEssence = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get() * 3;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToFairyPrince.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // Printed on every call, before the zero check.
        System.out.println("Slayer Fairy (2-resource) Evolution Check");
        System.out.println("- Life Essence: " + lifeEssenceUsed + " / " + requiredEssence);
        System.out.println("- EP: " + currentEP + " / " + epRequired);

        // A zero or negative threshold yields 0 progress instead of a ratio.
        if (requiredEssence <= 0 || epRequired <= 0) return 0;

        // Each ratio is capped at 1.0, so surplus essence cannot make up for missing EP, or the
        // other way round.
        double essenceProgress = Math.min((double) lifeEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Each resource brings 50%, combined to 100%
        double essenceContribution = essenceProgress * 50.0;
        double epContribution = epProgress * 50.0;

        // Example: 6 of 12 essence gives 25, and EP at half of EPToFairyPrince gives 25, so 50 is
        // returned.
        return Math.min(essenceContribution + epContribution, 100.0);
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.life_essence"));
        return list;
    }
}
