/*
 * Rewards skill growth by summing mastery across learned skills on each tick. It satisfies MASTERY
 * once each time a skill becomes mastered and STUDY whenever the total rises. Learning a skill
 * grants admiration and, for non-temporary skills, LEARNING plus a spoken message. From ego stage
 * 3, a server player is given the auto battle mode skill. A named instance whose entity has
 * nihility adds the configured nihility amount and a mastery point to master on each call. The
 * remaining hooks forward to Ego unchanged.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.NihilityHelper;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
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
    public static final NightmarePersonalityConfig.Wise CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Wise;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() { return CONFIG; }

    @Override
    public void onTick(EgoInstance egoInstance, ManasSkillInstance master, LivingEntity entity) {
        super.onTick(egoInstance, master, entity);
        // Each skill adds at least 0, so negative mastery never lowers the total.
        double totalMastery = 0.0;
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (skill == null || skill.getSkill() == null) continue;
            totalMastery += Math.max(0.0, skill.getMastery());
            // This is a per-skill flag keyed by registry name. It is cleared when the skill stops
            // being mastered, so mastering it again fires MASTERY again.
            String key = "wise_mastered_" + skill.getSkill().getRegistryName();
            boolean mastered = skill.isMastered(entity);
            if (mastered && !egoInstance.getOrCreateTag().getBoolean(key)) {
                EgoDesires.satisfy(egoInstance, entity, EgoDesires.MASTERY);
                egoInstance.getOrCreateTag().putBoolean(key, true);
                egoInstance.markDirty();
            } else if (!mastered && egoInstance.getOrCreateTag().getBoolean(key)) {
                egoInstance.getOrCreateTag().putBoolean(key, false);
                egoInstance.markDirty();
            }
        }

        // A missing key reads as 0, and the contains check keeps the first call from counting all
        // existing mastery as a gain. For example, the first call stores 500, a later total of 520
        // satisfies STUDY, and a drop only lowers the stored baseline.
        double lastTotalMastery = egoInstance.getOrCreateTag().getDouble("wise_total_mastery");
        if (egoInstance.getOrCreateTag().contains("wise_total_mastery") && totalMastery > lastTotalMastery) {
            EgoDesires.satisfy(egoInstance, entity, EgoDesires.STUDY);
        }
        egoInstance.getOrCreateTag().putDouble("wise_total_mastery", totalMastery);

        if (entity instanceof ServerPlayer player) {
            // The hasSkill check makes the grant one-time while the skill is held. If the skill is
            // lost at stage 3 or above, the next tick grants it and shows the gold action-bar
            // message again.
            if (egoInstance.getEgo().egoStage(egoInstance) >= 3 && !SkillUtils.hasSkill(player, (ManasSkill) ExtraSkills.AUTO_BATTLE_MODE.get())) {
                SkillHelper.learnSkill(player, new TensuraSkillInstance((ManasSkill) ExtraSkills.AUTO_BATTLE_MODE.get()));
                player.displayClientMessage(
                    Component.translatable("trnightmare.skill.auto_battle_mode.obtained")
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true
                );
            }
        }

        if (egoInstance.hasName() && NihilityHelper.hasNihility(entity)) {
            // The value named per second is added once per onTick call.
            final double perSecond = AzathothHelper.cfg().nihilityGenNamedRaphaelPerSecond;
            NihilityHelper.add(perSecond, entity);
            // master can be null here, so the mastery point is guarded.
            if (master != null) master.addMasteryPoint(entity);
        }
    }

    @Override
    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance master, LivingEntity entity) {
        super.onLearnSkill(egoInstance, master, entity);
        // Admiration is granted for every learned skill, temporary ones included.
        egoInstance.gainAdmiration(entity);
        if (!master.isTemporarySkill()) EgoDesires.satisfy(egoInstance, entity, EgoDesires.LEARNING);
        if (entity instanceof ServerPlayer sp) {
            // The speech is resolved with the learned skill's display name and shown in aqua on
            // the action bar.
            sp.displayClientMessage(
                ManasUtils.resolveSpeech(
                        egoInstance,
                        "trnightmare.ego.wisdom.speech.learn_skill",
                        "learn_skill",
                        master.getDisplayName()
                )
                .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)),
                true
            );
        }
    }

    /**
     * This and the following overrides only call the Ego versions, so kills, taming, death,
     * subordinate death, sleep, respawn and weather changes behave as in the base class.
     */
    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance master, DamageSource damageSource, LivingEntity target, LivingEntity entity) {
        return super.onKill(egoInstance, master, damageSource, target, entity);

    }

    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance master, LivingEntity summoner, LivingEntity tamed, boolean old) {
        super.onTameEntity(egoInstance, master, summoner, tamed, old);
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance master, DamageSource source, LivingEntity entity) {
        return super.onDeath(egoInstance, master, source, entity);

    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance master, DamageSource source, LivingEntity entity) throws IOException {
        return super.onSubordinateDeath(egoInstance, master, source, entity);

    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance master, LivingEntity entity) {
        super.onSleep(egoInstance, master, entity);
    }

    @Override
    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance master, LivingEntity entity) {
        super.onRespawn(egoInstance, master, entity);
    }

    @Override
    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance master, LivingEntity entity, ServerLevel level) {
        super.onWeatherChange(egoInstance, master, entity, level);
    }
}
