/*
 * Implements a toggleable unique skill whose passive hooks and four pressed modes are built around
 * fire. While the skill is toggled on, onDamageEntity multiplies the holder's fire damage by
 * mastery, and onBeingDamaged turns incoming fire damage into healing or magicules. onPressed
 * checks the magicule cost and the cooldown, then dispatches on the instance's active mode. The
 * four modes are a targeted spiritual strike, a dragon-mode switch that refills magicules and
 * aura, a flame-breath projectile, and a dash that hits everything along its path. Both fire
 * hooks, the breath and the dash award mastery points, and mastery lengthens or strengthens
 * several effects.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.breath.FlameBreathProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class FlameDragonSkill extends Skill {
    public FlameDragonSkill() {super(SkillType.UNIQUE);}
    /**
     * Set by the toggle callbacks below; it is a field of this skill object rather than data
     * stored in the ManasSkillInstance or its tag.
     */
    public boolean isFlameBoosted = false;
    @Override
    public ResourceLocation getSkillIcon() {return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/flame_dragon.png");}
    public double getObtainingEpCost() {return 1500000.0;}
    public int getMaxMastery() {return 1500;}
    public int getMasteryOnEPAcquirement(Player entity) {return 5;}
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {return true;}
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {isFlameBoosted = true;}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {isFlameBoosted = false;}

    // Scales fire damage by mastery while the skill is toggled on
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Both conditions are required: the instance must be toggled and the source must count as
        // fire damage. Any other hit passes through unchanged, and the method returns true in
        // every case.
        if (instance.isToggled()) {
            if (TensuraDamageHelper.isFireDamage(source)) {
                // Mastery is divided by 10 and then scaled by 3.5, so the multiplier grows
                // linearly. Mastery 0 gives 1.0, mastery 20 gives 1 + 2 × 3.5 = 8.0, and mastery
                // 100 gives 36.0. Float division keeps fractional steps, so mastery 5 gives 2.75.
                float masteryFactor = 1.0F + (float)instance.getMastery() / 10.0F * 3.5F;
                amount.set(amount.get() * masteryFactor);
                // Each boosted fire hit earns a mastery point, so the multiplier keeps rising with
                // use.
                this.addMasteryPoint(instance, entity);
            }
        }
        return true;
    }
    public int getModes(ManasSkillInstance instance) {return 4;}
    /**
     * Cycles through the modes with wraparound in both directions. With four modes, forward goes
     * 0→1→2→3→0, and inverse from 0 returns getModes() - 1, which is 3.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean inverse) {
        if (inverse) {
            return currentMode == 0 ? instance.getModes() - 1 : currentMode - 1;
        } else {
            return currentMode == instance.getModes() - 1 ? 0 : currentMode + 1;
        }
    }

    public Component getModeName(ManasSkillInstance instance, int currentMode) {
        MutableComponent component;
        // Indices match the dispatch in onPressed: 0 inferno claw, 1 blazing wings, 2 dragonburst,
        // and 3 ironfist, which firedragonfist handles. Any other index yields an empty name.
        switch (currentMode) {
            case 0:
                component = Component.translatable("trnightmare.skill.mode.flame_dragon.inferno_claw");
                break;
            case 1:
                component = Component.translatable("trnightmare.skill.mode.flame_dragon.blazing_wings");
                break;
            case 2:
                component = Component.translatable("trnightmare.skill.mode.flame_dragon.dragonburst");
                break;
            case 3:
                component = Component.translatable("trnightmare.skill.mode.flame_dragon.ironfist");
                break;
            default:
                component = Component.empty();
                break;
        }

        return component;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double d;
        // Mode 3 falls to the default of 0 magicules; the dash checks aura instead, through
        // outOfAura.
        switch (mode) {
            case 0:
                d = 600.0F;
                break;
            case 1:
                d = 1000.0F;
                break;
            case 2:
                d = 1800.0F;
                break;
            default:
                d = 0.0F;
        }

        return d;
    }

    // Absorbs fire damage: heals the player, or restores magicules when already at full health
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity victim, DamageSource damageSource, float originalDamage) {
        // Only players are handled. The instance must be toggled and in a slot, and the damage
        // must be fire; otherwise the method returns true and leaves the damage alone.
        if (victim instanceof Player player) {
            if (!instance.isToggled()) return true;
            if (!isInSlot(victim)) return true;
            if (TensuraDamageHelper.isFireDamage(damageSource)) {
                // Exact equality with max health picks the branch. A player at full health
                // converts half the damage into magicules, and a player below it gains three
                // quarters as health. For 20 fire damage that is 10 magicules at full health, or
                // 15 health otherwise.
                if (player.getHealth() == player.getMaxHealth()) {
                    double magiculeAmount = (double)(originalDamage * 0.5F);
                    restoreMagicules(player, magiculeAmount);
                } else {
                    float healAmount = originalDamage * 0.75F;
                    player.heal(healAmount);
                }
                player.level().playSound(
                        null,
                        player.blockPosition(),
                        SoundEvents.BLAZE_SHOOT,
                        SoundSource.PLAYERS,
                        1.0F,
                        1.5F
                );

                // The particle burst needs a ServerLevel, so on any other level only the sound
                // plays.
                if (player.level() instanceof ServerLevel serverLevel) {
                    serverLevel.sendParticles(
                            ParticleTypes.FLAME,
                            player.getX(),
                            player.getY() + 1.0,
                            player.getZ(),
                            10,
                            0.3,
                            0.3,
                            0.3,
                            0.05
                    );
                }
                addMasteryPoint(instance, player);
                // This is the only path that returns false, and it runs after the healing or
                // magicule restore; every non-player or non-fire path returns true.
                return false;
            }
        }
        return true;
    }

    /**
     * Adds magicules through the player capability; if the capability is absent, nothing changes.
     */
    private void restoreMagicules(Player player, double magiculeAmount) {
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            double currentMagicules = cap.getMagicule();
            double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
            double newMagicules = currentMagicules + magiculeAmount;

            // Clamped to the MAX_MAGICULE attribute value, so 900 current plus 200 against a
            // maximum of 1000 stores 1000.
            cap.setMagicule(Math.min(newMagicules, maxMP));
        });
    }
    /**
     * Ticking is requested only while the instance tag holds a "target" key or a positive
     * "heldSeconds". getInt yields 0 for a missing key, so an empty tag returns false.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains("target") || tag.getInt("heldSeconds") > 0;
    }
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The cost checked here comes from getMagiculeCost for the current mode. A cooldown on the
        // instance then blocks every mode before any of them runs.
        if (LegacySkillHelper.outOfMagicule(entity, LegacySkillHelper.magiculeCost(this, entity, instance))) {
            return;
        } else if (SkillInstanceCompat.onCooldownAny(instance)) {
            return;
        }
        Level level = entity.level();
        // Dispatch reads the instance's active mode rather than the mode argument passed to this
        // method.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                this.infernoClaw(instance, entity, level);
                break;
            case 1:
                this.blazingWings(instance, entity);
                break;
            case 2:
                this.dragonburst(instance, entity, level);
                break;
            case 3:
                this.firedragonfist(instance, entity);
                break;
            default:
                if (entity instanceof Player p) {
                    p.displayClientMessage(Component.literal("Invalid skill mode!"), true);
                }
        }
    }
    private void infernoClaw(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // Checks magicules a second time, against the instance, after onPressed has already
        // checked the mode cost.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        // Picks the living entity the caster targets within 8 blocks. With no target, the method
        // returns before any damage or cooldown.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 8.0, false);
        if (target == null) return;

        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage == null) return;
        // Players whose abilities mark them invulnerable, as in creative mode, are skipped
        // entirely.
        if (target instanceof Player player && player.getAbilities().invulnerable) return;

        // Targets holding an ultimate skill take the stronger hit
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream().map(ManasSkillInstance::getSkill)
                .filter(skillObj -> skillObj instanceof Skill).map(skillObj -> (Skill) skillObj)
                .anyMatch(skillObj -> skillObj.getType() == Skill.SkillType.ULTIMATE);
        // The ultimate branch deals 2000 spiritual damage instead of 100, with different
        // BLACK_BURN arguments, sound and particles. Both branches set a cooldown of 3.
        if (hasUltimateSkill) {
            TensuraDamageHelper.directSpiritualHurt(target, entity, 2000.0F);
            LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 10, 1, false, false, false, true);
            SkillInstanceCompat.setCooldownForInstance(instance, 3);
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), 1.0);
        } else {
            TensuraDamageHelper.directSpiritualHurt(target, entity, 100.0F);
            LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 30, 5, false, false, false, true);
            SkillInstanceCompat.setCooldownForInstance(instance, 3);
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_DEATH, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WHITE_ASH, 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL, 1.0);
        }
    }
    private void blazingWings(ManasSkillInstance instance, LivingEntity entity) {
        // Works as a switch on the DRAGON_MODE effect. Without the effect, it is applied and the
        // reserves are refilled; with it, the effect is removed and a cooldown of 10 is set.
        if (!entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.DRAGON_MODE))) {
            entity.swing(entity.getUsedItemHand(), true);
            entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Durations are in ticks, so at 20 ticks per second 7200 is six minutes when mastered
            // and 3600 is three minutes otherwise. Amplifier 1 is effect level II.
            int duration = this.isMastered(instance, entity) ? 7200 : 3600;
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DRAGON_MODE), duration, 1, false, false, false));
            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                    boolean shouldSync = false;
                    double maxMagicule = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    if (cap.getMagicule() != maxMagicule) {
                        // Math.max fills magicules up to the maximum but never lowers a value
                        // already above it. For example, 400 of 1000 becomes 1000, while 1200
                        // stays 1200 yet is still marked for sync because it differs from the
                        // maximum.
                        cap.setMagicule(Math.max(maxMagicule, cap.getMagicule()));
                        shouldSync = true;
                    }
                    double maxAura = entity.getAttributeValue(TensuraAttributes.MAX_AURA);
                    if (cap.getAura() != maxAura) {
                        cap.setAura(Math.max(maxAura, cap.getAura()));
                        shouldSync = true;
                    }
                    // One sync covers both fields, and it is skipped when both already equal their
                    // maximums.
                    if (shouldSync) {
                        TensuraPlayerCapability.sync(player);
                    }
                });
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD);
            TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions)TensuraParticleTypes.LIGHTNING_SPARK.get(), entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
            TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions)TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
        } else {
            // Turning dragon mode off starts the cooldown; turning it on does not.
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.DRAGON_MODE));
            entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
        }
    }
    private void dragonburst(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // Mastery is earned as soon as the breath is fired, whether or not it hits anything.
        this.addMasteryPoint(instance, entity);
        FlameBreathProjectile breath = new FlameBreathProjectile(level, entity);
        // The breath gets a life of 2, 40 damage and this instance as its skill. Its MP cost is
        // taken from the aura cost rather than from getMagiculeCost.
        breath.setLife(2);
        breath.setDamage(40.0F);
        breath.setSkill(instance);
        breath.setMpCost(LegacySkillHelper.auraCost(this, entity, instance));
        level.addFreshEntity(breath);
        TensuraParticleHelper.addServerParticlesAroundSelf(breath, ParticleTypes.SMOKE);
    }

    // Dashes to the looked-at block, striking every living entity along the path
    public void firedragonfist (ManasSkillInstance instance, LivingEntity entity) {
        // The dash is paid for in aura; without enough aura, it stops before earning mastery.
        if(LegacySkillHelper.outOfAura(entity, instance)) return;
        addMasteryPoint(instance, entity);
        Level level = entity.level();
        // Mastery extends the reach of the look ray from 15 to 20 blocks.
        int range = instance.isMastered(entity) ? 20 : 15;
        BlockHitResult result = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);
        // The landing block is the neighbour of the hit block on the face that was struck. Looking
        // at a wall lands in front of it, and looking at the floor lands on top of it.
        BlockPos resultPos = result.getBlockPos().relative(result.getDirection());
        Vec3 destination = LegacySkillHelper.getFloorPos(resultPos);
        // When that neighbour block is not a solid full block, the floor position of the block
        // beneath it is used instead.
        if (!level.getBlockState(resultPos).isSolidRender(level, resultPos)) {
            destination = LegacySkillHelper.getFloorPos(resultPos.below());
        }
        // A labyrinth barrier at the landing block cancels the dash with only a sound. Nothing is
        // damaged and no teleport happens, though mastery was already added above.
        if(level.getBlockState(resultPos).is(TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else if (!entity.level().getWorldBorder().isWithinBounds(BlockPos.containing(destination.x, destination.y, destination.z))) {
            // A destination outside the world border also aborts the dash; only players are shown
            // the message.
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.teleport.out_border")
                        .withStyle(ChatFormatting.RED), false);
            }
        } else {
            // The path starts at the caster's mid-height, so it slopes toward the floor-level
            // destination.
            Vec3 source = entity.position().add(0.0F, entity.getBbHeight() / 2.0F, 0.0F);
            Vec3 offsetToTarget = destination.subtract(source);
            // There is one step per whole block of distance, excluding the start and the last
            // partial block. A path 10.7 long gives floor 10 and steps 1 to 9, and a path shorter
            // than 2 gives no steps, so nothing is hit.
            for (int particleIndex = 1; particleIndex < Mth.floor(offsetToTarget.length()); particleIndex++) {
                Vec3 particlePos = source.add(offsetToTarget.normalize().scale(particleIndex));
                ((ServerLevel)level).sendParticles(ParticleTypes.END_ROD, particlePos.x, particlePos.y, particlePos.z, 1, 0.0F, 0.0F, 0.0F, 0.0F);
                TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), level, particlePos, ParticleTypes.FLAME, 3.0F);
                TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), level, particlePos, ParticleTypes.FLAME, 2.0F);
                // Each step's box is the block at that point, grown by the caster's interaction
                // range or by 2, whichever is larger. Boxes of neighbouring steps therefore
                // overlap, and one target can be listed at several steps.
                AABB aabb = (new AABB(BlockPos.containing(particlePos))).inflate(Math.max(entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 2.0F));
                // Entities allied to the caster, or riding the same vehicle as the caster, are
                // left out.
                List<LivingEntity> livingEntityList = level.getEntitiesOfClass(LivingEntity.class, aabb, (t) -> !t.isAlliedTo(entity) && !t.isPassengerOfSameVehicle(entity));
                if (!livingEntityList.isEmpty()){
                    float bonus = instance.isMastered(entity) ? 75.0F : 0.0F;
                    // Damage is attack damage times the critical multiplier, plus 75 when
                    // mastered. Attack 10 with a multiplier of 1.5 gives 15, or 90 when mastered.
                    float amount = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * entity.getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER));
                    for (LivingEntity target : livingEntityList) {
                        // The held item's hit behaviour, the thunder sound and the critical
                        // animation follow only when hurt reports that the damage was applied.
                        if (target.hurt(LegacySkillHelper.sourceWithMP(entity.damageSources().mobAttack(entity), entity, instance), amount + bonus)) {
                            ItemStack stack = entity.getMainHandItem();
                            stack.getItem().hurtEnemy(stack, target, entity);
                            entity.level().playSound((Player)null, target.getX(), target.getY(), target.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, entity.getSoundSource(), 1.0F, 1.0F);
                            if (level instanceof ServerLevel serverLevel) {
                                // Action 4 of the animate packet is the target's critical-hit animation.
                                // It goes to the caster and to players tracking the caster.
                                serverLevel.getChunkSource().broadcastAndSend(entity, new ClientboundAnimatePacket(target, 4));
                            }
                        }
                    }
                }
            }
            // All hits are resolved from the path before the caster moves. Fall distance is
            // cleared and the caster is marked on ground around the teleport, so the dash does not
            // end in fall damage.
            entity.swing(InteractionHand.MAIN_HAND, true);
            entity.resetFallDistance();
            entity.teleportTo(destination.x, destination.y, destination.z);
            entity.setOnGround(true);
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }
}
