/*
 * Static helpers for the Belphegor ultimate. They toggle thought acceleration under their own id
 * and throttle bed wakeups by wall-clock time, counting each allowed wakeup and refilling
 * magicules. They also count how many Fallen Catastrophe conditions a target meets. The last wake
 * time lives in the player's persistent data, and banked overflow magicules live in the skill
 * instance tag under tempMP.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareStatistics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class BelphegorHelper {

    public static final ResourceLocation STAT_SLEEP_COUNT =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "trnightmare", "belphegor_sleep_count");
    /**
     * Passed to ThoughtAccelerationSkill.onToggle so this skill's acceleration is keyed apart from
     * other sources.
     */
    public static final ResourceLocation ACCELERATION =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "trnightmare", "belphegor_thought_acceleration");

    /**
     * Ten minutes of real time, i.e. 600,000 ms, compared against System.currentTimeMillis.
     */
    private static final long SLEEP_COUNT_COOLDOWN_MS = 10 * 60 * 1000L;
    /**
     * A fraction of 1.0 refills a full maximum worth of magicules.
     */
    private static final double LORD_OF_LETHARGY_MP_RESTORE_FRACTION = 1.0;

    private BelphegorHelper() {}

    public static NightmareUltSkillConfig.Belphegor cfg() {
        return io.github.manasmods.manascore.config.ConfigRegistry
                .getConfig(NightmareUltSkillConfig.class).Belphegor;
    }

    public static void applyThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, on);
    }

    public static void onBedWake(ServerPlayer player) {
        // Players without Belphegor are ignored before any timestamp is read or written.
        if (SkillAPI.getSkillsFrom(player).getSkill(
                com.github.ixrotro.trnightmare.registry.UltimateSkills.BELPHEGOR.get()).isEmpty()) return;
        long now = System.currentTimeMillis();
        // A missing key reads as 0, so the first wakeup always counts.
        long last = player.getPersistentData().getLong("belphegor_last_sleep_unix");
        if (now - last < SLEEP_COUNT_COOLDOWN_MS) return;
        player.getPersistentData().putLong("belphegor_last_sleep_unix", now);
        // The stat is taken from the registered statistic rather than STAT_SLEEP_COUNT.
        player.awardStat(net.minecraft.stats.Stats.CUSTOM.get(NightmareStatistics.BELPHEGOR_SLEEP_COUNT.get()), 1);
        lordOfLethargyRestore(player);
    }

    public static void lordOfLethargyRestore(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player)
                .getSkill(com.github.ixrotro.trnightmare.registry.UltimateSkills.BELPHEGOR.get())
                .ifPresent(inst -> {
                    io.github.manasmods.tensura.storage.ep.IExistence ex =
                            io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
                    double maxMp = io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(player);
                    double currentMp = ex.getMagicule();
                    // Current plus max × 1.0, capped at max. With max 1000 and current 300,
                    // min(1000, 1300) = 1000, a full refill.
                    double restoredMp = Math.min(maxMp, currentMp + maxMp * LORD_OF_LETHARGY_MP_RESTORE_FRACTION);
                    // Nonzero only when current already exceeds max. With current 1200 and max
                    // 1000, 200 is added to tempMP and magicules are then set to 1000, so the
                    // excess is kept in the tag.
                    double overflowMp = Math.max(0.0, currentMp - maxMp);
                    if (overflowMp > 0) {
                        CompoundTag tag = inst.getOrCreateTag();
                        tag.putDouble("tempMP", tag.getDouble("tempMP") + overflowMp);
                        inst.markDirty();
                    }
                    // Written after the overflow is banked, because restoredMp never exceeds max.
                    ex.setMagicule(restoredMp);
                    ex.markDirty();
                });
    }

    public static double slothStoredMagicule(LivingEntity entity) {
        // Reads the Sloth skill's storedMagicule. The result is 0.0 when the entity lacks Sloth or
        // the key is absent.
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(io.github.manasmods.tensura.registry.skill.UniqueSkills.SLOTH.get())
                .map(i -> i.getOrCreateTag().getDouble("storedMagicule")).orElse(0.0);
    }

    public static boolean targetHasUltimate(LivingEntity entity) {
        // True as soon as any learned skill is a Skill whose type is ULTIMATE.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .anyMatch(si -> si.getSkill() instanceof io.github.manasmods.tensura.ability.skill.Skill s
                        && s.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE);
    }

    public static boolean hasSpiritualAttackResistToggled(LivingEntity target) {
        // Either nullification or resistance being toggled counts as one met condition.
        return io.github.manasmods.tensura.ability.SkillUtils.isSkillToggled(target,
                io.github.manasmods.tensura.registry.skill.ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())
                || io.github.manasmods.tensura.ability.SkillUtils.isSkillToggled(target,
                io.github.manasmods.tensura.registry.skill.ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
    }

    /** @return number of Fallen Catastrophe conditions met by the target (0..3). */
    public static int countFallenCatastropheConditions(LivingEntity owner, LivingEntity target) {
        // Each of three checks adds one. For example, an owner with 10,000 max EP and a target
        // with 3,500 satisfies the EP test, since 3,500 > 3,000.
        int met = 0;
        if (hasSpiritualAttackResistToggled(target)) met++;
        double ownerMaxEp = io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(owner);
        double targetMaxEp = io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(target);
        if (targetMaxEp > ownerMaxEp * 0.3) met++;
        if (targetHasUltimate(target)) met++;
        return met;
    }
}
