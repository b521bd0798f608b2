/*
 * A unique skill that takes skills and energy from other living entities. On a server-side key
 * press, a player targets an entity, and the target's eligible learned skills are shuffled and
 * tried in turn until one transfers. From a non-player the skill is removed and learned by the
 * user; from a player it is only copied. Each hit the skill sees may drain a small share of the
 * target's magicule or aura. When an entity dies to a living killer that the instance counts as
 * mastered, up to plunderMaxSkills of the dead entity's eligible skills pass to the killer.
 * isEligibleSkill sorts skills by the package of their class.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class StealerSkill extends Skill {
    /**
     * Cooldown slot checked and set by onPressed; nothing else in this class uses it.
     */
    private static final int PLUNDER_COOLDOWN_SLOT = 0;

    private static final double ENERGY_THEFT_CHANCE = 0.10D;
    private static final double ENERGY_THEFT_FRACTION = 0.005D;
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("tensura", "textures/skill/unique/usurper.png");

    public StealerSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Reads the config on every call. If the root or its Stealer section is missing, a new Stealer
     * object with its own field defaults is used instead.
     */
    private static NightmareUniqueSkillConfig.Stealer cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        if (root != null && root.Stealer != null) {
            return root.Stealer;
        }
        return new NightmareUniqueSkillConfig.Stealer();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.stealer");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.stealer.description");
    }

    /**
     * Targeting, cooldown checks and transfers run only on the server, for players.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        if (!(entity instanceof Player player)) return;
        if (instance.onCoolDown(PLUNDER_COOLDOWN_SLOT)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.stealer.cooldown"), true);
            return;
        }

        // Picks the living entity the player is looking at within 12 blocks. The player itself is
        // rejected below.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 12.0D, 0.2D, false, false, false);
        if (target == null || target == entity) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.stealer.no_target"), true);
            return;
        }

        boolean success = tryPlunderSkill(instance, player, target);
        // The cooldown starts only when a skill actually transferred, so a press that finds
        // nothing costs nothing.
        if (success) {
            instance.setCoolDown(cfg().plunderCooldownTicks, PLUNDER_COOLDOWN_SLOT);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (attacker.level().isClientSide()) {
            return true;
        }

        if (attacker == null || target == null || attacker == target) return true;

        double theftChance = cfg().energyTheftChance;
        // Passes when the roll is below the chance. With energyTheftChance 0.1, about one hit in
        // ten steals.
        if (attacker.level().random.nextDouble() >= theftChance) return true;

        IExistence targetExistence = TensuraStorages.getExistenceFrom(target);
        if (targetExistence == null) {
            return true;
        }

        // A coin flip picks magicule or aura. If the chosen pool is empty, nothing is taken, even
        // when the other pool is not empty.
        boolean stealMagicule = attacker.level().random.nextBoolean();
        double targetAmount = stealMagicule ? targetExistence.getMagicule() : targetExistence.getAura();
        if (targetAmount <= 0.0D) {
            return true;
        }

        // With a fraction of 0.005, a target holding 10000 loses 50. At least 1 is always taken,
        // so a target holding 100 loses 1, not 0.5.
        double stolenAmount = Math.max(1.0D, targetAmount * cfg().energyTheftFraction);
        if (stealMagicule) {
            // The target is clamped at zero, but the attacker gains the full stolenAmount: a
            // target with 0.5 left drops to 0 while the attacker gains 1.
            double reducedMagicule = Math.max(0.0D, targetExistence.getMagicule() - stolenAmount);
            targetExistence.setMagicule(reducedMagicule);
            EnergyHelper.gainMagicule(attacker, stolenAmount, EnergyHelper.GainType.NORMAL);
        } else {
            double reducedAura = Math.max(0.0D, targetExistence.getAura() - stolenAmount);
            targetExistence.setAura(reducedAura);
            EnergyHelper.gainAura(attacker, stolenAmount, EnergyHelper.GainType.NORMAL);
        }
        return true;
    }

    /**
     * Here entity is the one that died and the killer is the cause of the damage source.
     * Self-kills and non-living killers are ignored.
     */
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide()) {
            return true;
        }

        if (!(source.getEntity() instanceof LivingEntity killer) || killer == entity) return true;
        // Mastery is checked on this instance for the killer, not for the dead entity.
        if (!instance.isMastered(killer)) return true;

        Skills killerSkills = SkillAPI.getSkillsFrom(killer);
        if (killerSkills == null) {
            return true;
        }

        // Candidates come from the dead entity's learned skills and are copied into a new list so
        // they can be filtered and shuffled.
        List<ManasSkillInstance> candidates = new ArrayList<>(SkillAPI.getSkillsFrom(entity).getLearnedSkills());
        candidates.removeIf(candidate -> !this.isEligibleSkill(candidate));
        if (candidates.isEmpty()) return true;

        shuffle(candidates, entity.level().random);
        int stolen = 0;
        for (ManasSkillInstance candidate : candidates) {
            // Only successful transfers count toward the limit. Skills the killer already has, or
            // that fail to transfer, do not use up a slot.
            if (stolen >= cfg().plunderMaxSkills) {
                break;
            }
            if (tryPlunderSkillInstance(instance, killer, entity, candidate, true)) {
                stolen++;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one candidate transfers. Both the no-candidates case and the
     * all-failed case show the same no_skill message.
     */
    private boolean tryPlunderSkill(ManasSkillInstance instance, Player player, LivingEntity target) {
        List<ManasSkillInstance> candidates = new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills());
        candidates.removeIf(candidate -> !this.isEligibleSkill(candidate));

        if (candidates.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.stealer.no_skill"), true);
            return false;
        }

        shuffle(candidates, player.level().random);

        for (ManasSkillInstance candidate : candidates) {
            if (tryPlunderSkillInstance(instance, player, target, candidate, false)) {
                return true;
            }
        }

        player.displayClientMessage(Component.translatable("trnightmare.skill.stealer.no_skill"), true);
        return false;
    }

    /**
     * A Fisher–Yates shuffle using the game's RandomSource. Walking down from the last index and
     * swapping each with a position at or below it makes every order equally likely.
     */
    private void shuffle(List<ManasSkillInstance> candidates, RandomSource random) {
        for (int index = candidates.size() - 1; index > 0; index--) {
            int swapIndex = random.nextInt(index + 1);
            Collections.swap(candidates, index, swapIndex);
        }
    }

    /**
     * Attempts a single skill. Returns true only when the user ended up learning it; bulkKill only
     * picks the bulk_ message keys.
     */
    private boolean tryPlunderSkillInstance(ManasSkillInstance sourceInstance, LivingEntity user, LivingEntity target, ManasSkillInstance skillInstance, boolean bulkKill) {
        if (!this.isEligibleSkill(skillInstance)) {
            return false;
        }

        // A skill the user already holds is skipped, so it is never copied twice or removed from
        // the target for nothing.
        if (SkillAPI.getSkillsFrom(user).getSkill(skillInstance.getSkillId()).isPresent()) {
            return false;
        }

        ManasSkill skill = skillInstance.getSkill();
        // Because canStealDirectly holds for any two distinct non-null entities, copyOnly is in
        // practice true only for player targets.
        boolean copyOnly = target instanceof Player || !canStealDirectly(user, target, skillInstance);
        if (copyOnly) {
            boolean learned = SkillHelper.learnSkill(user, skill);
            if (!learned) {
                return false;
            }
            // Players get the message in chat (the overlay flag is false); other entities get it
            // as a system message.
            if (user instanceof Player player) {
                player.displayClientMessage(Component.translatable(bulkKill ? "trnightmare.skill.stealer.bulk_copied" : "trnightmare.skill.stealer.copied", skill.getName(), target.getDisplayName()), false);
            } else {
                user.sendSystemMessage(Component.translatable(bulkKill ? "trnightmare.skill.stealer.bulk_copied" : "trnightmare.skill.stealer.copied", skill.getName(), target.getDisplayName()));
            }
            return true;
        }

        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage == null) {
            return false;
        }

        // The target forgets the skill before the user learns it. If learnSkill then fails, the
        // target has still lost the skill and false is returned.
        targetStorage.forgetSkill(skillInstance.getSkillId(), Component.translatable("trnightmare.skill.stealer.stolen", skill.getName(), user.getDisplayName()));

        boolean learned = SkillHelper.learnSkill(user, skill);
        if (!learned) {
            return false;
        }

        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable(bulkKill ? "trnightmare.skill.stealer.bulk_stolen" : "trnightmare.skill.stealer.stolen", skill.getName(), target.getDisplayName()), false);
        } else {
            user.sendSystemMessage(Component.translatable(bulkKill ? "trnightmare.skill.stealer.bulk_stolen" : "trnightmare.skill.stealer.stolen", skill.getName(), target.getDisplayName()));
        }

        return true;
    }

    /**
     * Only checks that the two entities are both present and distinct; the skill instance is not
     * looked at.
     */
    private boolean canStealDirectly(LivingEntity user, LivingEntity target, ManasSkillInstance skillInstance) {
        return user != null && target != null && user != target;
    }

    /**
     * Eligibility depends only on the package of the skill's class: an excluded fragment always
     * rejects, otherwise one of the allowed fragments must appear.
     */
    private boolean isEligibleSkill(ManasSkillInstance skillInstance) {
        if (skillInstance == null || skillInstance.getSkill() == null) {
            return false;
        }

        // This class's own package contains none of the allowed fragments, so Stealer itself is
        // never a candidate.
        String className = skillInstance.getSkill().getClass().getName();
        return !className.contains(".ability.skill.unique.")
                && !className.contains(".ability.skill.ultimate.")
                && !className.contains(".ability.skill.intrinsic.")
                && (className.contains(".ability.skill.common.")
                || className.contains(".ability.skill.extra.")
                || className.contains(".ability.skill.resist.")
                || className.contains(".ability.battlewill.")
                || className.contains(".ability.magic.")
                || className.contains(".ability.skill.Magic")
                || className.contains(".ability.skill.common."));
    }
}
