/*
 * Defines a race that extends FairyDruid with fixed stats, four intrinsic skills and one follow-on
 * race for every evolution path. Its ability flips two flags on the player. It raises wind spirit
 * chances. Evolution progress comes from two item counts and base EP, with both targets read from
 * NightmareRacesConfig. Progress is scaled so that the slower of the item and EP requirements caps
 * the result.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.guardian;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class FairyPrincess extends FairyDruid {
    @Override
    public double getBaseHealth() {
        return 1465d;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.5d;
    }

    @Override
    public float getPlayerSize() {
        return 1.5F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 1d;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.5d;
    }

    @Override
    public double getKnockbackResistance() {
        return 5d;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2d);
    }

    @Override
    public double getMovementSpeed() {
        // The float literal is widened to double, so the value returned is the nearest float to
        // 0.12 rather than exactly 0.12.
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on every call, so callers can change it without affecting later
        // results.
        List<TensuraSkill> list = new ArrayList();
        list.add((TensuraSkill) ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill) ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill) ExtraSkills.SOUND_MANIPULATION.get());
        list.add((TensuraSkill) ExtraSkills.UNIVERSAL_PERCEPTION.get());

        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // GUARDIANOFTHETREE is the only option offered; the three evolution getters below return
        // the same registry lookup.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GUARDIANOFTHETREE));

        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GUARDIANOFTHETREE);
    }

    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GUARDIANOFTHETREE);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GUARDIANOFTHETREE);
    }
    @Override
    public void raceAbility(Player entity) {
        // The toggle runs only when both checks on the player are false; otherwise the call does
        // nothing.
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level level = entity.m_9236_();
            // Both fields are set to the opposite of f_35936_'s current value, so f_35935_ always
            // ends up equal to it even if the two differed before.
            if ((entity).m_150110_().f_35936_) {
                (entity).m_150110_().f_35936_ = false;
                (entity).m_150110_().f_35935_ = false;
                // Both branches make the same m_6885_ and sound calls, so the only difference
                // between them is the new flag value.
                entity.m_6885_();
                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                (entity).m_150110_().f_35936_ = true;
                (entity).m_150110_().f_35935_ = true;
                entity.m_6885_();
                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(MagicElemental.WIND)){
            // For wind, LORD level returns a fixed 100; other wind levels double the parent's
            // chance with no cap here, e.g. 30 becomes 60. Other elements keep the parent value.
            return level.equals(SpiritualMagic.SpiritLevel.LORD) ? 100d : super.getElementalSpiritsChance(elemental, level)*2d;
        }
        return super.getElementalSpiritsChance(elemental, level);
    }
    @Override
    public double getEvolutionPercentage(Player player) {
        // Non-server players always read as 0 progress, because the item counts need the
        // ServerPlayer stat record.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return 0;
        }

        // Get required items
        int lifeEssenceUsed = serverPlayer.m_8951_()
                .m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));

        int holyEssenceUsed = serverPlayer.m_8951_()
                .m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));

        // Get required resources from config
        double requiredEssence = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get() * 2.5;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToFairyPrincess.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // Logging
        System.out.println("Fairy Princess Evolution Check");
        System.out.println("- Life Essence Used: " + lifeEssenceUsed + " / " + requiredEssence);
        System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredEssence);
        System.out.println("- Current EP: " + currentEP + " / " + epRequired);

        // The guard prevents division by zero or by a negative target.
        if (requiredEssence <= 0 || epRequired <= 0) {
            return 0;
        }

        // Calculate percentages
        double essenceProgress = (double) Math.min(lifeEssenceUsed, holyEssenceUsed) / requiredEssence;
        essenceProgress = Math.min(essenceProgress, 1);

        double epProgress = currentEP / epRequired;
        epProgress = Math.min(epProgress, 1);

        // Convert to UI-friendly scale (50% + 50%)
        double limitedEssence = essenceProgress * 50;
        double limitedEP = epProgress * 50;

        // Combine so both must complete to reach 100%
        return Math.min(limitedEssence, limitedEP)*2 ;
    }
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // Three translatable lines in fixed order: the EP key comes from the tensura namespace and
        // the two essence keys from trnightmare.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.life_essence"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));

        return list;
    }
}
