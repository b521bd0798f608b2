/*
 * Wise personality that rewards skill mastery and learning. Each tick it scans the learned skills
 * and pays one social point for each skill the first time it is seen mastered, tracking this with
 * a per-skill flag in the ego tag. At ego stage 3 or above it grants an auto battle skill once,
 * and a named ego on a holder with nihility adds nihility and mastery each tick. Learning a skill
 * raises admiration and shows a speech line, and the remaining hooks only delegate to the base
 * Ego.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.NihilityHelper;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class WiseEgo extends Ego {
    public static final NightmarePersonalityConfig.Wise CONFIG =
            ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Wise;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance ins, LivingEntity player) {
        super.onTick(egoInstance, ins, player);
        var skills = SkillAPI.getSkillsFrom(player);
        var learned = skills.getLearnedSkills();
        for (ManasSkillInstance instance : learned) {
            if (instance == null || instance.getSkill() == null) continue;
            // There is one flag per skill registry name, so a skill is rewarded only once while it
            // stays mastered.
            String tagKey = "wise_mastered_" + instance.getSkill().getRegistryName();
            boolean isMastered = instance.isMastered(player);
            if (isMastered && !egoInstance.getOrCreateTag().getBoolean(tagKey)){
                egoInstance.increaseSocialPoints(1);
                egoInstance.getOrCreateTag().putBoolean(tagKey, true);
                egoInstance.markDirty();
            } else if (!isMastered && egoInstance.getOrCreateTag().getBoolean(tagKey)) {
                egoInstance.getOrCreateTag().putBoolean(tagKey, false);
                egoInstance.markDirty();
            }
        }
        // Runs only for a ServerPlayer. The hasSkill check stops the skill from being relearned
        // every tick, and the true argument shows the gold message on the action bar rather than
        // in chat.
        if (player instanceof ServerPlayer serverPlayer && egoInstance.getEgo().egoStage(egoInstance) >= 3) {
            if (!SkillUtils.hasSkill(serverPlayer, ExtraSkills.AUTO_BATTLE_MODE.get())) {
                SkillHelper.learnSkill(serverPlayer, new TensuraSkillInstance(ExtraSkills.AUTO_BATTLE_MODE.get()));
                serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.auto_battle_mode.obtained").setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
            }
        }
        if (egoInstance.hasName() && NihilityHelper.hasNihility(player)) {
            // The configured amount is added on every onTick call; the null check on ins guards
            // only the mastery point.
            double added_nihility = AzathothHelper.cfg().nihilityGenNamedRaphaelPerSecond;
            NihilityHelper.add(added_nihility, player);
            if (ins != null) {
                ins.addMasteryPoint(player);
            }
        }
    }

    @Override
    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance ins, LivingEntity player) {
        super.onLearnSkill(egoInstance, ins, player);
        // gainAdmiration is passed the player rather than a fixed amount, unlike the numeric calls
        // in onTick.
        egoInstance.gainAdmiration(player);
        if (player instanceof ServerPlayer sp) {
            // The speech text is resolved for this ego with the learned skill's display name as
            // its argument and is shown in aqua on the action bar.
            sp.displayClientMessage(ManasUtils.resolveSpeech(egoInstance, "trnightmare.ego.wisdom.speech.learn_skill", "learn_skill", ins.getDisplayName()).setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
        }
    }

    /**
     * This override and the ones below add nothing to the base Ego behaviour and return its
     * results unchanged.
     */
    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance ins, DamageSource source, LivingEntity killed, LivingEntity player) {
        return super.onKill(egoInstance, ins, source, killed, player);
    }

    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance ins, LivingEntity player, LivingEntity tameTarget, boolean isSubordinate) {
        super.onTameEntity(egoInstance, ins, player, tameTarget, isSubordinate);
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance ins, DamageSource source, LivingEntity player) {
        return super.onDeath(egoInstance, ins, source, player);
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance ins, DamageSource source, LivingEntity deadEntity) throws IOException {
        return super.onSubordinateDeath(egoInstance, ins, source, deadEntity);
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance ins, LivingEntity player) {
        super.onSleep(egoInstance, ins, player);
    }

    @Override
    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance ins, LivingEntity player) {
        super.onRespawn(egoInstance, ins, player);
    }

    @Override
    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance ins, LivingEntity player, ServerLevel world) {
        super.onWeatherChange(egoInstance, ins, player, world);
    }

}
