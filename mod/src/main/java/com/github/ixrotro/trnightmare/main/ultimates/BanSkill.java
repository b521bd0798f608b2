/*
 * Implements an ultimate skill with six named modes, a toggled passive state and combat hooks. A
 * key press first checks magicule, then `onPressed` reads the active mode and hands off to one of
 * five handlers: snatch, fox hunt, ally empower, disarm or teleport dash. Each handler checks the
 * mode again before acting. Holding the key in mode 3 runs `onHeld`, which keeps an attack
 * modifier up to date, and `removeAttributeModifiers` deletes that modifier when the hold ends.
 * The toggle drives thought acceleration, incoming damage reduction and effect immunities. Fox
 * hunt keeps its learn points and the set of hunted entity types in the instance tag.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEntityTypeTags;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.main.uniques.InfinitySkill;
import com.github.ixrotro.trnightmare.util.TensuraLegacyConfig;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ultimate skill whose pressed, held, toggled and combat behaviour all branch on the instance's
 * active mode and mastery state.
 */
public class BanSkill extends Skill {

    public BanSkill() {
        super(SkillType.ULTIMATE);
    }
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ban.png");
    }
    public double getObtainingEpCost() {
        return 100000;
    }

    public double learningCost() {
        return 5000;
    }

    /**
     * Always returns 6, matching the six cases in getModeName, indexes 0 to 5.
     */
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    /**
     * Cycles through the modes with wrap-around at both ends, using instance.getModes() as the
     * count. With 6 modes, going forward from 5 gives 0, and going in reverse from 0 gives 5.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    /**
     * Maps mode indexes 0 to 5 to translation keys under trnightmare.skill.mode.snatch. Any other
     * index gets an empty component instead of an exception.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 0 -> component = Component.translatable("trnightmare.skill.mode.snatch.physical_hunt");
            case 1 -> component = Component.translatable("trnightmare.skill.mode.snatch.fox_hunt");
            case 2 -> component = Component.translatable("trnightmare.skill.mode.snatch.zero_sign");
            case 3 -> component = Component.translatable("trnightmare.skill.mode.snatch.gifting");
            case 4 -> component = Component.translatable("trnightmare.skill.mode.snatch.steal");
            case 5 -> component = Component.translatable("trnightmare.skill.mode.snatch.banishing");
            default -> component = Component.empty();
        }
        return component;
    }

    /**
     * Only a mastered instance can be toggled, so the toggle-gated effects (damage reduction,
     * immunities, thought acceleration) need mastery first.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity);
    }

    /**
     * Turns on thought acceleration with the ACCELERATION constant from InfinitySkill, and
     * onToggleOff turns it off with the same constant.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);

    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }


    /**
     * While toggled, incoming damage is scaled to 40 percent, so a 10-point hit becomes 4. The
     * method returns true whether or not the toggle is on.
     */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount){
        if (instance.isToggled()) {
            float original = amount.get();
            float reduced = original * 0.4f;
            amount.set(reduced);
        }
        return true;
    }
    /**
     * When the holder hits a target directly, a coin flip decides whether drainMP is tried at 0.01;
     * the level-up sound is played only when the drain succeeds and the attacker is a player.
     */
    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The operands run left to right and stop early: the slot check comes first, then the coin
        // flip, then the drain. The player check comes last, so non-player attackers still drain
        // MP and only the sound is kept for players.
        if (this.isInSlot(attacker) && attacker.getRandom().nextBoolean() && LegacySkillHelper.drainMP(target, attacker, 0.01, true) && attacker instanceof Player player) {
            player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return true;
    }


    /**
     * Applies only while the skill is in a slot, and only to physical attacks whose direct entity
     * is the holder. Projectiles and indirect damage are left unchanged.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (this.isInSlot(entity)) {
            if (source.getDirectEntity() == entity && TensuraDamageHelper.isPhysicalAttack(source)) {
                // The unmodified amount is read before amount.set, so the spiritual damage and the
                // heal below scale from the original hit, not the adjusted one.
                float baseAmount = amount.get();
                boolean isMastered = instance.isMastered(entity);
                // For a 10-point hit, mastered gives 14 physical damage plus 25 spiritual damage
                // and heals the holder 25. Unmastered gives 5 physical plus 20 spiritual and heals
                // 20.
                amount.set(baseAmount * (isMastered ? 1.4f : 0.5f));
                float shpDamage = baseAmount * (isMastered ? 2.5f : 2.0f);

                TensuraDamageHelper.directSpiritualHurt(target, entity, source, shpDamage);
                entity.heal(shpDamage);
                this.addMasteryPoint(instance, entity);
            }
        }
        return true;
    }


    /**
     * Builds a new list on each call. It is empty while untoggled; while toggled it holds the
     * abnormal-condition holders plus chill, rest and sleep.
     */
    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        if (!instance.isToggled()) {
            return list;
        } else {
            list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.REST));
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));
            return list;
        }
    }

    /**
     * The magicule check runs before any mode logic, so a press with too little magicule does
     * nothing. The target is looked up here within 10 blocks and passed to the empower and disarm
     * handlers, which do their own alive and ally checks.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {

        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        Level level = entity.level();
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 10.0, false);
        boolean isSneaking = entity.isShiftKeyDown();

        // Only modes 0 to 4 have a case. A press in mode 5 (banishing) does nothing after the
        // magicule check.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
                // Snatch (targeted or AoE)
                handleSnatch(instance, entity);
            }
            case 1 -> {
                // Fox Hunt
                handleFoxHunt(instance, entity, level);
            }
            case 2 -> {
                // Ally Empower
                handleAllyEmpower(instance, entity, level, target);
            }
            case 3 -> {
                // Disarm
                handleDisarm(instance, entity, level, target, isSneaking);
            }
            case 4 -> {
                // Teleport Dash
                handleTeleportDash(instance, entity, level);
            }
        }
    }

    /**
     * Gives the holder buffs and an attack bonus taken from each chosen target. Sneaking picks
     * every valid living entity within a 40-block inflated box; otherwise it picks the single
     * entity targeted within 20 blocks.
     */
    public void handleSnatch(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();

        if (SkillInstanceCompat.getActiveMode(null, instance) == 0) {
            boolean isSneaking = entity.isShiftKeyDown();

            List<LivingEntity> targets;

            if (isSneaking) {
                // The area filter skips the holder, dead entities, and any type tagged
                // NO_EP_PLUNDER.
                targets = level.getEntitiesOfClass(LivingEntity.class,
                        entity.getBoundingBox().inflate(40f),
                        e -> e != entity && e.isAlive() && !e.getType().is(TensuraEntityTypeTags.NO_EP_PLUNDER)
                );
            } else {
                LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 20.0f, false);
                targets = (target != null && target.isAlive()) ? List.of(target) : List.of();
            }

            // With no targets the press still counts: it shows a red not-targeted message to
            // players, plays a sound, and sets a 10-tick cooldown.
            if (targets.isEmpty()) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
                }
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.8f);
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                return;
            }

            for (LivingEntity target : targets) {
                // Players whose abilities are invulnerable are skipped, which covers creative
                // mode.
                if (target instanceof Player player && player.getAbilities().invulnerable) continue;

                // Every duration is 12 * 50 = 600 ticks. The holder's buffs are added again for
                // each target, so with several targets the same effects are reapplied, not
                // stacked.
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                        12 * 50, 12));
                entity.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),
                        12 * 50, 40));
                entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 12 * 50, 2));
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12 * 50, 1));

                // Targets with no ATTACK_DAMAGE attribute give no attack bonus but still get
                // fragility and the sound and particles.
                AttributeInstance attackAttr = target.getAttribute(Attributes.ATTACK_DAMAGE);
                if (attackAttr != null) {
                    double targetAttack = attackAttr.getBaseValue();
                    // Uses the target's base value only, ignoring the target's own modifiers. A
                    // base of 4 gives a bonus of 4 * 2.75 = 11.
                    double bonus = targetAttack * 2.75;

                    AttributeInstance userAttack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
                    if (userAttack != null) {
                        // The modifier id includes the target's UUID, so different targets add
                        // separate bonuses that add up, while snatching the same target again
                        // replaces its earlier bonus.
                        ResourceLocation modId = ResourceLocation.fromNamespaceAndPath(
                                "trnightmare", "ban_snatch_attack/" + target.getUUID());

                        AttributeModifier mod = new AttributeModifier(modId, bonus, AttributeModifier.Operation.ADD_VALUE);

                        // Minecraft's AttributeInstance throws when a modifier with an existing id
                        // is added, so the old one must be removed first.
                        if (userAttack.getModifier(modId) != null) {
                            userAttack.removeModifier(modId);
                        }

                        // A transient modifier is not written to saved entity data. Nothing in
                        // this class removes the snatch modifiers.
                        userAttack.addTransientModifier(mod);
                    }
                }

                level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1f, 1f);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 1.0D);
            }

            addMasteryPoint(instance, entity);
            // The area snatch costs a 30-tick cooldown and the single-target version costs 10.
            SkillInstanceCompat.setCooldownForInstance(instance, isSneaking ? 30 : 10);
        }
    }

    /**
     * Fox hunt has two stages. Until the "Fox Hunt" tag value reaches 100, each press only adds
     * learn points. After that a press kills targets whose EP is no higher than the holder's and
     * moves part of their EP to the holder's max MP.
     */
    public void handleFoxHunt(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 1) {
            return;
        }

        boolean isSneaking = entity instanceof Player player && player.isShiftKeyDown();
        var tag = instance.getOrCreateTag();
        // A missing "Fox Hunt" key reads as 0, so a new instance starts in the learning stage.
        int learnPoint = tag.getInt("Fox Hunt");

        // Example: at 95 points, a gain of 10 stores 105 and shows the acquisition message, and
        // the next press performs the hunt. Below 100 after the gain, a player gets a 10-tick
        // cooldown, the learning-failure penalty and a progress message. Non-players only gain
        // points.
        if (learnPoint < 100) {
            tag.putInt("Fox Hunt", learnPoint + LegacySkillHelper.getEarningLearnPoint(instance, entity, true));

            if (entity instanceof Player player) {
                if (tag.getInt("Fox Hunt") >= 100) {
                    player.displayClientMessage(Component.translatable("tensura.skill.acquire_learning", this.getModeName(instance, 2)).withStyle(ChatFormatting.GOLD), false);
                } else {
                    SkillInstanceCompat.setCooldownForInstance(instance, 10);
                    LegacySkillHelper.learningFailPenalty(entity);
                    player.displayClientMessage(Component.translatable("tensura.skill.learn_points_added", this.getModeName(instance, 2)).withStyle(ChatFormatting.GREEN), true);
                }

                player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.0f);
            }

            // The learning branch always marks the instance dirty and returns, so a press can
            // never both learn and hunt.
            instance.markDirty();
            return;
        }

        if (isSneaking) {
            // The area hunt uses a 30-block inflated box with the same filter as the snatch area:
            // no self, no dead entities, no NO_EP_PLUNDER types.
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(30.0),
                    candidate -> candidate != entity && candidate.isAlive() && !candidate.getType().is(TensuraEntityTypeTags.NO_EP_PLUNDER));

            if (targets.isEmpty()) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
                }
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
                // An empty area sets a cooldown of 5 ticks if mastered or 10 if not. A completed
                // area hunt sets 20 or 40.
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 5 : 10);
                return;
            }

            for (LivingEntity target : targets) {
                if (target instanceof Player player && player.getAbilities().invulnerable) {
                    continue;
                }

                double targetEP = TensuraEPCapability.getEP(target);
                double epGain = LegacySkillHelper.getEPGain(target, entity);
                // Targets with more EP than the holder are skipped, as are targets for which
                // outOfMagicule reports true when given the target's EP.
                if (targetEP > TensuraEPCapability.getEP(entity) || LegacySkillHelper.outOfMagicule(entity, targetEP)) {
                    continue;
                }

                // The damage is ten times the target's max health, so usually only immunity or
                // cancellation stops the kill. The EP transfer runs only when hurt returns true.
                if (target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.infiniteEater(entity), entity, instance), target.getMaxHealth() * 10.0f)) {
                    entity.swing(InteractionHand.MAIN_HAND, true);
                    this.addMasteryPoint(instance, entity);
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_BITE, SoundSource.PLAYERS, 1.0f, 1.0f);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleUtils.getGust(1.0f), 1.0);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleUtils.getGust(2.0f), 2.0);

                    // Read before the list is updated, so the first kill of an entity type gives
                    // the full gain and later kills of that type give a quarter.
                    boolean alreadyHunted = tag.getCompound("huntedList").getBoolean(EntityType.getKey(target.getType()).toString());
                    // Temporary skill instances never record hunted types, so for them
                    // alreadyHunted stays false and every kill gives the full gain.
                    if (!instance.isTemporarySkill()) {
                        CompoundTag huntedList = tag.getCompound("huntedList");
                        String targetID = EntityType.getKey(target.getType()).toString();
                        if (!huntedList.getBoolean(targetID)) {
                            huntedList.putBoolean(targetID, true);
                            tag.put("huntedList", huntedList);
                            instance.markDirty();
                        }
                    }

                    if (alreadyHunted) {
                        epGain *= 0.25;
                    }

                    double amountToMax = 0.5;
                    // The cap is maximumEPSteal / 0.5, which is double the configured value.
                    // Halving the capped EP keeps the max MP gained at or below the configured
                    // value. With a limit of 1000 and a gain of 3000, EP becomes 2000 and the
                    // holder gains 1000.
                    double EP = Math.min(epGain, TensuraLegacyConfig.maximumEPSteal() / amountToMax);
                    if (target instanceof Player targetPlayer) {
                        if (!TensuraGameRules.canEpSteal(level)) {
                            continue;
                        }

                        // The PLAYER_EP game rule is subtracted first, and the player is skipped
                        // if nothing remains. Example: EP 2000 minus a rule of 700 leaves 1300.
                        int minEP = level.getGameRules().getInt(TensuraGameRules.PLAYER_EP);
                        EP -= minEP;
                        if (EP <= 0.0) {
                            continue;
                        }

                        LegacySkillHelper.gainMaxMP(entity, EP * amountToMax);
                        TensuraEPCapability.setSkippingEPDrop(target, true);
                        double finalEP = EP;
                        TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(cap -> {
                            // In the area hunt, base magicule and base aura each drop by EP / 6.5.
                            // EP 1300 removes 200 from each, and sync then sends the new values to
                            // the client.
                            cap.setBaseMagicule(cap.getBaseMagicule() - finalEP / 6.5, targetPlayer);
                            cap.setBaseAura(cap.getBaseAura() - finalEP / 6.5, targetPlayer);
                        });
                        TensuraPlayerCapability.sync(targetPlayer);
                    } else {
                        // Non-player targets lose EP through reduceEP and are flagged to skip
                        // their EP drop.
                        LegacySkillHelper.gainMaxMP(entity, EP * amountToMax);
                        LegacySkillHelper.reduceEP(target, entity, 1.0f, true, true);
                        TensuraEPCapability.setSkippingEPDrop(target, true);
                    }
                }
            }

            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 20 : 40);
            return;
        }

        // Without sneaking, one target is picked within 10 blocks. An empty or dead result costs
        // the same 5 or 10 tick cooldown as an empty area.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 10.0, false);
        if (target == null || !target.isAlive()) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
            }
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 5 : 10);
            return;
        }

        // Invulnerable players, targets with more EP than the holder, and targets failing the
        // magicule check end the press here with no cooldown set.
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return;
        }

        double targetEP = TensuraEPCapability.getEP(target);
        if (targetEP > TensuraEPCapability.getEP(entity)) {
            return;
        }

        if (LegacySkillHelper.outOfMagicule(entity, targetEP)) {
            return;
        }

        if (target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.infiniteEater(entity), entity, instance), target.getMaxHealth() * 10.0f)) {
            entity.swing(InteractionHand.MAIN_HAND, true);
            this.addMasteryPoint(instance, entity);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_BITE, SoundSource.PLAYERS, 1.0f, 1.0f);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleUtils.getGust(1.0f), 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleUtils.getGust(2.0f), 2.0);

            if (!instance.isTemporarySkill()) {
                CompoundTag huntedList = tag.getCompound("huntedList");
                String targetID = EntityType.getKey(target.getType()).toString();
                if (!huntedList.getBoolean(targetID)) {
                    huntedList.putBoolean(targetID, true);
                    tag.put("huntedList", huntedList);
                    instance.markDirty();
                }
            }

            double amountToMax = 0.5;
            // This branch uses getEPGain with no quarter reduction for types already hunted.
            double EP = Math.min(LegacySkillHelper.getEPGain(target, entity), TensuraLegacyConfig.maximumEPSteal() / amountToMax);
            if (target instanceof Player targetPlayer) {
                if (!TensuraGameRules.canEpSteal(level)) {
                    return;
                }

                int minEP = level.getGameRules().getInt(TensuraGameRules.PLAYER_EP);
                EP -= minEP;
                if (EP <= 0.0) {
                    return;
                }

                LegacySkillHelper.gainMaxMP(entity, EP * amountToMax);
                TensuraEPCapability.setSkippingEPDrop(target, true);
                double finalEP = EP;
                TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(cap -> {
                    // A single-target hunt divides by 4.5 instead of the area hunt's 6.5, so EP
                    // 900 removes 200 each from base magicule and base aura.
                    cap.setBaseMagicule(cap.getBaseMagicule() - finalEP / 4.5, targetPlayer);
                    cap.setBaseAura(cap.getBaseAura() - finalEP / 4.5, targetPlayer);
                });
                TensuraPlayerCapability.sync(targetPlayer);
            } else {
                LegacySkillHelper.gainMaxMP(entity, EP * amountToMax);
                LegacySkillHelper.reduceEP(target, entity, 1.0f, true, true);
                TensuraEPCapability.setSkippingEPDrop(target, true);
            }
        }
    }

    /**
     * Buffs allies in exchange for self-debuffs. Crouching affects every living entity within 30
     * blocks for which isAlliedTo reports true. Otherwise it affects only the target passed in
     * from onPressed, which must be alive and allied.
     */
    public void handleAllyEmpower(ManasSkillInstance instance, LivingEntity entity, Level level, @Nullable LivingEntity target) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) return;

        if (entity.isCrouching()) {
            AABB area = entity.getBoundingBox().inflate(30.0D);
            List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, area,
                    e -> e != entity && e.isAlive() && entity.isAlliedTo(e));

            // An empty ally list, or an invalid single target below, costs a 10-tick cooldown with
            // a red message and a sound.
            if (allies.isEmpty()) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
                }
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.8f);
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                return;
            }

            // Self cost
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 4));
            // Amplifier 4 is effect level V. The self-debuffs last 200 ticks whichever branch
            // runs.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 4));
            entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 4));

            for (LivingEntity ally : allies) {
                // Allies get Strengthen at amplifier 5 and Resistance at amplifier 2 for 500
                // ticks, and Speed at amplifier 1 for 200 ticks.
                ally.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 500, 5));
                ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 1));
                ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 500, 2));
            }

            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("You empowered all nearby allies.").withStyle(ChatFormatting.AQUA), true);
            }

            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1f, 0.9f);
            // Empowering an area costs a 100-tick cooldown, while a single ally costs 80.
            SkillInstanceCompat.setCooldownForInstance(instance, 100);
        } else {
            if (target == null || !target.isAlive() || !entity.isAlliedTo(target)) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
                }
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.8f);
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                return;
            }

            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 4));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 4));
            entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 4));

            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 500, 5));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 1));
            target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 500, 2));

            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("You empowered " + target.getName().getString() + ".").withStyle(ChatFormatting.AQUA), true);
            }

            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1f, 0.9f);
            SkillInstanceCompat.setCooldownForInstance(instance, 80);
        }
    }

    /**
     * Takes one equipped item from the target. Sneaking checks the armor slots from head to feet;
     * otherwise it checks main hand then off hand. The first non-empty slot found is the one
     * taken.
     */
    public void handleDisarm(ManasSkillInstance instance, LivingEntity entity, Level level, @Nullable LivingEntity target, boolean isSneaking) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 3) return;

        if (target == null || !target.isAlive()) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
            }
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.8f);
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
            return;
        }

        List<EquipmentSlot> slots = isSneaking
                ? List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
                : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);

        for (EquipmentSlot slot : slots) {
            ItemStack item = target.getItemBySlot(slot);
            if (item.isEmpty()) continue;

            // The slot is emptied first. A copy then goes to the holder's empty main hand, or, if
            // that hand is full, is dropped at the holder with a 0.5 vertical offset.
            target.setItemSlot(slot, ItemStack.EMPTY);
            if (entity.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()) {
                entity.setItemSlot(EquipmentSlot.MAINHAND, item.copy());
            } else {
                entity.spawnAtLocation(item.copy(), 0.5f);
            }

            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 1f, 1.2f);
            if (target instanceof Player targetPlayer) {
                targetPlayer.displayClientMessage(Component.literal("You've been disarmed!").withStyle(ChatFormatting.RED), true);
            }
            // The break stops the loop after one item, so a single use never takes more than one
            // item.
            break;
        }

        // The 60-tick cooldown is also set when every checked slot was empty.
        SkillInstanceCompat.setCooldownForInstance(instance, 60);
    }

    /**
     * The aura check and mastery point come before the crouch branch, so both branches cost aura.
     * A mastery point is awarded even when the teleport later stops at a barrier or the border.
     */
    public void handleTeleportDash(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 4) return;

        if (LegacySkillHelper.outOfAura(entity, instance)) return;

        this.addMasteryPoint(instance, entity);

        if (entity.isCrouching()) {
            // Scaling the look vector by 3.5 sets a burst of velocity. Setting hurtMarked makes
            // the server send the new motion to the client.
            Vec3 forward = entity.getLookAngle().scale(3.5);
            entity.setDeltaMovement(forward);
            entity.hurtMarked = true;

            // Hits every non-allied living entity other than the holder inside a box inflated by
            // 7.5, measured from the position before the dash moves the holder.
            AABB area = entity.getBoundingBox().inflate(7.5);
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area, e -> !e.isAlliedTo(entity) && e != entity && e.isAlive());

            double userEP = TensuraEPCapability.getEP(entity);
            float bonus = instance.isMastered(entity) ? 300f : 75f;
            // Base damage is attack damage times the critical damage multiplier. With attack 10
            // and multiplier 1.5, mastered gives (15 + 300) * 10 = 3150 and unmastered gives (15 +
            // 75) * 5 = 450.
            float baseDamage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * entity.getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER));
            int multiplier = instance.isMastered(entity) ? 10 : 5;

            for (LivingEntity target : targets) {
                float totalDamage = (baseDamage + bonus) * multiplier;
                double targetEP = TensuraEPCapability.getEP(target);

                // Targets with less than 70 percent of the holder's EP take soul-consume damage of
                // ten times their max health. A holder with 1000 EP sets the line at 700.
                if (targetEP < userEP * 0.7) {
                    target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.soulConsume(entity), entity, instance), target.getMaxHealth() * 10f);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.SOUL.get(), 1.0D);
                } else {
                    // Targets at or above the line take the computed damage as a player attack.
                    // The held item's hurtEnemy and the sweep sound run only when hurt returns
                    // true.
                    if (target.hurt(LegacySkillHelper.sourceWithMP(((Player)entity).damageSources().playerAttack((Player)entity), entity, instance), totalDamage)) {
                        ItemStack held = entity.getMainHandItem();
                        held.getItem().hurtEnemy(held, target, entity);
                        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, entity.getSoundSource(), 1f, 1f);
                    }
                }
            }

            entity.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 1f);
        } else {
            // Without crouching, the dash is a ray-cast teleport with a range of 25 blocks if
            // mastered or 20 if not.
            int range = instance.isMastered(entity) ? 25 : 20;
            BlockHitResult result = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, (float)range);
            // Steps out of the hit block through the hit face, so the destination is the open
            // block in front of the surface.
            BlockPos resultPos = result.getBlockPos().relative(result.getDirection());
            Vec3 destination = LegacySkillHelper.getFloorPos(resultPos);
            // If that block is not solid, the destination falls back to the floor position from
            // the block below.
            if (!level.getBlockState(resultPos).isSolidRender(level, resultPos)) {
                destination = LegacySkillHelper.getFloorPos(resultPos.below());
            }

            // Aiming at a labyrinth barrier only plays the sound. A destination outside the world
            // border shows a red message to players. In both cases the holder does not move.
            if (level.getBlockState(resultPos).is(TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(destination))) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.teleport.out_border").withStyle(ChatFormatting.RED), false);
                }
            } else {
                // The trail starts at the holder's mid-height and is measured before teleportTo,
                // so it joins the old position to the destination.
                Vec3 source = entity.position().add(0.0D, (double)(entity.getBbHeight() / 2.0F), 0.0D);
                Vec3 offset = destination.subtract(source);
                TensuraEPCapability.getEP(entity);

                entity.teleportTo(destination.x, destination.y, destination.z);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);

                // Places one portal particle per block of distance and leaves out both ends. A
                // 12.7-block jump puts particles at steps 1 to 11.
                for(int i = 1; i < Mth.floor(offset.length()); ++i) {
                    Vec3 particlePos = source.add(offset.normalize().scale((double)i));
                    if (level instanceof ServerLevel serverLevel) {
                        serverLevel.sendParticles(ParticleTypes.PORTAL, particlePos.x, particlePos.y, particlePos.z, 1, 0.0, 0.0, 0.0, 0.0);
                    }
                }

            }
        }
    }

    /**
     * Runs each held tick. In any mode but 3 it just returns true. In mode 3, every 20th tick
     * (tick 0 included) a failed magicule check returns false, which ends the hold.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 3) {
            return true;
        } else if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(entity, instance)) {
            return false;
        } else{
            // A mastery point is awarded every 100 held ticks, but not at tick 0.
            if(heldTicks % 100 == 0 && heldTicks > 0){
                this.addMasteryPoint(instance, entity);
            }

            // A 5-tick Presence Concealment at amplifier 10, with particles and icon hidden, is
            // applied again each tick, so it lasts as long as the hold.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), 5, 10, false, false, false));

            // Count nearby living entities
            List<LivingEntity> nearbyMobs = entity.level().getEntitiesOfClass(LivingEntity.class,
            entity.getBoundingBox().inflate(15.0D),
            e -> e != entity && e.isAlive());

            // Apply attack bonus to self
            int attackBonus = nearbyMobs.size() * 5;
            // Attack rises by 5 for each living entity within 15 blocks, so 4 nearby gives +20.
            // The holder's UUID is the id, and the modifier is replaced each tick, so the bonus
            // follows the current count and does not stack.
            AttributeInstance attackAttribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attackAttribute != null) {
                ResourceLocation modId = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "ban_zero_sign_attack/" + entity.getUUID());

                AttributeModifier mod = new AttributeModifier(modId, attackBonus, AttributeModifier.Operation.ADD_VALUE);

                if (attackAttribute.getModifier(modId) != null) {
                    attackAttribute.removeModifier(modId);
                }

                attackAttribute.addTransientModifier(mod);
            }
            return true;
            }

    }

    /**
     * Calls the parent removal first, then deletes the mode-3 attack modifier by the same id used
     * in onHeld.
     */
    @Override
    public void removeAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Runs when the hold ends, even on a release during the cooldown that onRelease would skip.
        super.removeAttributeModifiers(instance, entity, mode);
        AttributeInstance attackAttribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackAttribute != null) {
            attackAttribute.removeModifier(ResourceLocation.fromNamespaceAndPath(
                    "trnightmare", "ban_zero_sign_attack/" + entity.getUUID()));
        }
    }
}
