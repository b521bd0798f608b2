/*
 * Grants the Absolute Severance unique skill, at mastery 0, to server players who hold Severer and
 * pass the SEVERER_TO_ABSOLUTE_SEVERANCE conditions. The check runs on login and then every
 * RECHECK_TICKS ticks of each player's own tick count. A flag on the Severer instance's tag is set
 * only after learnSkill succeeds, so the grant happens at most once per Severer instance and a
 * failed attempt is retried on a later check.
 */
package com.github.ixrotro.trnightmare.ability.evolution;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class AbsoluteSeveranceGrant {
    /**
     * Stored on the Severer instance, not on the player, so removing Absolute Severance later does
     * not cause a re-grant.
     */
    private static final String TAG_GRANTED = "trnightmare_absolute_severance_granted";
    /**
     * 100 ticks is five seconds at the normal 20 ticks per second; using each player's tickCount
     * spreads the checks across players.
     */
    private static final int RECHECK_TICKS = 100;

    private AbsoluteSeveranceGrant() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % RECHECK_TICKS == 0) {
            tryGrant(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tryGrant(player);
        }
    }

    public static boolean tryGrant(Player entity) {
        // A null condition set turns granting off entirely.
        if (EvolutionConditions.SEVERER_TO_ABSOLUTE_SEVERANCE == null) {
            return false;
        }
        // A player who already has the target skill is skipped without setting the flag.
        if (SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.ABSOLUTE_SEVERANCE.get()).isPresent()) {
            return false;
        }
        Optional<ManasSkillInstance> severer = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.SEVERER.get());
        if (severer.isEmpty() || severer.get().getOrCreateTag().getBoolean(TAG_GRANTED)) {
            return false;
        }
        if (!EvolutionCondition.EvolutionUtil.checkAll(entity,
                EvolutionConditions.SEVERER_TO_ABSOLUTE_SEVERANCE)) {
            return false;
        }
        TensuraSkillInstance granted = new TensuraSkillInstance(UniqueSkills.ABSOLUTE_SEVERANCE.get());
        granted.setMastery(0.0);
        // On failure the flag stays unset, so a later tick retries.
        if (!SkillHelper.learnSkill(entity, granted)) {
            return false;
        }
        // The flag is written only after learning succeeds, then marked dirty so the change is
        // saved.
        severer.get().getOrCreateTag().putBoolean(TAG_GRANTED, true);
        severer.get().markDirty();
        entity.sendSystemMessage(Component.translatable("trnightmare.evolution.absolute_severance")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

}
