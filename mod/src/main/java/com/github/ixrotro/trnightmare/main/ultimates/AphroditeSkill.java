/*
 * Defines an ultimate skill whose learn hook checks a gamerule, a mastered Bewilder, three
 * per-player essence "item used" stats and a world-wide one-owner claim, then spends those stats
 * and forgets Bewilder on success. While the skill is toggled, each tick buffs the user and gives
 * Inspiration to nearby subordinates. A Player's hits on mind-controlled targets that lack toggled
 * nullification drain the target's spiritual health and restore the attacker's own for a magicule
 * price. Key presses, held keys and toggles dispatch on the active mode to static helpers that
 * share applyMindControl, which adds Mind Control and sets the user as temporary owner. The
 * execute, steal and explode modes act only on targets already under Mind Control, so control or
 * gaze must land first.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Ultimate skill unlocked from a mastered Bewilder. Its modes dispatch to the static helpers
 * below. Its one owner is kept in the world's saved data, not in any ManasSkillInstance.
 */
public class AphroditeSkill extends Skill {
    public AphroditeSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/aphrodite.png");
    }

    /**
     * Flat EP price of one million reported for obtaining this skill.
     */
    public double getObtainingEpCost() {
        return 1000000;
    }

    /**
     * The newEP argument is not consulted; the requirement is only the ULTIMATED_SKILLS gamerule
     * plus a mastered Bewilder, and the gamerule being off refuses outright.
     */
    public boolean meetEPRequirement(Player player, double newEP) {
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }

        return SkillUtils.isSkillMastered(player, UniqueSkills.BEWILDER.get());
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // A negative mastery value skips every check, cost and claim below.
        if (instance.getMastery() < 0) {
            return;
        }

        // Temporary copies return here, so they never touch the owner claim or the essence stats.
        if (instance.isTemporarySkill()) {
            return;
        }
        if (entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill bewilderSkill = UniqueSkills.BEWILDER.get();
            // Non-owner branch: Bewilder and this skill are forgotten, base magicule rises by
            // 2,500,000, and the method returns before any essence check.
            if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
                storage.getSkill(bewilderSkill).ifPresent(storage::forgetSkill);
                storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBaseMagicule(cap.getBaseMagicule() + 2500000, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
                return;
            }

            // Returning here comes before any stats are read, so nothing is spent and no claim is
            // recorded.
            if (!SkillUtils.isSkillMastered(player, bewilderSkill)) {
                return;
            }

            int soulEssence = 0;
            int elderEssence = 0;
            int lifeEssence = 0;

            // Any Player that is neither a ServerPlayer nor a LocalPlayer leaves all three counts
            // at 0, which passes only if every configured cost is 0 or less.
            if (player instanceof ServerPlayer serverPlayer) {
                soulEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
                elderEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()));
                lifeEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.LIFE_ESSENCE.get()));
            } else if (player instanceof LocalPlayer localPlayer) {
                soulEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
                elderEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()));
                lifeEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.LIFE_ESSENCE.get()));
            }

            int soulCost = NightmareUltimateConfig.INSTANCE.AphroditeSoulCost.get();
            int elderCost = NightmareUltimateConfig.INSTANCE.AphroditeElderCost.get();
            int lifeCost = NightmareUltimateConfig.INSTANCE.AphroditeLifeCost.get();

            // All three stats must reach their configured cost; for example, soul 12 against a
            // cost of 10 passes. If any falls short, no message is shown and evolvedSuccessfully
            // stays false.
            boolean hasEnoughSoul = soulEssence >= soulCost;
            boolean hasEnoughElder = elderEssence >= elderCost;
            boolean hasEnoughLife = lifeEssence >= lifeCost;
            boolean evolvedSuccessfully = false;
            if (hasEnoughSoul && hasEnoughElder && hasEnoughLife) {
                List<TensuraSkill> requiredSkills = List.of(bewilderSkill);
                // Only Bewilder is passed as the required skill, and the helper's boolean alone
                // decides success or the failure message.
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.LIGHT_PURPLE), false);
                    if (player instanceof ServerPlayer awardPlayer) {
                        // Math.max(-have, -cost) deducts the cost, never more than the stored
                        // count; the check above makes have at least cost, so this is -cost. For
                        // example, have 12 and cost 10 gives max(-12, -10) = -10, leaving 2. Stats
                        // are only changed for a ServerPlayer.
                        awardPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                        awardPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                        awardPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.LIFE_ESSENCE.get()), Math.max(-lifeEssence, -lifeCost));

                    }
                } else {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED), false);
                }
            }

            // Bewilder is forgotten only after a successful evolution. Recording the claim for a
            // server player is what makes later learners take the non-owner branch above.
            if (evolvedSuccessfully) {
                var currentSkill = instance.getSkill();
                storage.getSkill(bewilderSkill).ifPresent(storage::forgetSkill);
                player.displayClientMessage(Component.translatable("trnightmare.skill.aphrodite.obtainment", bewilderSkill.getName(), currentSkill.getName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
                if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
            }
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // Nothing below runs unless the skill is toggled on.
            if (!instance.isToggled()) {
                return;
            }
            // Each tick renews both effects for 220 ticks at amplifier 4 (level 5); the arguments
            // set ambient false, particles hidden and icon shown, so they persist as long as the
            // toggle stays on.
            player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 220, 4, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 220, 4, false, false, true));
            // Only subordinates of this player within 30 blocks of the player's bounding box are
            // collected; each gets Inspiration at amplifier 1 for 220 ticks, renewed every tick.
            List<LivingEntity> list = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(30.0), (target) -> {
                return LegacySkillHelper.isSubordinate(player, target);
            });

            for (LivingEntity livingEntity : list) {
                livingEntity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 220, 1));
            }
        }
    }

    /**
     * Heals at most the missing spiritual health. Players pay 40 magicule per point: for example,
     * max 100, current 90 and amount 15 gives toHeal 10 and a cost of 400. Non-player entities
     * heal for free.
     */
    private void healSHP(LivingEntity entity, double amount) {
        double shp = TensuraEPCapability.getSpiritualHealth(entity);
        double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double missingSHP = maxSHP - shp;
        if (missingSHP <= 0) return;
        double toHeal = Math.min(missingSHP, amount);
        if (entity instanceof Player player) {
            float costPerPoint = 40.0f;
            double totalCost = toHeal * costPerPoint;
            // The cost is truncated to int before the charge. Any positive shortfall reported by
            // the helper shows the lack-of-magicule message and skips the heal.
            double lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, (int) totalCost);
            if (lackedMagicule > 0) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                return;
            }
        }
        // The new value is at most maxSHP, because toHeal was capped by missingSHP.
        TensuraEPCapability.setSpiritualHealth(entity, shp + toHeal);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (attacker instanceof Player player) {
            // Every path returns true, so this hook adds spiritual damage but never alters or
            // cancels the hit; non-player attackers and targets without Mind Control get nothing
            // extra.
            if (!target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) {
                return true;
            }
            // Nullification blocks the drain only if the target both has the skill and has it
            // toggled.
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get()) && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                return true;
            }
            // Spiritual damage is 5% of the target's max health; a target with 40 max HP takes
            // 2.0, and the attacker then tries to heal 2.0 SHP through healSHP, paying 80 magicule
            // if a player.
            float maxHP = target.getMaxHealth();
            float shpDamage = maxHP * 0.05f;
            TensuraDamageHelper.directSpiritualHurt(target, attacker, shpDamage);
            healSHP(player, shpDamage);
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The mode comes from the instance through the compat helper; the keyNumber and mode
        // parameters are not used for the dispatch.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (activeMode) {
            case 0 -> control(entity, instance);
            case 1 -> gaze(entity, instance);
            case 2 -> execute(entity, instance);
            case 3 -> grovel(entity, instance);
            case 4 -> stealMagicules(entity);
            case 5 -> {
                // Mode 5 picks one targeted entity with reach argument 5 and does nothing when
                // none is found.
                LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 5, false);
                if (target != null) liveToggle(entity, instance, target);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only mode 6 acts while held; the method returns true whatever the mode.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 6) {
            explode(entity, instance);
        }
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // For mode 7 the user is passed as both the reviver and the entity to revive; the same
        // call runs on toggle off.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 7) {
            liveToggle(entity, instance, entity);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.getActiveMode(null, instance) == 7) {
            liveToggle(entity, instance, entity);
        }
    }

    /**
     * Seven modes, numbered 0 to 6, matching the names given by getModeName.
     */
    public int getModes(ManasSkillInstance instance) {
        return 7;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps using the instance's mode count: with 7 modes, stepping back from 0 gives 6
            // and stepping forward from 6 gives 0.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.aphrodite.control");
            case 1 -> Component.translatable("trnightmare.skill.mode.aphrodite.gaze");
            case 2 -> Component.translatable("trnightmare.skill.mode.aphrodite.execute");
            case 3 -> Component.translatable("trnightmare.skill.mode.aphrodite.grovel");
            case 4 -> Component.translatable("trnightmare.skill.mode.aphrodite.steal");
            case 5 -> Component.translatable("trnightmare.skill.mode.aphrodite.live");
            case 6 -> Component.translatable("trnightmare.skill.mode.aphrodite.explode");
            // Any number outside 0 to 6 gets an empty name.
            default -> Component.empty();
        };
    }

    /**
     * Single-target control: 24000 ticks normally, 12000 with resistance toggled, 1200 with
     * nullification toggled.
     */
    public static void control(LivingEntity user, ManasSkillInstance instance) {
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user, 5, false);
        if (target == null || !target.isAlive() || target == user) {
            return;
        }

        applyMindControl(user, target, 24000, 12000, 1200);
        // The cooldown and mastery point are applied once a living, non-self target is found, even
        // if applyMindControl then declines to add the effect.
        SkillInstanceCompat.setCooldownForInstance(instance, 5);
        instance.addMasteryPoint(user);
    }

    public static void gaze(LivingEntity user, ManasSkillInstance instance) {
        // Radius is 20 when mastered, else 15. The filter keeps the user itself, but
        // applyMindControl rejects it.
        float radius = instance.isMastered(user) ? 20.0f : 15.0f;
        List<LivingEntity> targets = user.level().getEntitiesOfClass(
                LivingEntity.class,
                user.getBoundingBox().inflate(radius),
                e -> !e.isAlliedTo(user) && e.isAlive()
        );
        for (LivingEntity target : targets) {
            // Cooldown and mastery are applied inside the loop, so mastery gain grows with the
            // number of targets, and an empty area sets no cooldown and gives no mastery.
            applyMindControl(user, target, 12000, 6000, 20);
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
            instance.addMasteryPoint(user);
        }
    }

    /**
     * No cost, cooldown or mastery gain is applied here; radius is 25 when mastered, else 15.
     */
    public static void execute(LivingEntity user, ManasSkillInstance instance) {
        float radius = instance.isMastered(user) ? 25.0f : 15.0f;
        List<LivingEntity> targets = user.level().getEntitiesOfClass(
                LivingEntity.class,
                user.getBoundingBox().inflate(radius),
                e -> e.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))
        );
        for (LivingEntity target : targets) {
            // Only the toggle state is checked here. Nullification is tested first, so it wins
            // when both are toggled: 25% of max health as magic damage, 75% with resistance only,
            // otherwise death.
            if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                target.hurt(target.damageSources().magic(), target.getMaxHealth() * 0.25f);
            } else if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
                target.hurt(target.damageSources().magic(), target.getMaxHealth() * 0.75f);
            } else {
                // If kill() does not leave the target dying, health is forced to 0 as a second
                // step; the explosion sound plays only on this branch.
                target.kill();
                if (!target.isDeadOrDying()) {
                    target.setHealth(0.0f);
                }
                target.level().playSound(
                        null,
                        target.blockPosition(),
                        SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE,
                        1.0f,
                        1.0f
                );
            }

        }
    }

    public static void grovel(LivingEntity user, ManasSkillInstance instance) {
        List<LivingEntity> targets = user.level().getEntitiesOfClass(
                LivingEntity.class,
                user.getBoundingBox().inflate(16.0),
                e -> !e.isAlliedTo(user) && e.isAlive() && e != user
        );
        for (LivingEntity target : targets) {
            // Paralysis lasts 100 ticks at amplifier 4, 2 with resistance and 1 with
            // nullification. The nullification check runs second, so it wins when both are
            // toggled.
            int amplifier = 4;
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get()) && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
                amplifier = 2;
            }
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get()) && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                amplifier = 1;
            }
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 100, amplifier));
            // As in gaze, the cooldown and mastery point are applied per affected target, and none
            // when no target is found.
            SkillInstanceCompat.setCooldownForInstance(instance, 5);
            instance.addMasteryPoint(user);
        }
    }

    public static void stealMagicules(LivingEntity user) {
        List<LivingEntity> targets = user.level().getEntitiesOfClass(
                LivingEntity.class,
                user.getBoundingBox().inflate(16.0),
                e -> e != user && e.isAlive() && e.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))
        );
        for (LivingEntity target : targets) {
            // Takes 5% of the target's magicule, 2.5% with resistance and 0.5% with nullification;
            // for example, 10000 magicule with no resistance loses 500.
            float percent = 0.05f;
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get()) && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
                percent = 0.025f;
            }
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get()) && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                percent = 0.005f;
            }
            // Only player targets lose magicule. The amount is removed from the target and synced
            // before being added to the user, and the addition happens only when the user is a
            // player.
            if (target instanceof Player targetPlayer) {
                float finalPercent = percent;
                TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(targetCap -> {
                    double steal = targetCap.getMagicule() * finalPercent;
                    targetCap.setMagicule(targetCap.getMagicule() - steal);
                    TensuraPlayerCapability.sync(targetPlayer);
                    if (user instanceof Player userPlayer) {
                        TensuraPlayerCapability.getFrom(userPlayer).ifPresent(userCap -> {
                            userCap.setMagicule(userCap.getMagicule() + steal);
                            TensuraPlayerCapability.sync(userPlayer);
                        });
                    }
                });
            }
        }
    }

    public static void explode(LivingEntity user, ManasSkillInstance instance) {
        // Runs only on the server, because it needs ServerLevel for entity lookup, sounds and
        // server particles.
        if (!(user.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        double userEP = TensuraEPCapability.getEP(user);
        float radius = instance.isMastered(user) ? 20.0f : 15.0f;
        // Targets must be under Mind Control, lack toggled nullification, and have EP under a
        // fifth of the user's; a user with 50000 EP can only hit targets below 10000.
        List<LivingEntity> targets = serverLevel.getEntitiesOfClass(
                LivingEntity.class,
                user.getBoundingBox().inflate(radius),
                e -> e != user
                        && e.isAlive()
                        && e.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))
                        && !(SkillUtils.hasSkill(e, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get()) && SkillUtils.isSkillToggled(e, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get()))
                        && TensuraEPCapability.getEP(e) < userEP * 0.2
        );
        if (targets.isEmpty()) {
            return;
        }

        // Magicule cost is 20 per target when mastered, else 30; four targets while unmastered
        // cost 120. If outOfMagicule reports a shortfall, the method returns before any cooldown
        // or effect.
        double totalCost = (instance.isMastered(user) ? 20 : 30) * targets.size();
        if (LegacySkillHelper.outOfMagicule(user, totalCost)) {
            return;
        }

        // Cooldown is 4 when mastered, else 6, and it is set before the kills.
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(user) ? 4 : 6);
        user.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(user, ParticleTypes.EXPLOSION, 1.0);
        for (LivingEntity target : targets) {
            // Health is set straight to 0 instead of dealing damage, and a mastery point is given
            // for each target that was not already dying.
            if (!target.isDeadOrDying()) {
                target.setHealth(0.0f);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CRIT, 1.0);
                serverLevel.playSound(
                        null,
                        target.blockPosition(),
                        SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS,
                        1.0f,
                        1.0f
                );
                instance.addMasteryPoint(user);
            }
        }
    }

    /**
     * Acts only when the entity is a subordinate of the user, is dead, and the instance is
     * toggled; in every other case the call has no effect.
     */
    public static void liveToggle(LivingEntity user, ManasSkillInstance instance, LivingEntity entity) {
        boolean toggled = instance.isToggled();
        if (LegacySkillHelper.isSubordinate(user, entity) && !entity.isAlive() && toggled) {
            // The revived entity comes back at half its max health next to the user. A
            // ServerPlayer is moved through its connection so the client receives the teleport
            // with its current rotation.
            entity.setHealth(entity.getMaxHealth() * 0.5f);
            if (entity instanceof ServerPlayer player) {
                player.connection.teleport(user.getX(), user.getY(), user.getZ(), player.getYRot(), player.getXRot());
            } else {
                entity.setPos(user.position());
            }
            entity.level().playSound(null, entity.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1, 1);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.TOTEM_OF_UNDYING, 1.0);

            // An entity already removed from the level is added back after being healed and moved.
            if (entity.isRemoved()) {
                entity.level().addFreshEntity(entity);
            }
        }
    }

    /**
     * Checks run in order: Rampage, canMindControl, self or dead, spiritual race. resistDur
     * replaces baseDur when resistance is toggled, and nullDur when nullification is. The owner is
     * set only if the effect is present after the add, and synced only when it changes.
     */
    private static void applyMindControl(LivingEntity user, LivingEntity target, int baseDur, int resistDur, int nullDur) {
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE))) {
            return;
        }

        if (!CharmSkill.canMindControl(target, user.level())) {
            return;
        }
        if (target == user || !target.isAlive()) {
            return;
        }

        if (RaceUtils.isSpiritual(target)) return;

        int duration = baseDur;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
            duration = resistDur;
        }
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            duration = nullDur;
        }

        // The effect goes through the helper at amplifier 0, and the helper may not apply it,
        // which is why the presence check follows.
        LegacySkillHelper.checkThenAddEffectSource(target, user, TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), duration, 0);

        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) {
            TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                if (!user.getUUID().equals(cap.getTemporaryOwner())) {
                    cap.setTemporaryOwner(user.getUUID());
                    TensuraEPCapability.sync(target);
                }
            });
            // Only players swing; the sound and heart particles play at the target for any user.
            if (user instanceof Player) {
                user.swing(InteractionHand.MAIN_HAND, true);
            }
            user.level().playSound(null, target.blockPosition(), SoundEvents.ALLAY_AMBIENT_WITH_ITEM, SoundSource.PLAYERS, 1.0f, 1.0f);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.HEART);

        }
    }
}
