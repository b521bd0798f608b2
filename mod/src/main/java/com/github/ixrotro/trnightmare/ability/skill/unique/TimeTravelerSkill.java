/*
 * Defines the Time Traveler unique skill, whose three modes are cycled by nextMode and named
 * through getModeId. While the skill ticks, onTick refreshes the helper's save point every 121
 * ticks. onDeath first checks the killer for Further Fate grants and then, if toggled, off
 * cooldown and not claimed by the ultimate, heals the player, applies the resource caps and moves
 * them back to that save point. onPressed drives Reverse Fate as a two-press cycle: the first
 * press captures nearby entities and the second restores them and starts the cooldown. Every
 * tunable number comes from cfg().
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Time Traveler.
 *
 * <p>Unique skill with three modes:
 * <ul>
 *   <li><b>Time Leap</b> — toggle. Every 6 s, writes a fresh save point. On user
 *       death, heals the user, caps Max MP/AP and MP/AP at the saved values,
 *       moves the user back to the saved position and dimension and grants
 *       brief invulnerability. Cooldown comes from the config.
 *   <li><b>Further Fate</b> — passive. On death by Hinata, grants Usurper; on death
 *       by Masayuuki, grants Infinity Prison or Absolute Severance at random.
 *   <li><b>Reverse Fate</b> — first press captures every alive non-digital living
 *       entity within the configured radius; the next press moves them back and
 *       restores their saved health, spiritual health, MP and AP.
 * </ul>
 */
public class TimeTravelerSkill extends Skill {

    /**
     * Mode indices 0 to 2, matching getModes returning 3. They also double as the cooldown slots
     * passed to setCoolDown and onCoolDown.
     */
    public static final int MODE_TIME_LEAP = 0;
    public static final int MODE_FURTHER_FATE = 1;
    public static final int MODE_REVERSE_FATE = 2;

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/time_traveler.png");

    /** Hinata (Usurper). */
    private static final ResourceLocation HINATA =
            ResourceLocation.fromNamespaceAndPath("tensura", "hinata_sakaguchi");
    /** Masayuuki (Infinity Prison / Absolute Severance). */
    private static final ResourceLocation MASAYUUKI =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_masayuuki");

    /**
     * Default section used whenever the registered config or its timeTraveler section is null.
     */
    private static final NightmareUniqueSkillConfig.TimeTraveler FALLBACK =
            new NightmareUniqueSkillConfig.TimeTraveler();

