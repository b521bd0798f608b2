/*
 * Defines a race tier that extends SacredTreeChild, with a larger size, higher health and attack,
 * the divine flag and six intrinsic skills. getNextEvolutions offers no further race. The tier
 * keeps the Wind elemental spirit bonus. Its evolution percentage follows the same two-resource
 * scheme, with a tenfold life essence requirement and its own EP threshold. raceAbility flips the
 * same pair of ability flags as FairyPrince.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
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

public class TrueFairyKing extends SacredTreeChild {

    @Override
    public double getBaseHealth() {
        return 7500;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 6;
    }

    @Override
    public float getPlayerSize() {
        return 2.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 12;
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
        // Widened from a float literal, so the result is about 0.1199999973 rather than exactly
        // 0.12.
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
        // SPIRIT_TREE_BLESSING comes from this mod's own IntrinsicSkills registry, and the other
        // five come from ResistanceSkills.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.SPIRIT_TREE_BLESSING.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        return list;
    }

    @Override
    public void raceAbility(Player entity) {
        // Skipped when m_5833_ or m_7500_ returns true. Otherwise f_35936_ decides whether both it
        // and f_35935_ are cleared or set, then m_6885_ runs and f_11887_ plays at the entity.
        if(!entity.m_5833_() && !entity.m_7500_()) {
            Level world = entity.m_9236_();
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                entity.m_6885_();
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
        // WIND at LORD level is fixed at 100.0, lower WIND levels get twice the inherited chance,
        // and other elements pass through unchanged.
        if(elemental.equals(MagicElemental.WIND)) {
            return level.equals(SpiritualMagic.SpiritLevel.LORD) ? 100.0 : super.getElementalSpiritsChance(elemental, level) * 2.0;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        int lifeEssenceUsed = 0;

        // A Player that is neither a ServerPlayer nor a LocalPlayer counts as 0 essence used.
        if (player instanceof ServerPlayer serverPlayer) {
            lifeEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            lifeEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        }

        // Ten times the configured amount, so a config value of 4 needs 40 uses.
        double requiredEssence = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get() * 10;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToTrueFairyKing.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        System.out.println("Advanced Slayer Fairy Evolution Check");
        System.out.println("- Life Essence: " + lifeEssenceUsed + " / " + requiredEssence);
        System.out.println("- EP: " + currentEP + " / " + epRequired);

        // A zero or negative threshold gives 0 progress.
        if (requiredEssence <= 0 || epRequired <= 0) return 0;

        double essenceProgress = Math.min((double) lifeEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Each resource brings 50%, combined to 100%
        double essenceContribution = essenceProgress * 50.0;
        double epContribution = epProgress * 50.0;

        // Example: 40 of 40 essence gives the full 50, and EP at a quarter of EPToTrueFairyKing
        // gives 12.5, so 62.5 is returned.
        return Math.min(essenceContribution + epContribution, 100.0);
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        // The same two menu keys as the lower tiers, in the same order.
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.life_essence"));
        return list;
    }
}
