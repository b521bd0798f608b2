/*
 * Defines a unique skill with three pressed modes, a toggle and a low-health passive, all keeping
 * their state in the skill instance's tag. While toggled, onTick keeps a KNIGHTS effect on the
 * user and adds mastery; on every call it also counts down the passive cooldown that
 * onBeingDamaged starts after its emergency heal. onPressed first checks magicule energy against
 * the mode's base cost, then runs one of three abilities chosen by the instance's active mode: a
 * dash strike, a delayed area burst or a defensive buff. The burst mode sets an InfinityImmune
 * flag, which makes getImmuneEffects return the SPACE_TIME list until a scheduled task clears it.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TRNShapeHelper;
import com.google.common.collect.ImmutableList;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class MadKnight extends Skill {
    /**
     * Built once by the static block below and returned whole by getImmuneEffects while the
     * InfinityImmune flag is set.
     */
    public static final ImmutableList<Holder<MobEffect>> SPACE_TIME;
    /**
     * Counted in onTick calls, not seconds: once the passive fires it stays locked for 24 calls of
     * onTick.
     */
    private static final long COOLDOWN_TIME = 24;
    private static final int BUFF_DURATION = 200;
    /**
     * Both are fractions of max health. With 20 max health the passive fires at 6 health or less
     * and heals 2.
     */
    private static final float HEALTH_THRESHOLD = 0.3F;
    private static final float HEAL_PERCENT = 0.1F;

    public MadKnight() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/knight.png");
    }

    private final int numModes = 3;

    // The base imprisonment effects first, followed by every other harmful registered effect.
    static {
        ImmutableList<Holder<MobEffect>> baseEffects = ImmutableList.of(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS, TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION));
        // Values of the base list, so the registry scan below skips them and no effect appears
        // twice in SPACE_TIME.
        Set<MobEffect> baseValues = new HashSet();
        Iterator iterator = baseEffects.iterator();

        while(iterator.hasNext()) {
            Holder<MobEffect> h = (Holder)iterator.next();
            baseValues.add(h.value());
        }

        List<Holder<MobEffect>> negativeEffects = new ArrayList();
        // The scan runs once, when the class initializes. isBeneficial is false for neutral as
        // well as harmful categories, so both are collected, in registry iteration order.
        BuiltInRegistries.MOB_EFFECT.holders().forEach((holder) -> {
            MobEffect e = holder.value();
            if (!e.isBeneficial() && !baseValues.contains(e)) {
                negativeEffects.add(holder);
            }

        });
        SPACE_TIME = ImmutableList.<Holder<MobEffect>>builder().addAll(baseEffects).addAll(negativeEffects).build();
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    public Component getModeName(ManasSkillInstance instance, int curMode) {
        MutableComponent name;
        switch (curMode) {
            case 0:
                name = Component.translatable("tensuraeldritch.skill.mad_knight.warth_strike");
                break;
            case 1:
                name = Component.translatable("tensuraeldritch.skill.mad_knight.final_stand");
                break;
            case 2:
                name = Component.translatable("tensuraeldritch.skill.mad_knight.breserker_endurance");
                break;
            default:
                name = Component.empty();
        }

        return name;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result in 0 to 2 for either direction, e.g. mode 0 reversed gives -1,
        // which wraps to 2.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    /**
     * Base cost per mode. onPressed multiplies the mode 2 cost by the nearby entity count, but its
     * first energy check uses this unmultiplied value.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost;
        switch (mode) {
            case 0:
                cost = 100.0;
                break;
            case 1:
                cost = 1000.0;
                break;
            case 2:
                cost = 500.0;
                break;
            default:
                cost = 0.0;
        }

        return cost;
    }

    /**
     * Only mode 0 takes aura, paid by its own check in onPressed.
     */
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return mode == 0 ? 1000.0 : 0.0;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The effect lasts 120 ticks. onTick re-adds it on each call while toggled, so it only
        // outlasts the toggle by its remaining duration.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.KNIGHTS, 120, 0, false, false, false));
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only an amplifier-0 instance is removed, so a stronger KNIGHTS effect from another
        // source stays after toggling off.
        if (entity.hasEffect(NightmareMobEffects.KNIGHTS)) {
            MobEffectInstance active = entity.getEffect(NightmareMobEffects.KNIGHTS);
            if (active != null && active.getAmplifier() == 0) {
                entity.removeEffect(NightmareMobEffects.KNIGHTS);
            }
        }

    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // The passive is for players only; any other entity gets true back with no change.
        if (!(entity instanceof Player player)) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The flag is true only around the heal call, so a nested call to this method during
        // healing skips the passive instead of firing it again.
        if (!tag.getBoolean("MadKnightHealingInProgress")) {
            // Health is compared as it stands when this is called; the incoming amount plays no
            // part. Example: max 20, health 5 is at most 6, so it heals 2 and grants KNIGHTSS for
            // 200 ticks.
            if (!tag.getBoolean("MadKnightPassiveCoolDownBool") && player.getHealth() <= player.getMaxHealth() * HEALTH_THRESHOLD) {
                float healAmount = player.getMaxHealth() * HEAL_PERCENT;
                tag.putBoolean("MadKnightHealingInProgress", true);
                player.heal(healAmount);
                tag.putBoolean("MadKnightHealingInProgress", false);
                player.addEffect(new MobEffectInstance(NightmareMobEffects.KNIGHTSS, BUFF_DURATION, 0, false, false, false));
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.sendSystemMessage(Component.literal("Your will to survive has empowered you!"));
                }

                // The lock is cleared by onTick once the counter runs out.
                tag.putBoolean("MadKnightPassiveCoolDownBool", true);
                tag.putInt("MadKnightPassiveCoolDown", (int) COOLDOWN_TIME);
            }

        }
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        if (living instanceof Player) {
            CompoundTag tag = instance.getOrCreateTag();
            // The game time of each call is stored under lastUpdateTick, whether or not the skill
            // is toggled.
            long currentTick = living.getCommandSenderWorld().getGameTime();
            long lastTick = tag.getLong("lastUpdateTick");
            long ticksSinceLastUpdate = lastTick == 0L ? 0L : currentTick - lastTick;
            tag.putLong("lastUpdateTick", currentTick);
            if (instance.isToggled()) {
                int time = tag.getInt("activatedTimes");
                // activatedTimes counts toggled calls only. Mastery is added when the count is a
                // multiple of 6, that is on calls 0, 6, 12 and so on.
                if (time % 6 == 0) {
                    this.addMasteryPoint(instance, living);
                }

                tag.putInt("activatedTimes", time + 1);
                living.addEffect(new MobEffectInstance(NightmareMobEffects.KNIGHTS, 120, 0, false, false, false));
            }

            // Example: the passive sets 24. Each call subtracts 1, so on the 24th call the counter
            // reaches 0, and that same call clears the lock and sends the message.
            if (tag.getBoolean("MadKnightPassiveCoolDownBool")) {
                int cooldownTime = tag.getInt("MadKnightPassiveCoolDown");
                if (cooldownTime > 0) {
                    tag.putInt("MadKnightPassiveCoolDown", cooldownTime - 1);
                }

                if (tag.getInt("MadKnightPassiveCoolDown") <= 0) {
                    tag.putBoolean("MadKnightPassiveCoolDownBool", false);
                    if (living instanceof ServerPlayer) {
                        ServerPlayer serverPlayer = (ServerPlayer)living;
                        serverPlayer.sendSystemMessage(Component.literal("Your will to survive has returned to full power!"));
                    }
                }
            }

        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only magicule is checked here (aura argument 0). Mode 0 checks aura separately and mode
        // 2 checks its scaled cost later.
        if (!EnergyHelper.isOutOfEnergy(entity, 0, this.getMagiculeCost(entity, instance, mode))) {
            CompoundTag tag = instance.getOrCreateTag();
            // Branches on the active mode read through SkillInstanceCompat. The mode argument only
            // feeds the cost check above.
            switch (SkillInstanceCompat.getActiveMode(null, instance)) {
                case 0:
                    if (!LegacySkillHelper.outOfAura(entity, instance)) {
                        this.addMasteryPoint(instance, entity);
                        Level level = entity.level();
                        // Mastery extends the look ray from 15 to 20 blocks.
                        int range = instance.isMastered(entity) ? 20 : 15;
                        BlockHitResult result = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);
                        // Steps out of the hit block through the face that was hit, then snaps to
                        // the floor. If that spot cannot be replaced, the floor above it is used
                        // instead.
                        BlockPos resultPos = result.getBlockPos().relative(result.getDirection());
                        Vec3 destination = LegacySkillHelper.getFloorPos(resultPos);
                        if (!level.getBlockState(resultPos).canBeReplaced()) {
                            destination = LegacySkillHelper.getFloorPos(resultPos.above());
                        }

                        // Hitting a labyrinth barrier only plays a sound: no move, damage or
                        // cooldown follows.
                        if (level.getBlockState(resultPos).is(TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
                            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
                        } else if (!entity.level().getWorldBorder().isWithinBounds(BlockPos.containing(destination.x(), destination.y(), destination.z()))) {
                            if (entity instanceof Player) {
                                Player player = (Player)entity;
                                player.displayClientMessage(Component.translatable("tensura.skill.teleport.out_border").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                            }
                        } else {
                            // Dash to the target point, striking everything along the path.
                            Vec3 source = entity.position().add(0.0, (double)(entity.getBbHeight() / 2.0F), 0.0);
                            Vec3 offSetToTarget = destination.subtract(source);
                            int hitCount = 0;

                            // One step per whole block of the path, excluding both ends. Example:
                            // a length of 12.7 floors to 12, so steps 1 to 11 run.
                            for(int particleIndex = 1; particleIndex < Mth.floor(offSetToTarget.length()); ++particleIndex) {
                                Vec3 particlePos = source.add(offSetToTarget.normalize().scale(particleIndex));
                                ((ServerLevel)level).sendParticles(ParticleTypes.CLOUD, particlePos.x, particlePos.y, particlePos.z, 1, 0.0, 0.0, 0.0, 0.0);
                                TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), level, particlePos, ParticleTypes.SWEEP_ATTACK, 3.0);
                                TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), level, particlePos, ParticleTypes.SWEEP_ATTACK, 2.0);
                                // The box is one block, grown by the user's interaction range but
                                // by no less than 2 blocks.
                                AABB aabb = (new AABB(BlockPos.containing(particlePos))).inflate(Math.max(entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 2.0));
                                // The user and its allies are left out.
                                List<LivingEntity> livingEntityList = level.getEntitiesOfClass(LivingEntity.class, aabb, (target) -> !target.is(entity) && !target.isAlliedTo(entity));
                                if (!livingEntityList.isEmpty()) {
                                    float bonus = 0.0F;
                                    float amount = (float)(entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * entity.getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER));
                                    ItemStack stack = entity.getMainHandItem();
                                    // Damage is dealt only with a non-empty main hand; a player
                                    // attack source is used when the user is a Player.
                                    if (!stack.isEmpty()) {
                                        DamageSource dashSource = entity instanceof Player attackerPlayer ? attackerPlayer.damageSources().playerAttack(attackerPlayer) : entity.damageSources().mobAttack(entity);
                                        Iterator targetIterator = livingEntityList.iterator();

                                        while(targetIterator.hasNext()) {
                                            LivingEntity target = (LivingEntity)targetIterator.next();
                                            // Main weapon damage is tripled. The slowness
                                            // (amplifier 4, 40 ticks) is added before hurt, so a
                                            // target is slowed even when hurt returns false.
                                            float baseDamage = TensuraDamageHelper.getMainWeaponDamage(entity, target, dashSource);
                                            float modifiedDamage = baseDamage * 3.0F;
                                            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 4));
                                            if (target.hurt(dashSource, modifiedDamage)) {
                                                // The boxes of neighbouring steps overlap, so one
                                                // target can be found at several steps. Every
                                                // successful hurt adds to hitCount.
                                                ++hitCount;
                                                entity.level().playSound((Player)null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, entity.getSoundSource(), 1.0F, 1.0F);
                                                if (level instanceof ServerLevel) {
                                                    ServerLevel serverLevel = (ServerLevel)level;
                                                    serverLevel.getChunkSource().broadcastAndSend(entity, new ClientboundAnimatePacket(entity, 4));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The move comes after all strikes, so targets are found along the
                            // path from the starting position. Fall distance is cleared and any
                            // mount is dropped before teleporting.
                            entity.resetFallDistance();
                            entity.unRide();
                            entity.moveTo(destination);
                            entity.hasImpulse = true;
                            entity.swing(InteractionHand.MAIN_HAND, true);
                            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
                            // More hits along the dash mean a shorter cooldown.
                            if (hitCount >= 6) {
                                SkillInstanceCompat.setCooldownForInstance(instance, 0);
                            } else if (hitCount >= 3) {
                                SkillInstanceCompat.setCooldownForInstance(instance, 5);
                            } else {
                                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                            }
                        }
                    }
                    break;
                case 1:
                    // While true, getImmuneEffects returns SPACE_TIME. The tag object is captured
                    // by the task below, which sets it back to false.
                    tag.putBoolean("InfinityImmune", true);
                    // The task runs on the server thread after 100 ticks (5 seconds), then ends
                    // the immunity and releases the burst.
                    TRNShapeHelper.TRNAnimatedShapeBuilder.TRNTickScheduler.schedule((ServerLevel) entity.level(), () -> {
                        tag.putBoolean("InfinityImmune", false);
                        // The burst radius is measured around the user's position when the task
                        // runs. The filter keeps allies as well, excluding only the user and dead
                        // entities.
                        float radius = instance.isMastered(entity) ? 15.0F : 10.0F;
                        float totalDamage = 0.0F;
                        Level level = entity.level();
                        List<LivingEntity> livingEntityList = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate((double)radius), (livingEntity) -> !livingEntity.is(entity) && livingEntity.isAlive());

                        for(LivingEntity target : livingEntityList) {
                            DamageSource attackSource = LegacySkillHelper.sourceWithMP(entity.damageSources().mobAttack(entity), entity, instance);
                            float baseDamage = TensuraDamageHelper.getMainWeaponDamage(entity, target, attackSource);
                            // Weapon damage against each target is multiplied by five.
                            float modifiedDamage = baseDamage * 5.0F;
                            if (target.hurt(attackSource, modifiedDamage)) {
                                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 4));
                                totalDamage += modifiedDamage;
                                entity.level().playSound((Player)null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, entity.getSoundSource(), 1.0F, 1.0F);
                                if (level instanceof ServerLevel) {
                                    ServerLevel serverLevel = (ServerLevel)level;
                                    serverLevel.getChunkSource().broadcastAndSend(entity, new ClientboundAnimatePacket(entity, 4));
                                }
                            }
                        }

                        // The heal is twice the damage of the hurt calls that succeeded. Example:
                        // two targets at base 4 take 20 each, so the total is 40 and the heal is
                        // 80.
                        if (totalDamage != 0.0F) {
                            float healAmount = totalDamage * 2.0F;
                            entity.heal(healAmount);
                        }

                    }, 100);
                    if (entity instanceof ServerPlayer) {
                        ServerPlayer serverPlayer = (ServerPlayer)entity;
                        serverPlayer.sendSystemMessage(Component.literal("You are now immune to certain effects for 5 seconds!"));
                    }

                    // The cooldown starts now, when the key is pressed, not when the burst lands.
                    SkillInstanceCompat.setCooldownForInstance(instance, 60);
                    this.addMasteryPoint(instance, entity);
                    break;
                case 2:
                    Level level = entity.level();
                    float radius = instance.isMastered(entity) ? 15.0F : 10.0F;
                    List<LivingEntity> livingEntityList = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate((double)radius), (livingEntity) -> !livingEntity.is(entity) && livingEntity.isAlive());
                    // Cost scales with up to 5 nearby entities, allies included. Example: 3
                    // entities cost 500 × 3 = 1500.
                    int entityCount = Math.min(livingEntityList.size(), 5);
                    double cost = this.getMagiculeCost(entity, instance, mode) * (double)entityCount;
                    if (LegacySkillHelper.outOfMagicule(entity, cost)) {
                        if (entity instanceof ServerPlayer) {
                            ServerPlayer serverPlayer = (ServerPlayer)entity;
                            serverPlayer.sendSystemMessage(Component.literal("Not enough Magicule!"));
                        }

                        return;
                    }

                    // Amplifier is the count minus one, so 3 entities give level III for 1200
                    // ticks. With no entity nearby the cost is 0 and the amplifier passed is -1.
                    entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, entityCount - 1));
                    entity.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 1200, entityCount - 1));
                    entity.swing(InteractionHand.MAIN_HAND, true);
                    level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.2F);
                    SkillInstanceCompat.setCooldownForInstance(instance, 60);
                    this.addMasteryPoint(instance, entity);
            }

        }
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getBoolean("InfinityImmune") ? SPACE_TIME : new ArrayList();
    }

    private static boolean isNegativeEffect(MobEffect effect) {
        return !effect.isBeneficial();
    }
}
