/*
 * A fairy race built on DarkFairyRace that overrides its stats, skills, evolution lookups, flight
 * toggle and progress check. The progress check weighs life essence, demon essence and base EP
 * with the parent's 33.3, 33.3 and 33.4 split. It differs from the parent by targeting
 * EPToSlayerFairy and a larger essence count, and it prints each value to standard output.
 * getRequirementsForRendering lists the same three resources as the parent.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.slayer;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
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

/**
 * Last step of the slayer fairy line. Its evolution list is empty, while the default, awakening
 * and harvest-festival lookups all name LOST_FAIRY.
 */
public class SlayerFairyRace extends DarkFairyRace {
    /**
     * Compared with DarkFairyRace, health rises from 255 to 3000, the spiritual multiplier from 3
     * to 4, size from 1.5 to 2, attack damage from 8 to 10 and attack speed from 4.5 to 6.
     */
    @Override
    public double getBaseHealth() {
        return 3000d;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 4d;
    }

    @Override
    public float getPlayerSize() {
        return 2f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 10d;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 6d;
    }

    /**
     * These four values repeat DarkFairyRace's, so inheriting them would give the same results.
     */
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
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    /**
     * Both flags repeat the parent's value of true.
     */
    @Override
    public boolean canFly() {
        return true;
    }
    @Override
    public boolean isMajin() {
        return true;
    }

    /**
     * The list is built fresh on each call without super, so DarkFairyRace's four skills, such as
     * VIOLENT_BREAK, are not granted here.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ExtraSkills.INFINITE_REGENERATION.get());
        list.add((TensuraSkill) ExtraSkills.UNIVERSAL_PERCEPTION.get());

        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        // A new empty list is returned on each call.
        List<Race> list = new ArrayList<>();

        return list;
    }


    /**
     * Each route looks up LOST_FAIRY in RACE_REGISTRY on every call, so the result follows
     * whatever is registered under that key.
     */
    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOST_FAIRY);
    }

    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOST_FAIRY);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOST_FAIRY);
    }
    @Override
    public void raceAbility(Player entity) {
        // Nothing is toggled while m_5833_ or m_7500_ is true.
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level level = entity.m_9236_();
            // Only f_35936_ picks the branch. Both flags are set to the same value, m_6885_ runs
            // after them, and the same sound plays for on and off.
            if ((entity).m_150110_().f_35936_) {
                (entity).m_150110_().f_35936_ = false;
                (entity).m_150110_().f_35935_ = false;
                // As in DarkFairyRace, m_6885_ runs after both flag writes.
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
    public double getEvolutionPercentage(Player player) {
        // Here the client branch is tested first, the reverse of DarkFairyRace. A ServerPlayer
        // reaches its branch only when the LocalPlayer test fails, and any other Player leaves
        // both counts at 0.
        int lifeEssenceUsed = 0;
        int demonEssenceUsed = 0;

        //  Get stats safely
        if (player.m_9236_().f_46443_ && player instanceof LocalPlayer localPlayer) {
            lifeEssenceUsed = localPlayer.m_108630_()
                    .m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));

            demonEssenceUsed = localPlayer.m_108630_()
                    .m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        } else if (player instanceof ServerPlayer serverPlayer) {
            lifeEssenceUsed = serverPlayer.m_8951_()
                    .m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));

            demonEssenceUsed = serverPlayer.m_8951_()
                    .m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        }
        // 2️⃣ Get requirements from config
        double requiredEssence = NightmareRacesConfig.INSTANCE.FairyLifeEssence.get() * 3;
        // The requiredEssence above is three times FairyLifeEssence, against twice in
        // DarkFairyRace, so a setting of 5 needs 15 of each essence here.
        double epRequired = NightmareRacesConfig.INSTANCE.EPToSlayerFairy.get();
        // Base EP is compared with EPToSlayerFairy rather than the parent's EPToDarkFairy.
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // =========================
        // DEBUG PRINT
        // =========================
        System.out.println("Slayer Fairy Evolution Check");
        // These prints run before the zero check, so every call writes to standard output even
        // when it then returns 0.
        System.out.println("- Life Essence: " + lifeEssenceUsed + " / " + requiredEssence);
        System.out.println("- Demon Essence: " + demonEssenceUsed + " / " + requiredEssence);
        System.out.println("- EP: " + currentEP + " / " + epRequired);
        // 3️⃣ Prevent divide-by-zero
        if (requiredEssence <= 0 || epRequired <= 0) {
            // This return comes before any division, so a zero or negative setting gives 0
            // whatever the counts are.
            return 0;
        }
        // 4️⃣ Calculate raw progress (0–1 each)
        double lifeProgress = Math.min((double) lifeEssenceUsed / requiredEssence, 1.0);
        // Demon essence shares the life essence target.
        double demonProgress = Math.min((double) demonEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);
        // 5️⃣ Distribute progress across 3 categories (each = 33.3%)
        double limitedLife = lifeProgress * 33.3;
        double limitedDemon = demonProgress * 33.3;
        // With a target of 15, 15 life essence gives 33.3, 6 demon essence gives 13.32 and full EP
        // gives 33.4, for 80.02. All three at full sum to 100.
        double limitedEP = epProgress * 33.4; // slightly bigger to fill remainder %

        // 6️⃣ Combine categories
        double totalProgress = limitedLife + limitedDemon + limitedEP;
        // 7️⃣ Return capped to 100%
        return Math.min(totalProgress, 100.0);
    }
    /**
     * Same three lines, in the same order, as DarkFairyRace.
     */
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.life_essence"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.demon_essence"));

        return list;
    }
}
