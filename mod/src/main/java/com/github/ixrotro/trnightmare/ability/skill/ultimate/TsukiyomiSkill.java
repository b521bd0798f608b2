/*
 * Defines an ultimate skill with six modes, chosen through getModeId, nextMode and getModes: an
 * instant-kill hit, a dash-teleport that strikes along its path, a toggled Eye of Moon, a charged
 * assassination strike, timed shadow hands and summoning a parallel clone. onPressed and onHeld do
 * the work of each mode, and onDamageEntity applies the passive hits from modes 0 and 3. State
 * lives in the instance tag: "kills" counts mode 0 hits and gates mode 3, "assassinate" is armed
 * by holding mode 3 and consumed by the next hit, and "eyeOfMoon" drives canTick and the dodge
 * modifiers. Learning requires the game rules, the config switch and full Shadow Striker.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.magic.field.ShadowBindHands;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TsukiyomiSkill extends UltimateSkill {
    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        NightmareUltSkillConfig skills = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return skills.Tsukiyomi;
    }

    /**
     * Shared config section read by every cost, damage, range and cooldown lookup in this class.
     */
    public static final NightmareUltSkillConfig.Tsukiyomi CONFIG = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Tsukiyomi;
    /**
     * Formats the charge seconds shown while holding mode 3 with at most one decimal, e.g. 1.5
     * shows as "1.5" and 3.0 as "3".
     */
    protected final DecimalFormat roundDouble = new DecimalFormat("#.#");
    /**
     * One id marks both dodge modifiers and is passed to the thought acceleration toggle, so
     * removeModifier with this id removes exactly what the skill added.
     */
    public static ResourceLocation TSUKIYOMI = ResourceLocation.fromNamespaceAndPath("trnightmare", "tsukiyomi_attribute");

    public TsukiyomiSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/tsukyomi.png");
    }

    /**
     * Delegates to the thought acceleration toggle under this skill's id, so toggling off removes
     * the same effect.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, TSUKIYOMI, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, TSUKIYOMI, false);
    }

    /**
     * Clears both mode flags and strips the dodge modifiers, so a forgotten skill leaves no armed
     * strike, no ticking Eye of Moon and no leftover dodge bonus.
     */
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        instance.getOrCreateTag().putBoolean("eyeOfMoon", false);
        instance.getOrCreateTag().putBoolean("assassinate", false);
        AttributeInstance dodge = entity.getAttribute(TensuraAttributes.DODGE_STRENGTH);
        AttributeInstance dodgeB = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodge != null) {
            dodge.removeModifier(TSUKIYOMI);
        }
        if (dodgeB != null) {
            dodgeB.removeModifier(TSUKIYOMI);
        }
    }


    /**
     * Builds a one-item list holding mind control and returns false only when the incoming effect
     * is that one, and true for every other effect.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        if (list.contains(effect.get().getEffect())){
            return false;
        }
        return true;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        String s;
        // Modes 0 to 5 map to their translation keys; any other number falls back to the parent
        // class.
        switch (mode) {
            case 0 -> s = "tsukiyomi.instant_kill";
            case 1 -> s = "tsukiyomi.ultraspeed";
            case 2 -> s = "tsukiyomi.eye_moon";
            case 3 -> s = "tsukiyomi.assassinate";
            case 4 -> s = "tsukiyomi.thousand_shadow";
            case 5 -> s = "tsukiyomi.parallel_existence";
            default -> s = super.getModeId(instance, mode);
        }
        return s;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles with wraparound over the six modes: going back from 0 gives 5, and going forward
        // from 5 gives 0.
        if (reverse) {
            return mode == 0 ? 5 : mode - 1;
        }
        return mode == 5 ? 0 : mode + 1;
    }

    /**
     * Must stay equal to the highest mode number in nextMode plus one.
     */
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double killMagiculeCost;
        // Only modes 0, 1 and 3 have their own magicule cost; modes 2, 4 and 5 use the parent's
        // value.
        switch (mode) {
            case 0 -> killMagiculeCost = CONFIG.killMagiculeCost;
            case 1 -> killMagiculeCost = CONFIG.ultraMagiculeCost;
            case 3 -> killMagiculeCost = CONFIG.assassinateMagiculeCost;
            default -> killMagiculeCost = super.getMagiculeCost(entity, instance, mode);
        }
        return killMagiculeCost;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double eyeAuraCost;
        // Only the Eye of Moon (mode 2) has its own aura cost.
        switch (mode) {
            case 2 -> eyeAuraCost = CONFIG.eyeAuraCost;
            default -> eyeAuraCost = super.getAuraCost(entity, instance, mode);
        }
        return eyeAuraCost;
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Passive mode 0 hit: while slot 0 holds this skill, each hit adds spiritual damage, as
        // long as the owner has energy for mode 0 and cooldown 0 has run out.
        if (isInSlot(owner, instance, 0)) {
            float damage = (instance.isMastered(owner) ? CONFIG.killDamageMastered : CONFIG.killDamage);
            if (!EnergyHelper.isOutOfEnergy(owner, instance, 0) && !instance.onCoolDown(0)) {
                TensuraDamageHelper.directSpiritualHurt(target, owner, source, damage);
                // Each such hit adds one to "kills", and mode 3 in onHeld will not charge until
                // this reaches assassinateRequiredUses.
                instance.getOrCreateTag().putInt("kills", instance.getOrCreateTag().getInt("kills") + 1);
                instance.setCoolDown(instance.isMastered(owner) ? CONFIG.killCooldownMastered : CONFIG.killCooldown, 0);
            }
        }
        else if (instance.getOrCreateTag().getBoolean("assassinate")){
            float damage = (instance.isMastered(owner) ? CONFIG.assassinateDamageMastered : CONFIG.assassinateDamage);
            // The penalty applies at brightness 9 or higher, the mirror of onHeld, which grants
            // concealment only at 8 or lower.
            if (owner.level().getMaxLocalRawBrightness(owner.blockPosition()) >= 9){
                damage *= CONFIG.assassinateLightPenalty;
            }
            // Clears the flag and marks the instance dirty before dealing damage, so one charge
            // gives exactly one strike and the cleared state is synced.
            instance.getOrCreateTag().putBoolean("assassinate",false);
            instance.markDirty();
            TensuraDamageHelper.directSpiritualHurt(target, owner, source, damage,0);
        }
        // Always returns true and never changes the amount, so the original hit goes through; the
        // bonus is dealt as separate spiritual damage.
        return true;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The game rule and the config switch must both be on, and Shadow Striker must be fully
        // held.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!CONFIG.enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.SHADOW_STRIKER.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution must be enabled and the skill not yet learned; then the same checks
        // as canLearnSkill run before the evolution helper is tried.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Compares the learned skills by identity against this instance, so an entity that already
        // has Tsukiyomi never evolves into it again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList()
                .contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.SHADOW_STRIKER.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!CONFIG.enableUltimateEvolution) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.TSUKIYOMI.get(),
                EvolutionConditions.SHADOW_TO_TSUKIYOMI, Component.translatable("trnightmare.evolution.tsukiyomi"),
                UniqueSkills.SHADOW_STRIKER.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Holds for any mastery of 0 or more.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks only while the Eye of Moon flag is set, so onTick's concealment stops as soon as
        // mode 2 is switched off.
        return instance.getOrCreateTag().getBoolean("eyeOfMoon");
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // A concealment level below 1 turns the effect off; otherwise the amplifier is level minus
        // one, e.g. level 2 gives amplifier 1, refreshed each tick with a 120 tick duration.
        if (CONFIG.eyeConcealmentLevel >= 1) {
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                    120, CONFIG.eyeConcealmentLevel - 1, false, false, false));
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Every mode is handled only on the server, which also makes the ServerLevel casts below
        // valid.
        if (!entity.level().isClientSide()) {
            if (mode == 1) {
                // The dash needs the user on the ground and enough energy for mode 1.
                if (entity.onGround() && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                    // Mastery is granted before the destination checks, so a dash blocked by the
                    // tag or the world border still counts.
                    instance.addMasteryPoint(entity);
                    double range;
                    if (instance.isMastered(entity)) {
                        range = CONFIG.ultraDistanceMastered;
                    } else {
                        range = CONFIG.ultraDistance;
                    }
                    BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity, ClipContext.Fluid.NONE, ClipContext.Block.COLLIDER, range);
                    // Lands in the block next to the hit face; if that block can't be replaced, it
                    // uses the floor of the block above it.
                    BlockPos resultPos = result.getBlockPos().relative(result.getDirection());
                    Vec3 vec3 = ObjectSelectionHelper.getFloorPos(resultPos);
                    if (!entity.level().getBlockState(resultPos).canBeReplaced()) {
                        vec3 = ObjectSelectionHelper.getFloorPos(resultPos.above());
                    }

                    // The forbidden-teleport tag is checked on the block next to the hit face, not
                    // on the adjusted landing spot.
                    if (entity.level().getBlockState(resultPos).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
                        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                    } else if (!entity.level().getWorldBorder().isWithinBounds(ObjectSelectionHelper.getBlockPos(vec3))) {
                        entity.sendSystemMessage(Component.translatable("tensura.skill.teleport.out_border").withStyle(ChatFormatting.RED));
                    } else {
                        // Starts the path at the middle of the user's height and sends it toward
                        // the landing point.
                        Vec3 source = entity.position().add(0.0, entity.getBbHeight() / 2.0F, 0.0);
                        Vec3 offSetToTarget = vec3.subtract(source);
                        // Samples one point per whole block of distance, skipping both ends: a 6.7
                        // block path floors to 6 and samples points 1 to 5.
                        for (int particleIndex = 1; particleIndex < Mth.floor(offSetToTarget.length()); ++particleIndex) {
                            Vec3 particlePos = source.add(offSetToTarget.normalize().scale(particleIndex));
                            (((ServerLevel) entity.level())).sendParticles(ParticleTypes.CLOUD, particlePos.x, particlePos.y, particlePos.z, 1, 0.0, 0.0, 0.0, 0.0);
                            TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), entity.level(), particlePos, ParticleTypes.SWEEP_ATTACK, 3.0);
                            TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), entity.level(), particlePos, ParticleTypes.SWEEP_ATTACK, 2.0);
                            // Each sample checks a box the size of a block, widened by the user's
                            // interaction range but by at least 2 blocks, for living entities that
                            // are neither the user nor allied to it.
                            AABB aabb = new AABB(ObjectSelectionHelper.getBlockPos(particlePos)).inflate(Math.max(entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 2.0));
                            List<LivingEntity> livingEntityList = entity.level().getEntitiesOfClass(LivingEntity.class, aabb, (candidate) -> !candidate.is(entity) && !candidate.isAlliedTo(entity));
                            if (!livingEntityList.isEmpty()) {
                                float bonus;
                                if (instance.isMastered(entity)) {
                                    bonus = CONFIG.ultraDamageMastered;
                                } else {
                                    bonus = CONFIG.ultraDamage;
                                }
                                // Base damage is attack damage times the crit multiplier, plus the
                                // flat config bonus that depends on mastery.
                                float amount = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * entity.getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER));
                                for (LivingEntity target : livingEntityList) {
                                    // Sample boxes overlap, so setting invulnerableTime to 40
                                    // after a target is processed, and skipping targets already at
                                    // 40 or more, lets each target be struck only once per dash.
                                    if (target.invulnerableTime < 40) {
                                        DamageSource damageSource = this.createSource(instance, entity, DamageTypes.MOB_ATTACK, mode);
                                        // The held item's hurt logic, enchantment post-attack
                                        // effects, the crit sound and the animate packet run only
                                        // when hurt succeeds.
                                        if (target.hurt(damageSource, amount + bonus)) {
                                            ItemStack stack = entity.getMainHandItem();
                                            stack.getItem().hurtEnemy(stack, target, entity);
                                            EnchantmentHelper.doPostAttackEffectsWithItemSource((((ServerLevel) entity.level())), target, damageSource, stack);
                                            TensuraEnchantmentHelper.doAdditionalAfterDamage((((ServerLevel) entity.level())), target, entity, damageSource, stack, amount + bonus);
                                            entity.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, entity.getSoundSource(), 1.0F, 1.0F);
                                            if (entity.level() instanceof ServerLevel) {
                                                ServerLevel serverLevel = (ServerLevel) entity.level();
                                                serverLevel.getChunkSource().broadcastAndSend(entity, new ClientboundAnimatePacket(target, 4));
                                            }
                                        }
                                        // The after-attack enchantment hook runs even when hurt
                                        // fails, then the target is marked invulnerable.
                                        TensuraEnchantmentHelper.doAdditionalAfterAttack((((ServerLevel) entity.level())), target, entity, damageSource, entity.getMainHandItem(), amount + bonus);
                                        target.invulnerableTime = 40;
                                    }
                                }
                            }
                        }
                        // Resets fall distance and dismounts before teleporting, so the user
                        // doesn't take stored fall damage or stay tied to a mount.
                        entity.resetFallDistance();
                        entity.unRide();
                        entity.teleportTo(vec3.x(), vec3.y(), vec3.z());
                        entity.swing(InteractionHand.MAIN_HAND, true);
                        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.INSTANT_MOVE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }
            } else if (mode == 2) {
                // Eye of Moon toggles only while the user is not sneaking; turning it off is
                // always allowed, while turning it on needs energy for mode 2.
                if (!entity.isShiftKeyDown()) {
                    AttributeInstance dodge = entity.getAttribute(TensuraAttributes.DODGE_STRENGTH);
                    AttributeInstance dodgeB = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
                    if (instance.getOrCreateTag().getBoolean("eyeOfMoon")) {
                        instance.getOrCreateTag().putBoolean("eyeOfMoon", false);
                        if (dodgeB != null) {
                            dodgeB.removeModifier(TSUKIYOMI);
                        }
                        if (dodge != null) {
                            dodge.removeModifier(TSUKIYOMI);
                        }
                    } else if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                        instance.getOrCreateTag().putBoolean("eyeOfMoon", true);
                        if (dodgeB != null) {
                            // The add-or-replace call with the shared id means turning it on again
                            // replaces the modifier instead of stacking it.
                            dodgeB.addOrReplacePermanentModifier(new AttributeModifier(TSUKIYOMI, CONFIG.eyeDodgeInvulnerability, AttributeModifier.Operation.ADD_VALUE));
                        }
                        if (dodge != null) {
                            dodge.addOrReplacePermanentModifier(new AttributeModifier(TSUKIYOMI, CONFIG.eyeDodgeStrength, AttributeModifier.Operation.ADD_VALUE));
                        }
                    }
                }
            } else if (mode == 4) {
                // Mode 4 does its work while held; a press only goes to learnMode. Modes 0 and 3
                // do nothing on press.
                learnMode(instance, entity, mode);
            } else if (mode == 5) {
                spawnParallel(instance, entity);
            }
        }
    }

    private void spawnParallel(ManasSkillInstance instance, LivingEntity user) {
        // Cooldown slot 5 belongs to this mode alone, so clones can't be summoned while it runs.
        if (user.level().isClientSide() || instance.onCoolDown(5)) {
            return;
        }
        // Clones are counted and owned by the root player that the helper resolves from the user;
        // without one, nothing is summoned.
        Player owner = AlternativeParallelHelper.resolveRootOwner(user);
        if (owner == null) {
            return;
        }
        // The clone cap and the cooldown come from the Raguel config section, not from
        // Tsukiyomi's.
        NightmareUltSkillConfig.Raguel parallelConfig = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Raguel;
        if (AlternativeParallelHelper.countParallelClones(owner) >= parallelConfig.parallelMaxClones) {
            user.sendSystemMessage(Component.translatable("trnightmare.skill.alternative.parallel.cap",
                    parallelConfig.parallelMaxClones).withStyle(ChatFormatting.RED));
            return;
        }
        // The owner is stamped on the instance before the body double instance is fetched and the
        // clone summoned; if there is no body double instance, the method stops.
        AlternativeParallelHelper.stampSkillOwner(instance, owner);
        ManasSkillInstance bodyDouble = AlternativeParallelHelper.ensureBodyDoubleInstance(owner);
        if (bodyDouble == null) {
            return;
        }
        // EP and magicule are read from the owner, while the template and spawn position come from
        // the user, so a clone summoned by a clone carries the root player's energy.
        double ep = EnergyHelper.getMaxEP(owner);
        double magicule = TensuraStorages.getExistenceFrom(owner).getMagicule();
        LivingEntity template = AlternativeParallelHelper.resolveBodyDoubleTemplate(user);
        CloneEntity clone = BodyDoubleSkill.summonClone(bodyDouble, template, user.level(),
                ep, magicule, CloneEntity.CopySkill.INTRINSIC, user.position());
        AlternativeParallelHelper.configureParallelClone(clone, owner, user.level());
        // The cooldown starts only after a clone has been summoned; every earlier return leaves it
        // unset.
        instance.setCoolDown(parallelConfig.parallelCooldownSeconds, 5);
        instance.markDirty();
        user.sendSystemMessage(Component.translatable("trnightmare.skill.alternative.parallel")
                .withStyle(ChatFormatting.AQUA));
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only modes 3 and 4 accept holding; every other mode returns false at once.
        if (mode == 3 || mode == 4) {
            // Energy is checked once every 20 ticks, starting at tick 0, and running out returns
            // false.
            if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return false;
            }
            if (mode == 3) {
                // Charging is refused until mode 0 has landed enough hits.
                if (instance.getOrCreateTag().getInt("kills") < CONFIG.assassinateRequiredUses) return false;
                // At brightness 8 or lower the user gets concealment at the configured level minus
                // one.
                if (entity.level().getMaxLocalRawBrightness(entity.blockPosition()) <= 8){
                    entity.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                            120, CONFIG.assassinateConcealmentLevel - 1, false, false, false));
                }
                if (entity instanceof Player player) {
                    // Shows the charge time in seconds, capped at the full charge: with a charge
                    // time of 60 ticks and 80 ticks held, 4.0 is capped to 3.0 and shows as "3".
                    double sec = heldTicks / 20.0;
                    if (sec >= CONFIG.assassinateChargeTime / 20.0){
                        sec = CONFIG.assassinateChargeTime / 20.0;
                    }
                    player.displayClientMessage(Component.translatable("tensura.skill.power_scale", roundDouble.format(sec))
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_BLUE)), true);
                }
                // Once the hold reaches the charge time, the strike is armed and the flag stays
                // set until onDamageEntity spends it or the skill is forgotten.
                if (heldTicks >= CONFIG.assassinateChargeTime) {
                    instance.getOrCreateTag().putBoolean("assassinate", true);
                }
            }
            else if (mode == 4) {
                // Picks the targeted entity within 10 blocks.
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0, true);
                // A wave fires at ticks 20, 40, 60, 80 and 100, five in total, which is why both
                // damage values below are divided by 5.
                if (target != null && heldTicks % 20 == 0 && heldTicks != 0 && heldTicks < 101) {
                    ShadowBindHands hands = new ShadowBindHands(entity.level(), entity);
                    hands.setTarget(target);
                    hands.setPos(target.position());
                    hands.setSkill(entity, instance, this, mode);
                    hands.setDamage(CONFIG.shadowDeathDarknessDamage / 5.0F);
                    hands.setLife(CONFIG.shadowDeathDuration);
                    // The hands shrink as the hold goes on: for a 0.6 wide target the size is 0.6
                    // / 0.6 = 1.0 at tick 20 and 0.6 / 1.0 = 0.6 at tick 100.
                    hands.setSize(target.getBbWidth() / (0.5F + 0.1F * (heldTicks / 20.0F)));
                    hands.setVisualSize(target.getBbHeight() / 1.8F);
                    // Each wave's hands carry a 30 tick movement interference effect at amplifier
                    // 10.
                    MobEffectInstance slowness = new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                            30, 10, false, false, false);
                    hands.setMobEffect(slowness);
                    // Each wave also deals a fifth of the configured spiritual damage to the
                    // target directly, apart from the hands' own damage.
                    TensuraDamageHelper.directSpiritualHurt(target, entity, CONFIG.shadowDeathShpDamage / 5.0F);
                    entity.level().addFreshEntity(hands);
                }
            }
            // Returns true for modes 3 and 4 unless an earlier check returned false.
            return true;
        } else {
            return false;
        }
    }
}
