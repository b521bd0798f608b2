/*
 * Implements a unique skill with three modes that share the skill instance's tag and attack-damage
 * modifiers whose ids include the user's entity id. In mode 0, a press weakens one target or an
 * area, buffs the user, and lends the user a share of the target's base attack until a stored end
 * time, which onTick then enforces. In mode 1, presses first add learning points, and once the
 * points reach 100 the same presses kill targets with no more EP than the user and turn their EP
 * into the user's max MP. Mode 2 is a hold that scales attack with the number of nearby entities,
 * and onRelease clears that bonus. Toggling, allowed only once mastered, turns on thought
 * acceleration and effect immunities.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEntityTypeTags;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TensuraLegacyConfig;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Modes are chosen with SkillInstanceCompat.getActiveMode rather than the mode argument that
 * onPressed and onHeld receive.
 */
public class SnatchSkill extends Skill {

    public SnatchSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/snatch.png");
    }

    public double getObtainingEpCost() {
        return 100000;
    }

    public double learningCost() {
        return 5000;
    }

    /**
     * Always reports three modes; nextMode is what keeps mode 2 out of reach until the skill is
     * mastered.
     */
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * Cycling forward goes 0 → 1 → 2 → 0 when mastered and 0 → 1 → 0 otherwise; reverse goes 0 → 2
     * → 1 → 0 when mastered and 0 → 1 → 0 otherwise. Any out-of-range mode falls back to 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return switch (mode) {
                case 0 -> isMastered(instance, entity) ? 2 : 1;
                case 1 -> 0;
                case 2 -> 1;
                default -> 0;
            };
        } else {
            return switch (mode) {
                case 0 -> 1;
                case 1 -> isMastered(instance, entity) ? 2 : 0;
                default -> 0;
            };
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.snatch.physical_hunt");
            case 1 -> Component.translatable("trnightmare.skill.mode.snatch.fox_hunt");
            case 2 -> Component.translatable("trnightmare.skill.mode.snatch.zero_sign");
            default -> Component.empty();
        };
    }

    /**
     * Only a mastered instance can be toggled, so the acceleration and immunity effects below need
     * mastery.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity);
    }

    /**
     * Delegates to the shared thought acceleration toggle, using InfinitySkill's acceleration
     * value; onToggleOff passes the same value with false.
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

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The stolen attack ends with the Physical Hunt buffs it came with.
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        // A missing SnatchAttackEnd reads as 0, so until a snatch stores a later end time, every
        // tick tries to remove the bonus; once game time passes the stored end, the modifier is
        // taken away.
        if (attack != null && entity.level().getGameTime() >= instance.getOrCreateTag().getLong("SnatchAttackEnd"))
            attack.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "snatch_attack_bonus_" + entity.getId()));

        // Non-player holders only get the attack cleanup above; the tick counter, mastery and
        // COSTLESS effect apply to players alone.
        if (!(entity instanceof Player)) return;

        CompoundTag tag = instance.getOrCreateTag();

        int time = tag.getInt("activatedTimes");

        // The counter starts at 0, so mastery points come on counter values 0, 6, 12 and so on,
        // one in every six ticks.
        if (time % 6 == 0) {
            addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);

        // Re-applied every tick with an 80-tick duration, so the amplifier-7 effect stays active
        // for as long as the skill keeps ticking and lapses about four seconds after.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS, 80, 7, true, true, true));
    }

    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingIncomingDamageEvent e) {
        // e.getEntity() is the damaged entity; the drain has a 50% chance only when isInSlot
        // holds for the attacker.
        if (this.isInSlot(attacker) && attacker.getRandom().nextBoolean()) {
            // The level-up sound plays only when drainMP reports success and the attacker is a
            // player.
            if (LegacySkillHelper.drainMP(e.getEntity(), attacker, 0.01, true)) {
                if (attacker instanceof Player player) {
                    player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
        }
    }

    /**
     * Builds a new list on each call and returns it empty while the instance is not toggled.
     */
    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();

        if (!instance.isToggled()) return list;

        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.REST));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));

        return list;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Modes 0 and 1 are handled in two separate if blocks, and each one re-reads the active
        // mode.
        Level level = entity.level();
        // Physical Hunt Mode
        if (SkillInstanceCompat.getActiveMode(null, instance) == 0) {
            boolean isSneaking = entity.isShiftKeyDown();
            List<LivingEntity> targets;

            // Sneaking gathers every living entity in a box 20 blocks wider on each side, except
            // the user, dead entities and types tagged NO_EP_PLUNDER. Otherwise only the looked-at
            // entity within 20 blocks is used, and that path does not check the tag.
            if (isSneaking) {
                targets = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(20.0), e -> e != entity && e.isAlive() && !e.getType().is(TensuraEntityTypeTags.NO_EP_PLUNDER));
            } else {
                final LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 20, false);
                targets = (target != null && target.isAlive()) ? List.of(target) : List.of();
            }

            // With no target the press costs only a 10-tick cooldown and gives no mastery point.
            if (targets.isEmpty()) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
                }
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.8F);
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                return;
            }

            // Each target gets fragility, and the user's buffs are re-applied once per target. The
            // attack bonus is replaced on each pass, so with several targets the one processed
            // last decides the final bonus.
            for (LivingEntity target : targets) {
                if (target instanceof Player player && player.getAbilities().invulnerable) continue;

                //Inflict debuffs on target
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 600, 10));
                // Buff also yourself
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 600, 20));
                // Vanilla amplifiers start at 0, so these are Haste III and Resistance II, each
                // lasting 600 ticks like the other effects.
                entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 600, 2));
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 1));

                //Copy stats

                AttributeInstance attackAttr = target.getAttribute(Attributes.ATTACK_DAMAGE);
                if (attackAttr != null) {
                    // Uses the base value, so the target's own buffs and modifiers are not copied.
                    double targetAttack = attackAttr.getBaseValue();
                    double bonus = targetAttack * 0.75;
                    AttributeInstance userAttack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
                    if (userAttack != null) {
                        // The id includes the user's entity id, so each snatch replaces the
                        // previous bonus instead of adding one. It uses the target's base value,
                        // so a base attack of 8 gives +6, and lasts as long as the buffs above.
                        ResourceLocation modId = ResourceLocation.fromNamespaceAndPath("trnightmare", "snatch_attack_bonus_" + entity.getId());
                        AttributeModifier mod = new AttributeModifier(modId, bonus, AttributeModifier.Operation.ADD_VALUE);
                        if (userAttack.getModifier(modId) != null) {
                            userAttack.removeModifier(modId);
                        }
                        userAttack.addTransientModifier(mod);
                        // Stores the absolute tick at which onTick drops the bonus, 600 ticks from
                        // now, matching the effect durations above.
                        instance.getOrCreateTag().putLong("SnatchAttackEnd", level.getGameTime() + 600);
                    }
                }

                level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 1.0);

            }

            // One mastery point per press no matter how many targets were hit; an area press then
            // waits 30 ticks and a single-target press waits 10.
            addMasteryPoint(instance, entity);
            SkillInstanceCompat.setCooldownForInstance(instance, isSneaking ? 30 : 10);


        }
        // Fox Hunt Mode
        if (SkillInstanceCompat.getActiveMode(null, instance) == 1) {
            CompoundTag tag = instance.getOrCreateTag();
            // "Fox Hunt" holds the learning progress for this mode; until it reaches 100, a press
            // only adds points and never hunts.
            int learnPoint = tag.getInt("Fox Hunt");

            if (learnPoint < 100) {
                // For example, 95 points plus 10 earned gives 105, which shows the acquired
                // message and skips the cooldown and penalty. A total still under 100 gets a
                // 10-tick cooldown, the fail penalty and an action-bar note, but only when the
                // user is a player.
                tag.putInt("Fox Hunt", learnPoint + LegacySkillHelper.getEarningLearnPoint(instance, entity, true));
                if (entity instanceof Player player) {
                    if (tag.getInt("Fox Hunt") >= 100)
                        player.displayClientMessage(Component.translatable("tensura.skill.acquire_learning", getModeName(instance, 1)).withStyle(ChatFormatting.GOLD), false);
                    else {
                        SkillInstanceCompat.setCooldownForInstance(instance, 10);
                        LegacySkillHelper.learningFailPenalty(entity);
                        player.displayClientMessage(Component.translatable("tensura.skill.learn_points_added", getModeName(instance, 1)).withStyle(ChatFormatting.GREEN), true);
                    }
                    player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                // The tag change is marked dirty, and the press returns even when it crossed 100,
                // so hunting starts on the next press.
                instance.markDirty();
                return;
            }

            // Unlike mode 0, sneaking here counts only for players, so other entities always take
            // the single-target path.
            boolean isSneaking = entity instanceof Player &&((Player) entity).isShiftKeyDown();
            if (isSneaking)
            {
                //Soul Hunt
                List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(10.0),
                        target -> target != entity && target.isAlive() && !target.getType().is(TensuraEntityTypeTags.NO_EP_PLUNDER));
                if (targets.isEmpty()) {
                    if (entity instanceof Player player)
                        player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                    // An empty area costs 5 ticks of cooldown when mastered and 10 otherwise.
                    SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 5 : 10);
                    return;
                }

                for (LivingEntity target : targets)
                {
                    if (target instanceof Player player && player.getAbilities().invulnerable)
                        continue;

                    // EP is read before the hit, while the target is still alive.
                    double targetEP = TensuraEPCapability.getEP(target);
                    double epGain = LegacySkillHelper.getEPGain(target, entity);

                    // Targets with more EP than the user are skipped, as are targets for which
                    // outOfMagicule holds at the target's EP amount.
                    if (targetEP > TensuraEPCapability.getEP(entity)) continue;

                    if (LegacySkillHelper.outOfMagicule(entity, targetEP)) continue;

                    // Damage is ten times the target's max health. The gain, mastery point and
                    // hunted-list update below happen only when hurt returns true.
                    if (target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.infiniteEater(entity), entity, instance), target.getMaxHealth() * 10.0F)) {
                        entity.swing(InteractionHand.MAIN_HAND, true);
                        addMasteryPoint(instance, entity);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_BITE, SoundSource.PLAYERS, 1.0F, 1.0F);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleUtils.getGust(1.0F), 1.0);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleUtils.getGust(2.0F), 2.0);

                        // Read before the list is updated, so the first kill of an entity type
                        // gives full gain and any later kill of that type gives a quarter.
                        boolean alreadyHunted = tag.getCompound("huntedList").getBoolean(EntityType.getKey(target.getType()).toString());

                        // Temporary instances never record kills, so they never see the
                        // quarter-gain nerf from new entries.
                        if (!instance.isTemporarySkill()) {
                            CompoundTag huntedList = tag.getCompound("huntedList");

                            String targetID = EntityType.getKey(target.getType()).toString();

                            if (!huntedList.getBoolean(targetID)) {
                                huntedList.putBoolean(targetID, true);
                                tag.put("huntedList", huntedList);
                                instance.markDirty();
                            }
                        }

                        // Soul exp nerf
                        if (alreadyHunted) {
                            epGain *= 0.25;
                        }

                        double amountToMax = 0.5;
                        // The gain is capped at twice the configured maximum steal, and the user
                        // gains half of it. With a maximum of 1000, an epGain of 3000 is capped to
                        // 2000 and the user gains 1000 max MP.
                        double EP = Math.min(epGain, TensuraLegacyConfig.maximumEPSteal() / amountToMax);

                        // Handle player EP
                        if (target instanceof Player targetPlayer) {
                            // A player target first loses the PLAYER_EP game-rule amount from the
                            // gain; if nothing is left the target is skipped. If EP steal is off,
                            // the player is still hit and counted but no EP moves.
                            if (TensuraGameRules.canEpSteal(level)) {
                                int minEP = level.getGameRules().getInt(TensuraGameRules.PLAYER_EP);
                                EP -= (double)minEP;
                                if (EP <= 0) continue;
                                LegacySkillHelper.gainMaxMP(entity, EP * amountToMax);
                                TensuraEPCapability.setSkippingEPDrop(target, true);
                                final double finalEP = EP;
                                TensuraPlayerCapability.getFrom(targetPlayer).ifPresent((cap) -> {
                                    // For example, 2000 EP minus a rule of 500 leaves 1500. The
                                    // user gains 750 max MP, and the target loses about 230.8 base
                                    // magicule and 230.8 base aura.
                                    cap.setBaseMagicule(cap.getBaseMagicule() - (finalEP / 6.5D), targetPlayer);
                                    cap.setBaseAura(cap.getBaseAura() - (finalEP / 6.5D), targetPlayer);
                                });
                                TensuraPlayerCapability.sync(targetPlayer);

                            }
                        }
                        else {
                            // Non player steals
                            LegacySkillHelper.gainMaxMP(entity, EP * amountToMax);
                            // Non-player targets lose EP through reduceEP and are set to skip
                            // their EP drop, so the EP is only taken through this path.
                            LegacySkillHelper.reduceEP(target, entity, 1.0F, true, true);
                            TensuraEPCapability.setSkippingEPDrop(target, true);
                        }
                    }
                }
                // This cooldown applies once the area list is non-empty, even if every entity in
                // it was filtered out.
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 20 : 40);
            }
            else {
                //Single Soul Hunt
                final LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 10.0, false);

                if (target == null || !target.isAlive()) {
                    if (entity instanceof Player player)
                        player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                    SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 5 : 10);
                    return;
                }

                // These early returns set no cooldown, so a refused target can be retried right
                // away.
                if (target instanceof Player player && player.getAbilities().invulnerable) return;
                if (target.getType().is(TensuraEntityTypeTags.NO_EP_PLUNDER)) return;

                double targetEP = TensuraEPCapability.getEP(target);
                if (targetEP > TensuraEPCapability.getEP(entity)) return;

                if (LegacySkillHelper.outOfMagicule(entity, targetEP)) return;

                if (target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.infiniteEater(entity), entity, instance), target.getMaxHealth() * 10.0F)) {
                    entity.swing(InteractionHand.MAIN_HAND, true);
                    addMasteryPoint(instance, entity);
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FOX_BITE, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleUtils.getGust(1.0F), 1.0);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleUtils.getGust(2.0F), 2.0);

                    // This path records the kill but applies no quarter-gain nerf, so a repeat
                    // kill still gives full gain.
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
                    double EP = Math.min(LegacySkillHelper.getEPGain(target, entity), TensuraLegacyConfig.maximumEPSteal() / amountToMax);

                    // Handle player EP
                    if (target instanceof Player targetPlayer) {
                        if (TensuraGameRules.canEpSteal(level)) {
                            int minEP = level.getGameRules().getInt(TensuraGameRules.PLAYER_EP);
                            EP -= (double) minEP;
                            // Same rule subtraction as the area path, but the player target loses
                            // EP/4.5 from each pool. For example, 1500 gives about 333.3 each,
                            // more than the 6.5 divisor in the area path.
                            if (EP <= 0) return;
                            LegacySkillHelper.gainMaxMP(entity, EP * amountToMax);
                            TensuraEPCapability.setSkippingEPDrop(target, true);
                            final double finalEP = EP;
                            TensuraPlayerCapability.getFrom(targetPlayer).ifPresent((cap) -> {
                                cap.setBaseMagicule(cap.getBaseMagicule() - (finalEP / 4.5D), targetPlayer);
                                cap.setBaseAura(cap.getBaseAura() - (finalEP / 4.5D), targetPlayer);
                            });
                            TensuraPlayerCapability.sync(targetPlayer);

                        }
                    }
                    else {
                        // Non player steals
                        LegacySkillHelper.gainMaxMP(entity, EP * amountToMax);
                        LegacySkillHelper.reduceEP(target, entity, 1.0F, true, true);
                        TensuraEPCapability.setSkippingEPDrop(target, true);
                    }
                }
            }
        }
    }


    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Every mode except 2 (Zero Sign) just keeps the hold going without any effect.
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) {
            return true;
        } else {
            // The magicule check runs every 20 held ticks, starting at tick 0. Returning false
            // when it fails ends the hold.
            if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(entity, instance)) {
                return false;
            }

            // Skips tick 0, so the first mastery point comes at 100 held ticks and then every 100
            // ticks after.
            if (heldTicks % 100 == 0 && heldTicks > 0) {
                addMasteryPoint(instance, entity);
            }

            // The 5-tick duration is renewed each held tick, so concealment ends almost as soon as
            // the hold stops.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), 5, 10, false, false, false));

            //Physical Boost
            List<LivingEntity> nearbyMobs = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(15.0),
                    e -> e != entity && e.isAlive());

            // Counts every other living entity in a box 15 blocks wider on each side, at 5 attack
            // apiece. For example, three nearby mobs give +15, and the value is recomputed and
            // replaced each tick.
            int attackBonus = (int) (nearbyMobs.size() * 5.0);
            AttributeInstance attackAttribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attackAttribute != null) {
                ResourceLocation modId = ResourceLocation.fromNamespaceAndPath("trnightmare", "zero_sign_attack_bonus_" + entity.getId());
                AttributeModifier mod = new AttributeModifier(modId, (double)attackBonus, AttributeModifier.Operation.ADD_VALUE);
                if (attackAttribute.getModifier(modId) != null) {
                    attackAttribute.removeModifier(modId);
                }
                attackAttribute.addTransientModifier(mod);
            }

            return true;
        }
    }

    /**
     * Removes the Zero Sign bonus on any release, whatever the mode. The Physical Hunt bonus uses
     * a different id and is left for onTick to expire.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        AttributeInstance attackAttribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackAttribute != null) {
            attackAttribute.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "zero_sign_attack_bonus_" + entity.getId()));
        }
    }
}
