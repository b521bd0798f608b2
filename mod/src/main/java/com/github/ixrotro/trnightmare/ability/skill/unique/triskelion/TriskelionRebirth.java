/*
 * Keeps a Triskelion skill's mastery across a reincarnation and hands it back in stages. When the
 * skill would be removed during a flagged reset, or when onReincarnated runs outside any reset,
 * reborn stores the higher of the saved and current mastery, zeroes mastery and adds one to the
 * cycle count. TriskelionSkill calls tick once a second; it advances a clock and, every
 * stageSeconds, restores another fraction of the saved mastery until the last stage. Mastering the
 * skill again after a rebirth starts a timed curse, which holdCurse reapplies on each tick call
 * until its game-time deadline. The two reset sets are emptied after every server tick, so a reset
 * flag only lasts for the tick it was set in.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.triskelion;

import com.github.ixrotro.trnightmare.config.ability.skill.TriskelionConfig;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class TriskelionRebirth {
    /**
     * Keys in the skill instance's tag, so the rebirth and curse state is kept with the instance.
     */
    private static final String SAVED = "triskelionRebirthMastery";
    private static final String STAGE = "triskelionRebirthStage";
    private static final String CLOCK = "triskelionRebirthClock";
    private static final String CYCLE = "triskelionCycle";
    private static final String CURSED = "triskelionCursed";
    private static final String CURSED_UNTIL = "triskelionCursedUntil";
    /**
     * Per-player flags. RESETTING makes onRemove keep the skill and rebirth it, and either set
     * makes onReincarnated do nothing.
     */
    private static final Set<UUID> RESETTING = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> RACE_RESETTING = ConcurrentHashMap.newKeySet();

    private TriskelionRebirth() {
    }

    public static void beginReset(ServerPlayer player) {
        RESETTING.add(player.getUUID());
    }

    public static void endReset(ServerPlayer player) {
        RESETTING.remove(player.getUUID());
    }

    public static void beginRaceReset(ServerPlayer player) {
        RACE_RESETTING.add(player.getUUID());
    }

    public static void endRaceReset(ServerPlayer player) {
        RACE_RESETTING.remove(player.getUUID());
    }

    /**
     * Skipped on the client and while either reset flag is set. Without a Triskelion instance
     * there is nothing to rebirth.
     */
    public static void onReincarnated(Player player) {
        if (player.level().isClientSide() || RESETTING.contains(player.getUUID())
                || RACE_RESETTING.contains(player.getUUID())) return;
        ManasSkillInstance instance = TriskelionGrace.instance(player);
        if (instance != null) reborn(instance, player);
    }

    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Registered inside enqueueWork, so onRemove sees skill removals from common setup onward.
        event.enqueueWork(() -> SkillEvents.REMOVE_SKILL.register(TriskelionRebirth::onRemove));
    }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Emptied after each server tick, so a flag left set without a matching end call is gone
        // by the next tick.
        RESETTING.clear();
        RACE_RESETTING.clear();
    }

    /**
     * pass lets the removal go ahead and interruptFalse blocks it. A dying entity keeps the skill
     * without a rebirth, outside a reset the skill is removed normally, and during a reset it is
     * kept and reborn when its mastery is not negative.
     */
    private static EventResult onRemove(ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> message) {
        if (entity == null || entity.level().isClientSide()
                || !(instance.getSkill() instanceof TriskelionSkill)) return EventResult.pass();
        if (entity.isDeadOrDying()) return EventResult.interruptFalse();
        if (!RESETTING.contains(entity.getUUID())) return EventResult.pass();
        if (instance.getMastery() >= 0) reborn(instance, entity);
        return EventResult.interruptFalse();
    }

    private static void reborn(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The maximum stops a second rebirth during an unfinished restoration from lowering the
        // target: with 80 saved and mastery back at 40, 80 stays saved.
        double saved = Math.max(tag.getDouble(SAVED), instance.getMastery());
        tag.putDouble(SAVED, saved);
        tag.putInt(STAGE, 0);
        tag.putInt(CLOCK, 0);
        // Counts rebirths; checkCurse only curses once this is above zero.
        tag.putInt(CYCLE, tag.getInt(CYCLE) + 1);
        // Clearing the curse lets the new cycle be cursed again once it is mastered.
        tag.putBoolean(CURSED, false);
        tag.remove(CURSED_UNTIL);
        instance.setMastery(0.0);
        instance.markDirty();
        if (entity instanceof Player player) {
            player.sendSystemMessage(Component.translatable("trnightmare.triskelion.rebirth.kept")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        }
    }

    /** Climb the rebirth staircase one step, and enforce an active curse. */
    public static void tick(ManasSkillInstance instance, LivingEntity entity) {
        // getTag can be null for an instance that never got a tag, and then there is nothing to
        // do.
        CompoundTag tag = instance.getTag();
        if (tag == null) return;
        // Held before the SAVED check, so the curse keeps running after restoration has finished.
        if (tag.contains(CURSED_UNTIL)) holdCurse(tag, entity);
        if (!tag.contains(SAVED)) return;

        TriskelionConfig.RebirthSettings cfg = TriskelionConfig.get().rebirth;
        // Adds 20 because this runs every 20 ticks, so the clock counts ticks: with stageSeconds
        // 30 a stage needs 600, which takes 30 calls.
        int clock = tag.getInt(CLOCK) + 20;
        if (clock < Math.max(1, cfg.stageSeconds) * 20) {
            tag.putInt(CLOCK, clock);
            return;
        }

        int stages = Math.max(1, cfg.stages);
        // Capped at stages, so the restored share never goes past the saved value.
        int stage = Math.min(stages, tag.getInt(STAGE) + 1);
        double saved = tag.getDouble(SAVED);
        // With 200 saved and 4 stages, stage 1 gives 50, stage 2 gives 100, and stage 4 gives 200.
        double restored = saved * stage / stages;
        // Only raises mastery, so mastery earned since the rebirth is never lowered.
        if (instance.getMastery() < restored) instance.setMastery(restored);

        // After the last stage the keys are removed, and later calls stop at the SAVED check.
        if (stage >= stages) {
            tag.remove(SAVED);
            tag.remove(STAGE);
            tag.remove(CLOCK);
        } else {
            tag.putInt(STAGE, stage);
            tag.putInt(CLOCK, 0);
        }
        instance.markDirty();
        if (entity instanceof Player player) {
            player.sendSystemMessage(Component.translatable(
                            stage >= stages ? "trnightmare.triskelion.rebirth.whole" : "trnightmare.triskelion.rebirth.stage",
                            stage, stages)
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        }

        // Restored mastery may now count as mastered, which can trigger the curse.
        checkCurse(instance, entity);
    }

    /** Curses an entity that masters the skill again after at least one rebirth. */
    public static void checkCurse(ManasSkillInstance instance, LivingEntity entity) {
        TriskelionConfig config = TriskelionConfig.get();
        // Does nothing when the curse option is off or on the client.
        if (!config.eternalReincarnationCurse || entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Needs at least one rebirth, no curse yet in this cycle, and a mastered skill.
        if (tag.getInt(CYCLE) <= 0 || tag.getBoolean(CURSED) || !instance.isMastered(entity)) return;

        tag.putBoolean(CURSED, true);
        // The deadline is in game ticks, with curseSeconds at least 1: 60 seconds gives the
        // current time plus 1200.
        tag.putLong(CURSED_UNTIL, entity.level().getGameTime()
                + Math.max(1, config.rebirth.curseSeconds) * 20L);
        instance.markDirty();
        // Applies the debuffs at once instead of waiting for the next tick call.
        holdCurse(tag, entity);
        if (entity instanceof Player player) {
            player.sendSystemMessage(Component.translatable("trnightmare.triskelion.rebirth.curse")
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED));
        }
    }

    /** Reapplies the curse's debuffs until the curse runs out. */
    private static void holdCurse(CompoundTag tag, LivingEntity entity) {
        long left = tag.getLong(CURSED_UNTIL) - entity.level().getGameTime();
        // The deadline has passed, so the key is dropped and the effects are left to run out.
        if (left <= 0) {
            tag.remove(CURSED_UNTIL);
            return;
        }
        // Capped at 60 ticks, which outlasts the 20 ticks between calls so the effects never
        // lapse; in the final window they get exactly the ticks that remain.
        int ticks = (int) Math.min(left, 60);
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.WEAKNESS, ticks, 2, false, false, true));
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, ticks, 1, false, false, true));
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DIG_SLOWDOWN, ticks, 1, false, false, true));
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.HUNGER, ticks, 1, false, false, true));
    }
}
