package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.PlunderGuard;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill with two modes.
 *
 * <ul>
 *   <li><b>Energy theft (passive).</b> While the skill is in the active preset,
 *       landed hits may drain a share of the target's magicule or aura and give
 *       it to the attacker.</li>
 *   <li><b>Plunder (on press).</b> Copies, or steals when the game rule allows,
 *       a random eligible skill from the targeted entity.</li>
 * </ul>
 *
 * <p>Once mastered, kills also plunder skills from the victim. Every plunder
 * goes through {@link TensuraSkillEvents#SKILL_PLUNDER}.
 */
public class StealerSkill extends Skill {

    public static final int MODE_ENERGY_THEFT = 0;
    public static final int MODE_PLUNDER      = 1;

    public StealerSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Reads the config on every call and falls back to a fresh default Stealer section when the
     * registry has no config or no Stealer entry, so callers never get null.
     */
    private static NightmareUniqueSkillConfig.Stealer cfg() {
        NightmareUniqueSkillConfig root =
                ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.Stealer != null ? root.Stealer
                : new NightmareUniqueSkillConfig.Stealer();
    }

    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }
    /**
     * Always false, so this skill is never acquired through the normal EP requirement check.
     */
    @Override public boolean checkAcquiringRequirement(Player player, double newEP) { return false; }
    @Override public int getMaxMastery() { return cfg().maxMastery; }

    @Override public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.stealer");
    }

    @Override public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.stealer.description");
    }

    @Override public int getModes(ManasSkillInstance instance) { return 2; }

    /** Flips between the two modes. */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean flipKey) {
        return mode == MODE_ENERGY_THEFT ? MODE_PLUNDER : MODE_ENERGY_THEFT;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(mode == MODE_PLUNDER
                ? "trnightmare.skill.stealer.mode.plunder"
                : "trnightmare.skill.stealer.mode.energy_theft");
    }

    /**
     * True while the skill is in the user's active ability preset; energy theft
     * and kill plunder only work then.
     */
    public static boolean isInSlot(LivingEntity user, ManasSkill skill) {
        return TensuraStorages.getAbilityFrom(user).isAbilityInActivePreset(skill);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity self, int keyCode, int mode) {
        // Only the plunder mode acts on press, and only on the server; pressing in energy-theft
        // mode does nothing.
        if (mode != MODE_PLUNDER || self.level().isClientSide()) return;
        if (instance.onCoolDown(MODE_PLUNDER)) return;

        // Targets the living entity the user is looking at within 12 blocks.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, self, 12.0d, 0.2d, false, false, false);
        if (target == null || target == self) {
            message(self, Component.translatable("trnightmare.skill.stealer.no_target"));
            return;
        }
        if (cannotBeRobbed(target)) {
            fail(self, Component.translatable("tensura.ability.activation_failed"));
            return;
        }

        // Plunder on press takes at most one skill.
        int stolen = plunderRandom(self, target, 1);
        if (stolen > 0) {
            // Mastery and cooldown only follow a successful plunder; a failed one leaves the mode
            // off cooldown so it can be retried at once.
            instance.addMasteryPoint(self);
            // Converts the configured ticks at 20 per second, clamped to at least 1: 600 ticks
            // gives 30, and 10 ticks gives 0, which is raised to 1.
            instance.setCoolDown(Math.max(1, cfg().plunderCooldownTicks / 20), MODE_PLUNDER);
        } else {
            fail(self, Component.translatable("tensura.ability.activation_failed.plunder.empty"));
        }
    }

    /**
     * Passive energy theft — a landed hit may siphon a slice of the target's
     * magicule or aura (picked at random, the other one if it is empty). Pure
     * transfer: the attacker gains exactly what the target loses.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity self, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        if (self.level().isClientSide() || target == null || self == target) return true;
        if (!isInSlot(self, this)) return true; // only while in the active preset
        // nextDouble() is in [0, 1), so a chance of 0 never triggers and 1 always does.
        if (self.getRandom().nextDouble() >= cfg().energyTheftChance) return true;

        IExistence victimEp = TensuraStorages.getExistenceFrom(target);
        if (victimEp == null) return true;

        // Picks a pool at random and falls back to the other one when it is empty; if both are
        // empty the hit steals nothing.
        boolean takeMagicule = self.getRandom().nextBoolean();
        double available = takeMagicule ? victimEp.getMagicule() : victimEp.getAura();
        if (available <= 0) {
            takeMagicule = !takeMagicule;
            available = takeMagicule ? victimEp.getMagicule() : victimEp.getAura();
            if (available <= 0) return true;
        }

        // At least 1 point per hit, never more than the target has. Fraction 0.05 on 500 takes 25;
        // on 10 it gives 0.5, raised to 1; on 0.4 it takes all 0.4.
        double stolen = Math.min(available, Math.max(1.0, available * cfg().energyTheftFraction));
        if (takeMagicule) {
            victimEp.setMagicule(victimEp.getMagicule() - stolen);
            EnergyHelper.gainMagicule(self, stolen, EnergyHelper.GainType.NORMAL);
        } else {
            victimEp.setAura(victimEp.getAura() - stolen);
            EnergyHelper.gainAura(self, stolen, EnergyHelper.GainType.NORMAL);
        }
        // Marked dirty after either branch so the victim's changed energy is saved and synced.
        victimEp.markDirty();
        instance.addMasteryPoint(self);
        // Always true, and the damage value is left unchanged.
        return true;
    }

    /**
     * Kill plunder — takes up to plunderMaxSkills random skills from the victim
     * when the killer has Stealer mastered and in the active preset.
     */
    public static void onKill(LivingEntity killer, LivingEntity victim) {
        if (killer.level().isClientSide() || killer == victim) return;
        if (cannotBeRobbed(victim)) return;
        // Looks up the registered instance because this method is static and the killer's own
        // instance has to be found from it.
        StealerSkill skill = UniqueSkills.STEALER.get();
        var maybe = SkillAPI.getSkillsFrom(killer).getSkill(skill);
        if (maybe.isEmpty() || !maybe.get().isMastered(killer)) return;
        if (!isInSlot(killer, skill)) return;
        // A configured limit below 1 is still treated as 1.
        plunderRandom(killer, victim, Math.max(1, cfg().plunderMaxSkills));
    }

    /** Picks eligible skills the user doesn't have off the victim, shuffled,
     *  until {@code maxToSteal} succeed. Returns how many were taken. */
    private static int plunderRandom(LivingEntity self, LivingEntity target, int maxToSteal) {
        Skills selfSkills = SkillAPI.getSkillsFrom(self);
        List<ManasSkillInstance> candidates = new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills());
        // Skills the user already owns are dropped here, so one call never tries to give a
        // duplicate.
        candidates.removeIf(probe -> !isEligible(probe)
                || selfSkills.getSkill(probe.getSkill()).isPresent());
        if (candidates.isEmpty()) return 0;
        // Seeded from the entity's random source so the order follows that entity's RNG.
        Collections.shuffle(candidates, new Random(self.getRandom().nextLong()));

        int stolen = 0;
        // Failed attempts don't count, so more than maxToSteal candidates may be tried; the loop
        // stops after maxToSteal successes.
        for (ManasSkillInstance candidate : candidates) {
            if (stolen >= maxToSteal) break;
            if (plunder(self, target, candidate)) stolen++;
        }
        return stolen;
    }

    /**
     * One plunder attempt: passes the candidate through the plunder event, then
     * teaches it to the user and, when the game rule allows stealing, removes it
     * from the target.
     */
    private static boolean plunder(LivingEntity self, LivingEntity target, ManasSkillInstance candidate) {
        boolean canSteal = TensuraGameRules.canStealSkill(self.level());
        Changeable<ManasSkill> toGive = Changeable.of(candidate.getSkill());
        // The event may cancel the plunder or swap the skill being given through toGive.
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker()
                .plunder(target, self, canSteal, toGive).isFalse()) return false;

        ManasSkill givenSkill = toGive.get();
        // Checked again because the event may have replaced the skill with one the user already
        // has or with null.
        if (givenSkill == null || SkillAPI.getSkillsFrom(self).getSkill(givenSkill).isPresent()) {
            return false;
        }

        TensuraSkillInstance instance = new TensuraSkillInstance(givenSkill);
        boolean learned = SkillHelper.learnSkill(self, instance);
        // If learning fails the target keeps the skill, because removal only happens after this.
        if (!learned) return false;

        if (canSteal) {
            target.sendSystemMessage(Component.translatable("tensura.skill.forget.stolen",
                    givenSkill.getChatDisplayName(true), self.getName()));
            // Only removed when the game rule allows stealing; otherwise the skill is only copied.
            SkillAPI.getSkillsFrom(target).forgetSkill(givenSkill);
        }
        self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.PLAYER_LEVELUP, TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
        message(self, Component.translatable(canSteal
                        ? "trnightmare.skill.stealer.stolen"
                        : "trnightmare.skill.stealer.copied",
                givenSkill.getChatDisplayName(true), target.getDisplayName()));
        return true;
    }

    /** Targets guarded by {@link PlunderGuard} can't be robbed. */
    private static boolean cannotBeRobbed(LivingEntity target) {
        return PlunderGuard.isTargetProtected(target);
    }

    /**
     * What a plunder may take: non-temporary magic, battlewill, resistance,
     * common and extra skills that {@link PlunderGuard} doesn't protect.
     */
    public static boolean isEligible(ManasSkillInstance candidate) {
        if (candidate == null || candidate.getSkill() == null || candidate.isTemporarySkill()
                || candidate.getMastery() < 0) return false;
        if (PlunderGuard.isSkillProtected(candidate)) return false;
        ManasSkill skill = candidate.getSkill();
        // Checked before the Skill branch, so magic and battlewill qualify whatever their type.
        if (skill instanceof Magic || skill instanceof Battlewill) return true;
        if (skill instanceof Skill tskill) {
            var type = tskill.getType();
            // Other Skill types, unique ones included, are not eligible.
            return type == SkillType.RESISTANCE || type == SkillType.COMMON
                    || type == SkillType.EXTRA;
        }
        // other skill implementations fall back to their TensuraSkillTags families
        return candidate.is(TensuraSkillTags.RESISTANCE_SKILLS)
                || candidate.is(TensuraSkillTags.COMMON_SKILLS)
                || candidate.is(TensuraSkillTags.EXTRA_SKILLS)
                || candidate.is(TensuraSkillTags.MAGIC)
                || candidate.is(TensuraSkillTags.BATTLEWILL);
    }

    private static void message(LivingEntity self, Component text) {
        // Only players get the message, shown in the action bar; other entities get nothing.
        if (self instanceof Player player) player.displayClientMessage(text, true);
    }

    private static void fail(LivingEntity self, MutableComponent reason) {
        message(self, reason.withStyle(ChatFormatting.RED));
        self.playSound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), 1.0f, 1.0f);
    }
}