    private static NightmareUniqueSkillConfig.TimeTraveler cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        // Read on every call instead of cached, so each use picks up the currently registered
        // config.
        return root == null || root.timeTraveler == null ? FALLBACK : root.timeTraveler;
    }

    public TimeTravelerSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override public ResourceLocation getSkillIcon() { return SKILL_ICON; }
    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().epAcquirement; }
    public double learningCost() { return cfg().learningCost; }
    @Override public int getMaxMastery() { return cfg().maxMastery; }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean shift) {
        // Forward cycles 0→1→2→0; with shift held it runs 2→1→0→2.
        if (shift) return mode == MODE_TIME_LEAP ? MODE_REVERSE_FATE : mode - 1;
        return mode == MODE_REVERSE_FATE ? MODE_TIME_LEAP : mode + 1;
    }

    /** Further Fate is passive; only Reverse Fate learns point-by-point. */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only mode 2 is listed for learning; modes 0 and 1 need no learning points.
        return List.of(MODE_REVERSE_FATE);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TIME_LEAP -> "trnightmare.skill.time_traveler.mode.time_leap";
            case MODE_FURTHER_FATE -> "trnightmare.skill.time_traveler.mode.further_fate";
            case MODE_REVERSE_FATE -> "trnightmare.skill.time_traveler.mode.reverse_fate";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Mode 2's requirement comes from config; other modes use the parent's value.
        if (mode == MODE_REVERSE_FATE) return cfg().reverseFateLearnPoints;
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(getModeId(instance, mode));
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is allowed at any mastery of 0 or more.
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // The counter climbs from 0 to 120 and a save happens on the call that finds 120. That is
        // 120 increments plus one save call, so a save point is written every 121 ticks.
        int time = instance.getOrCreateTag().getInt("time");
        if (time != 20 * 6) {
            instance.getOrCreateTag().putInt("time", time + 1);
        } else {
            instance.getOrCreateTag().putInt("time", 0);
            // The counter resets for any entity, but only a ServerPlayer gets a save point written
            // and the activation count raised.
            if (living instanceof ServerPlayer player) {
                TimeTravelerHelper.writeManualSavepoint(player, instance.getOrCreateTag());
                TimeTravelerHelper.incrementActivationCount(instance);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity,int keyNumber, int mode) {
        // Only server-side player presses in Reverse Fate mode with that mode slotted go further.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        if (mode != MODE_REVERSE_FATE) return;
        if (!isInSlot(entity,instance,MODE_REVERSE_FATE)) return;
        // A press consumed by learnMode ends here; the mode must then be fully learned and the
        // skill mastered before it can act.
        if (learnMode(instance, player, MODE_REVERSE_FATE)) return;
        if (!isModeLearnt(instance, MODE_REVERSE_FATE)) return;
        if (!instance.isMastered(entity)) {
            player.sendSystemMessage(
                    Component.translatable("trnightmare.skill.time_traveler.reverse_fate.needs_mastery")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // With no pending capture this press only records the snapshot. No cooldown or mastery is
        // given until the restoring press.
        if (!TimeTravelerHelper.isReverseFatePending(tag)) {
            TimeTravelerHelper.captureReverseFate(player, tag, cfg().reverseFateRadius);
            instance.markDirty();
            return;
        }
        // The restoring press alone raises the activation count, starts the mode-2 cooldown and
        // adds a mastery point.
        TimeTravelerHelper.restoreReverseFate(player, tag);
        TimeTravelerHelper.incrementActivationCount(instance);
        instance.setCoolDown(cfg().reverseFateCooldownSeconds, MODE_REVERSE_FATE);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    private boolean isModeLearnt(ManasSkillInstance instance, int mode) {
        // Learning progress is stored as a double under the mode's translation-key string. It is
        // compared with the same requirement that getLearningPointRequirement returns, with no
        // entity passed.
        return instance.getOrCreateTag().getDouble(getModeId(instance, mode))
                >= getLearningPointRequirement(instance, null, mode);
    }



    // ------------------------------------------------------------------
    // Death handling — Further Fate triggers, then Time Leap rebirth if available
    // ------------------------------------------------------------------

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Non-players and entities still alive return true untouched. The rewind path alone
        // returns false.
        if (!(entity instanceof ServerPlayer player)) return true;

        // Further Fate triggers regardless of the toggle — passive effect on death-by-source.
        if (!(entity.isAlive())) {
            tryFurtherFate(instance, player, source);
        } else {
            return true;
        }

        // Time Leap needs the toggle on, no claim by the ultimate, a ready save point and mode 0
        // off cooldown; any failed check returns true without touching the player.
        if (!instance.isToggled()) return true;
        if (TimeTravelerHelper.yogSothothClaimsTimeLeapDeath(player)) return true;
        CompoundTag tag = instance.getOrCreateTag();
        if (!TimeTravelerHelper.hasSavepoint(tag)) return true;
        // The same cooldown slot that is set below.
        if (instance.onCoolDown(MODE_TIME_LEAP)) return true;

        // The resource snapshot must exist before applyMaxPenalty reads it. Healing runs first,
        // with spiritual health fixed at 10 percent of its maximum.
        TimeTravelerHelper.ensureResourceSnapshot(player, tag);
        TimeTravelerHelper.healRewindVitality(player, cfg().deathHealHpFraction, 0.1d);
        TimeTravelerHelper.applyMaxPenalty(player, tag);

        ServerPlayer finalPlayer = player;
        // The move back is handed to the server's executor, with the same tag captured in the
        // lambda.
        player.serverLevel().getServer().execute(() ->
                TimeTravelerHelper.restoreSavepoint(finalPlayer, tag));

        player.removeAllEffects();
        TimeTravelerHelper.playReturnSound(player);

        // Resetting the timer makes the next automatic save wait a full period after the rewind
        // instead of firing on the old count.
        instance.setCoolDown(cfg().timeLeapCooldownSeconds, MODE_TIME_LEAP);
        instance.getOrCreateTag().putInt("time", 0);
        // Eighty ticks of invulnerability, four seconds at the standard 20 ticks per second.
        player.invulnerableTime = 80;
        TimeTravelerHelper.incrementActivationCount(instance);
        instance.addMasteryPoint(player);

        player.displayClientMessage(
                Component.translatable("trnightmare.skill.time_traveler.time_leap.triggered")
                        .withStyle(ChatFormatting.AQUA),
                false);
        instance.markDirty();
        return false;
    }

    // ------------------------------------------------------------------
    // Further Fate
    // ------------------------------------------------------------------

    private void tryFurtherFate(ManasSkillInstance instance, ServerPlayer player, DamageSource source) {
        // getEntity is the entity credited with the damage, such as a projectile's shooter. Deaths
        // without a living credited entity grant nothing.
        if(!(source.getEntity() instanceof LivingEntity killer)) return;

        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE
                .getKey(killer.getType());
        // The killer is matched by its entity-type registry id against the two stored ids.
        if (typeId == null) return;

        if (HINATA.equals(typeId)) {
            tryGrantFurtherFate(player, UniqueSkills.USURPER.get());
        } else if (MASAYUUKI.equals(typeId)) {
            // A single coin flip picks exactly one of the two skills.
            ManasSkill pick = ThreadLocalRandom.current().nextBoolean()
                    ? UniqueSkills.INFINITY_PRISON.get()
                    : UniqueSkills.ABSOLUTE_SEVERANCE.get();
            tryGrantFurtherFate(player, pick);
        }
    }

    private void rollFurtherFateGrant(ServerPlayer player, ManasSkill first, ManasSkill second) {
        // Two independent coin flips, so zero, one or both skills may be offered, each with a 50
        // percent chance.
        if (ThreadLocalRandom.current().nextBoolean()) tryGrantFurtherFate(player, first);
        if (ThreadLocalRandom.current().nextBoolean()) tryGrantFurtherFate(player, second);
    }

    private void tryGrantFurtherFate(ServerPlayer player, ManasSkill skill) {
        // Skills the player already has are skipped. The chat message is sent only when learnSkill
        // reports success.
        if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) return;
        if (LegacySkillHelper.learnSkill(player, skill)) {
            player.sendSystemMessage(Component.translatable(
                            "trnightmare.skill.time_traveler.further_fate.granted", skill.getName())
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
