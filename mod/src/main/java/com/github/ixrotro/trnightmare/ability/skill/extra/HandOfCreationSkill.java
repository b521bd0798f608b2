/*
 * Defines a three-mode extra skill that opens skill menus or refills energy. A press in mode 0 or
 * mode 1 builds a list of skill ids through SkillMenuHelper and opens the matching menu, but only
 * when that list is not empty. Holding mode 2 restores a share of maximum magicule once per second
 * up to a configured cap, adds Spiritron, and grants a mastery point. Every tunable number comes
 * from the HandOfCreation config section fetched by cfg(), and mastery selects the stronger
 * restore and Spiritron values.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Nightmare skill — Hand of Creation. Three modes:
 *   0: SKILL EVOLUTION — open the evolution menu.
 *   1: RECYCLE — open the menu of owned skills that can be recycled.
 *   2: ENERGY ENGINE — hold to restore magicule every 20 ticks, up to a configured
 *      share of the maximum; Spiritron regenerates alongside.
 */
public class HandOfCreationSkill extends Skill{

    /**
     * These indices match nextMode's three-way cycle and the cases in getModeName.
     */
    public static final int HCMODE_SKILL_EVOLUTION = 0;
    public static final int HCMODE_RECYCLE = 1;
    public static final int HCMODE_ENERGY_ENGINE = 2;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/extra/hand_of_creation.png");

    public HandOfCreationSkill(){
        super(SkillType.EXTRA);
    }

    /**
     * The config section is looked up on every call rather than kept in a field.
     */
    private static NightmareExtraSkillConfig.HandOfCreation cfg(){
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).HandOfCreation;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon(){
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost(){
        return cfg().mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance){
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean back){
        // Adding 3 keeps the value non-negative when stepping back, so (0 - 1 + 3) % 3 = 2.
        return (currentMode + (back ? -1 : 1) + 3) % 3;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode){
        return Component.translatable(switch (mode){
            case HCMODE_SKILL_EVOLUTION -> "trnightmare.skill.mode.hand_of_creation.skill_evolution";
            case HCMODE_RECYCLE -> "trnightmare.skill.mode.hand_of_creation.recycle";
            case HCMODE_ENERGY_ENGINE -> "trnightmare.skill.mode.hand_of_creation.energy_engine";
            // An unknown index falls back to the skill-evolution name.
            default -> "trnightmare.skill.mode.hand_of_creation.skill_evolution";
        });
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode){
        // Only server-side players act, and the energy-engine mode has no press case, so pressing
        // in that mode does nothing.
        if (!(entity instanceof ServerPlayer player)) return;
        switch (mode){
            case HCMODE_SKILL_EVOLUTION -> {
                List<ResourceLocation> list = SkillMenuHelper.listEvolutionMenu(player, instance);
                if (list.isEmpty()){
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution.empty")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                // 4: evolution menu
                SkillMenuHelper.openMenu(instance, player, 4, list);
            }
            case HCMODE_RECYCLE -> {
                List<ResourceLocation> owned =
                        SkillMenuHelper.listOwnedForRecycle(player, instance, instance.getSkill());
                // An empty recycle list returns without any message, unlike the evolution branch.
                if (owned.isEmpty()) return;
                // 2: recycle menu
                SkillMenuHelper.openMenu(instance, player, 2, owned);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode){
        if (mode != HCMODE_ENERGY_ENGINE) return false;
        // Tick 0 is skipped, so the first restore comes after a full second of holding.
        if (ticks > 0 && ticks % 20 == 0){
            double max = EnergyHelper.getMaxMagicule(entity);
            // For example, a maximum of 1000 and a furnaceMaxMpPercent of 0.5 give a cap of 500.
            double cap = max * cfg().furnaceMaxMpPercent;
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            double current = existence.getMagicule();
            // At or above the cap the player sees the full message, the method returns false, and
            // no Spiritron or mastery is granted.
            if (current >= cap){
                if (entity instanceof ServerPlayer player){
                    player.displayClientMessage(Component.translatable("trnightmare.skill.hand_of_creation.energy_engine.full")
                            .withStyle(ChatFormatting.YELLOW), true);
                }
                return false;
            }
            // The restore is a share of the maximum, not of the cap: 0.05 of 1000 is 50, so from
            // 480 the total is clamped to 500.
            double restore = max * (instance.isMastered(entity)
                    ? cfg().furnaceRestorePercentMastered : cfg().furnaceRestorePercent);
            existence.setMagicule(Math.min(current + restore, cap));
            existence.markDirty();
            // Spiritron gain is a whole number, and the mastered value is used once the skill is
            // mastered.
            int spGain = instance.isMastered(entity)
                    ? cfg().spiritronRegenMastered : cfg().spiritronRegen;
            SpiritronHelper.increaseCurrent(entity, spGain);
            // One mastery point is added per successful restore, which is at most one per second
            // held.
            instance.addMasteryPoint(entity);
        }
        return true;
    }
}
