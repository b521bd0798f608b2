/*
 * On the server, reacts to the death of the Masayuuki sentient boss when a server player caused
 * it. The kill is always counted in a custom stat first. The code then passes a chain of
 * early-return checks: the nightmare-ults gamerule, Cthugha not yet fully held, Raguel mastered,
 * and a random roll. If every check passes, it grants Cthugha and sends the killer a gold message.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.CthughaHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class CthughaEvolutionHandler {

    /**
     * A value out of 100: nextInt(100) gives 0..99, so only rolls 0..19 pass and the grant
     * succeeds one time in five.
     */
    private static final int EVOLVE_CHANCE_PERCENT = 20;

    private CthughaEvolutionHandler() {
    }

    @SubscribeEvent
    public static void onMasayuukiDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Matches on the registry key of the entity type, so only the exact registered Masayuuki
        // type passes.
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        if (!SentientBossEntityRegistration.SENTIENT_BOSS_MASAYUUKI.getId().equals(typeId)) {
            return;
        }
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof ServerPlayer killer)) {
            return;
        }
        // Recorded before the gamerule and skill checks, so every player kill counts even when
        // evolution is off or already done.
        killer.awardStat(Stats.CUSTOM.get(CthughaHelper.STAT_MASAYUUKI_DEFEATS), 1);
        if (!killer.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return;
        }
        // A player who already fully holds Cthugha gets nothing more, and the random roll is not
        // made.
        if (SkillUtils.hasSkillFully(killer, UltimateSkills.CTHUGHA.get())) {
            return;
        }
        if (!SkillUtils.isSkillMastered(killer, UltimateSkills.RAGUEL.get())) {
            return;
        }
        if (killer.getRandom().nextInt(100) >= EVOLVE_CHANCE_PERCENT) {
            return;
        }
        TensuraSkillInstance inst = new TensuraSkillInstance(UltimateSkills.CTHUGHA.get());
        // The new instance starts at the skill's acquirement mastery for this player, not at zero.
        inst.setMastery(UltimateSkills.CTHUGHA.get().getAcquirementMastery(killer));
        SkillHelper.learnSkill(killer, inst);
        killer.sendSystemMessage(
                Component.translatable("trnightmare.evolution.cthugha")
                        .withStyle(ChatFormatting.GOLD)
        );
    }
}
