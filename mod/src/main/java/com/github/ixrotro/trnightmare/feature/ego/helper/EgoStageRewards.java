/*
 * Grants benefits from the highest confirmed EGO stage an entity holds. On the server side, tick
 * keeps a regeneration modifier in step with that stage and sends a throttled low-health warning.
 * onDamage separately halves a near-lethal hit at stage 5. Both throttles are game-time deadlines
 * kept in the entity's persistent data. masteryMultiplier and stability are queried by other code;
 * stability scales the activation-failure roll in EgoSkillCostHelper.
 */
package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Rewards an EGO grants by its evolution stage: regeneration resonance, a low-health warning,
 * a damage guard, faster mastery for the EGO's skill, and stage-scaled stability.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class EgoStageRewards {

    /**
     * The magicule and aura modifiers share this one id. That lets syncResonance check only the
     * magicule modifier and still replace or remove both as a pair.
     */
    private static final ResourceLocation RESONANCE_ID = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "ego_resonance");
    /**
     * These keys hold the game time before which the warning or the guard may not fire again. A
     * missing key reads as 0, so the first trigger fires at once.
     */
    private static final String TAG_WARN_UNTIL = "trnightmare_ego_warn_until";
    private static final String TAG_GUARD_UNTIL = "trnightmare_ego_guard_until";

    // magicule and aura regeneration bonus per confirmed stage
    private static final double[] RESONANCE_BY_STAGE = {0.00, 0.00, 0.10, 0.20, 0.25, 0.35};

    // low-health warning and guard thresholds
    private static final float WARN_HEALTH = 0.25F;
    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    private static final int WARN_COOLDOWN_TICKS = 1200;
    private static final float GUARD_HEALTH = 0.10F;
    private static final float GUARD_REDUCTION = 0.5F;
    /**
     * 12000 ticks is ten minutes at 20 ticks per second.
     */
    private static final int GUARD_COOLDOWN_TICKS = 12000;

    private static final double INSIGHT_MASTERY_MULTIPLIER = 1.25D;

    // chance multiplier for animosity activation failure
    private static final double[] STABILITY_BY_STAGE = {1.0, 1.0, 0.85, 0.70, 0.55, 0.40};

    private EgoStageRewards() {
    }

    /**
     * Ranks the entity's EGOs by confirmed stage. It returns empty when CollectionUtils.hasEgo is
     * false.
     */
    public static Optional<EgoInstance> strongest(LivingEntity player) {
        if (!CollectionUtils.hasEgo(player)) {
            return Optional.empty();
        }
        return EgoAPI.getFrom(player).getEgos().stream()
                .max(Comparator.comparingInt(EgoEvolutionHelper::getConfirmedStage));
    }

    /**
     * An entity without an EGO gets stage 0, which keeps resonance, the warning and the guard all
     * inactive.
     */
    public static int highestStage(LivingEntity player) {
        return strongest(player).map(EgoEvolutionHelper::getConfirmedStage).orElse(0);
    }

    public static void tick(LivingEntity player) {
        if (player.level().isClientSide()) {
            return;
        }
        int stage = highestStage(player);
        CompoundTag data = player.getPersistentData();
        syncResonance(player, stage);

        // low-health warning naming the strongest EGO
        if (stage >= 3 && player instanceof ServerPlayer sp && !Ego.isEgoMuted(sp) && sp.isAlive()
                && sp.getHealth() <= sp.getMaxHealth() * WARN_HEALTH) {
            long time = sp.level().getGameTime();
            // This is the deadline check. A warning sent at game time 5000 stores 6200, so no
            // further warning is sent before then.
            if (time >= data.getLong(TAG_WARN_UNTIL)) {
                data.putLong(TAG_WARN_UNTIL, time + WARN_COOLDOWN_TICKS);
                strongest(sp).ifPresent(ego -> sp.displayClientMessage(
                        Component.translatable("trnightmare.ego.reward.warning", ego.getDisplayName())
                                .withStyle(ChatFormatting.RED), true));
            }
        }
    }

    private static void syncResonance(LivingEntity player, int stage) {
        // The stage is clamped into the table's range. Stage 3 gives 0.20, any stage above 5 gives
        // 0.35, and a negative stage gives 0.00.
        double amount = RESONANCE_BY_STAGE[Math.max(0, Math.min(stage, RESONANCE_BY_STAGE.length - 1))];
        AttributeInstance magicule = player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        AttributeInstance aura = player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
        if (magicule == null || aura == null) {
            return;
        }
        // skip the unpersist/repersist churn in the steady state
        AttributeModifier current = magicule.getModifier(RESONANCE_ID);
        if (amount > 0.0D) {
            // Both modifiers are rewritten only when the magicule one is missing or holds a
            // different amount. For example, a rise from stage 3 to stage 4 changes the amount
            // from 0.20 to 0.25.
            if (current == null || current.amount() != amount) {
                AttributeHelper.addPermanentAttribute(player, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                        RESONANCE_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                AttributeHelper.addPermanentAttribute(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                        RESONANCE_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            }
        } else if (current != null) {
            // Stages 0 and 1 map to 0.00, so dropping to either stage removes both modifiers.
            AttributeHelper.removeAttribute(player, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, RESONANCE_ID);
            AttributeHelper.removeAttribute(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, RESONANCE_ID);
        }
    }

    /**
     * An EGO of stage 4 or higher bound to the skill speeds its mastery gain.
     */
    public static double masteryMultiplier(LivingEntity player, ManasSkillInstance skill) {
        if (skill == null || !CollectionUtils.hasEgo(player)) {
            return 1.0D;
        }
        // Skills are matched by object identity, and any one qualifying EGO is enough. The result
        // stays 1.25 however many EGOs match.
        boolean insight = EgoAPI.getFrom(player).getEgos().stream()
                .anyMatch(e -> e.getSkill() == skill.getSkill()
                        && EgoEvolutionHelper.getConfirmedStage(e) >= 4);
        return insight ? INSIGHT_MASTERY_MULTIPLIER : 1.0D;
    }

    /** Stage-scaled multiplier for the animosity activation failure chance. */
    public static double stability(EgoInstance ego) {
        // Stage 2 gives 0.85, so a failure chance of 0.25 becomes 0.2125. Stages above 5 use the
        // last entry, 0.40.
        int stage = EgoEvolutionHelper.getConfirmedStage(ego);
        return STABILITY_BY_STAGE[Math.max(0, Math.min(stage, STABILITY_BY_STAGE.length - 1))];
    }

    /**
     * At stage 5, damage that would leave the player at or below the guard health is halved
     * once per cooldown cycle.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent.Pre event) {
        // At LOW priority this handler sees the damage after handlers with higher priority have
        // changed it.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        float damage = event.getNewDamage();
        if (damage <= 0.0F
                || player.getHealth() - damage > player.getMaxHealth() * GUARD_HEALTH) {
            return;
        }
        if (highestStage(player) < 5) {
            return;
        }
        long time = player.level().getGameTime();
        CompoundTag data = player.getPersistentData();
        if (time < data.getLong(TAG_GUARD_UNTIL)) {
            return;
        }
        // The deadline is stored before the damage is reduced, so at most one hit is guarded per
        // 12000 ticks. A hit of 8 becomes 4.
        data.putLong(TAG_GUARD_UNTIL, time + GUARD_COOLDOWN_TICKS);
        event.setNewDamage(damage * GUARD_REDUCTION);
        strongest(player).ifPresent(ego -> player.displayClientMessage(
                Component.translatable("trnightmare.ego.reward.guard", ego.getDisplayName())
                        .withStyle(ChatFormatting.AQUA), true));
    }
}
