/*
 * Defines a unique skill with five modes that also acts as a spatial storage. Held input drives
 * the predation mist in mode 0 and a ten-second lock on one target that ends in an execution in
 * mode 2. Single presses cycle the mist's block mode, drain a target's energy, or apply and lift
 * infection in modes 0, 3 and 4. Both handlers choose their branch from the mode reported by
 * SkillInstanceCompat and share state through the instance tag: range and blockMode feed the mist,
 * heldSeconds and target carry the execution count between ticks, and SpatialStorage backs the
 * container.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class SculkGreedSkill extends Skill implements ISpatialStorage {

    public SculkGreedSkill() {
        super(SkillType.UNIQUE);
    }


    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/sculk_skill.png");
    }

    public double getObtainingEpCost() {
        return 85000;
    }

    /**
     * Always five, one per named case in getModeName; the instance argument is ignored.
     */
    public int getModes(ManasSkillInstance manasSkillInstance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {

        // Wraps around in both directions: with five modes, forward from 4 gives 0 and reverse
        // from 0 gives 4.
        if (reverse) {
            return currentMode == 0 ? instance.getModes() - 1 : currentMode - 1;
        } else {
            return currentMode == instance.getModes() - 1 ? 0 : currentMode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent modeName;
        // Any mode outside 0 to 4 gets an empty name rather than an error.
        switch (mode){
            case 0: modeName = Component.translatable("trnightmare.skill.mode.sculk_greed.great_hunger"); break;
            case 1: modeName = Component.translatable("trnightmare.skill.mode.sculk_greed.stomach"); break;
            case 2: modeName = Component.translatable("trnightmare.skill.mode.sculk_greed.execution"); break;
            case 3: modeName = Component.translatable("trnightmare.skill.mode.sculk_greed.drain"); break;
            case 4: modeName = Component.translatable("trnightmare.skill.mode.sculk_greed.infection"); break;
            default: modeName = Component.empty();
        }

        return modeName;
    }


    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {

        // A cooldown on the instance ends the hold in every mode.
        if(SkillInstanceCompat.onCooldownAny(instance)) {
            return false;
        }
        // The branch follows the active mode from SkillInstanceCompat, not the mode argument; a
        // mode with no case below falls through to the final false.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        CompoundTag compoundTag = instance.getOrCreateTag();
        switch (activeMode) {
            case 0:

                // Sneaking ends the hold here; onPressed uses the same sneaking state to cycle the
                // block mode.
                if (entity.isShiftKeyDown()) return false;

                // A missing range reads as 0.0, so a fresh instance, or any stored range below 3,
                // is reset to the default 50 before the mist uses it.
                if (compoundTag.getDouble("range") < 3) {
                    compoundTag.putDouble("range", 50.0D);
                }

                // One mastery point per 60 held ticks, at 60, 120, 180 and so on; tick 0 is
                // excluded even though 0 % 60 is 0.
                if (heldTicks % 60 == 0 && heldTicks > 0) {
                    this.addMasteryPoint(instance, entity);
                }

                // Aura and magicule costs are computed again on every tick and handed to the mist
                // as a pair.
                Pair<Double, Double> cost = Pair.of(LegacySkillHelper.auraCost(this, entity, instance), LegacySkillHelper.magiculeCost(this, entity, instance));

                // The stored range and blockMode go straight into the mist, so a block mode
                // changed by onPressed applies from the next held tick.
                PredatorMistProjectile.spawnPredationMist(MiscEntityTypes.GLUTTONY_MIST.get(), entity, instance, activeMode, 7.0F, cost, (float) compoundTag.getDouble("range"), compoundTag.getInt("blockMode"), true);

                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            case 2:

                // Holding on the same target for 10 seconds executes it; losing it counts the time back down
                int time = compoundTag.getInt("heldSeconds");
                // Looks up to 5 blocks ahead for a living target on every tick.
                LivingEntity target = LegacySkillHelper.getTargetingEntity(LivingEntity.class, entity, 5, 0.5D, true, true);

                // A miss, or a different entity than the stored one, counts down one second per 20
                // ticks instead of resetting; the stored target is cleared only once the count
                // reaches 0, and only then can another entity be locked on. Returning true keeps
                // the hold going during the countdown.
                if (target == null || (compoundTag.contains("target") && !compoundTag.getUUID("target").equals(target.getUUID()))) {
                    if (heldTicks % 20 == 0) {
                        compoundTag.putInt("heldSeconds", Math.max(0, time - 1));
                        if (compoundTag.getInt("heldSeconds") <= 0) {
                            compoundTag.remove("target");
                        }

                        if (entity instanceof Player player) {
                            // Shows the count read before this tick's decrement.
                            player.displayClientMessage(Component.translatable("tensura.skill.time_held", time).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
                        }
                    }
                    return true;
                }
                // A creative player cannot be executed; the hold ends.
                if ((target instanceof Player) && ((Player) target).isCreative()) {
                    return false;
                }

                compoundTag.putUUID("target", target.getUUID());
                // The count rises once per 20 ticks while the same target stays in view, so it
                // counts whole seconds.
                if (heldTicks % 20 == 0) {
                    compoundTag.putInt("heldSeconds", time + 1);
                }

                if (entity instanceof ServerPlayer player) {
                    // Progress is shown against 10, the threshold checked below, using the value
                    // from before this tick's increment.
                    player.displayClientMessage(Component.translatable("tensura.skill.time_held.max", time, 10).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
                    TensuraParticleHelper.addServerParticlesAroundSelfToOnePlayer(player, target, ParticleTypes.HAPPY_VILLAGER, 1.0D);
                }

                // Tests the value read at the start of the tick, so the execution lands on the
                // first tick after the increment that stores 10.
                if (time >= 10) {
                    // Counter and target are cleared before the magicule check, so running out of
                    // magicule still loses all ten seconds of progress.
                    compoundTag.putInt("heldSeconds", 0);
                    compoundTag.remove("target");
                    if (LegacySkillHelper.outOfMagicule(entity, instance)) {
                        return false;
                    }
                    this.addMasteryPoint(instance, entity);
                    // Damage is ten times the target's maximum health, e.g. 200 for a 20-health
                    // target. A hit that lands ends the hold with false; a refused hit falls
                    // through to true and the count starts again from 0.
                    if (target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.deathWish(entity), entity, instance), target.getMaxHealth() * 10.0F)) {
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.EXPLOSION);
                        return false;
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {

        Level level = entity.level();
        CompoundTag compoundTag = instance.getOrCreateTag();
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (activeMode) {
            case 0:

                // Every press in mode 0 resets BreathEntity to 0, whether or not the block mode
                // changes.
                instance.getOrCreateTag().putInt("BreathEntity", 0);

                if (entity.isShiftKeyDown()) {
                    if (entity instanceof Player player) {
                        // Each sneaking press shows the message for the stored value and stores
                        // the next one: 1 to 2, 2 to 3 and 3 to 4, while 0, 4 or any other value
                        // takes the default and stores 1. After the first press the cycle is 1, 2,
                        // 3, 4, 1.
                        byte modeInd = switch (compoundTag.getInt("blockMode")) {
                            default -> {
                                player.displayClientMessage(Component.translatable("tensura.skill.predator.block_mode.none", this.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)), true);
                                yield 1;
                            }
                            case 1 -> {
                                player.displayClientMessage(Component.translatable("tensura.skill.predator.block_mode.blocks", this.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)), true);
                                yield 2;
                            }
                            case 2 -> {
                                player.displayClientMessage(Component.translatable("tensura.skill.predator.block_mode.fluid", this.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)), true);
                                yield 3;
                            }
                            case 3 -> {
                                player.displayClientMessage(Component.translatable("tensura.skill.predator.block_mode.all", this.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)), true);
                                yield 4;
                            }
                        };
                        compoundTag.putInt("blockMode", modeInd);
                    }
                }
                // Flags the instance as changed after the tag edits, including when only
                // BreathEntity was reset.
                instance.markDirty();
                break;
            case 3:
                // Without enough magicule the press does nothing; otherwise mastery is added
                // before any target is looked for.
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
                this.addMasteryPoint(instance, entity);
                entity.swing(InteractionHand.MAIN_HAND, true);
                LivingEntity livingEntity = LegacySkillHelper.getTargetingEntity(entity, 5.0, false);
                if (livingEntity != null) {
                    if ((livingEntity instanceof Player) && ((Player) livingEntity).isCreative()) return;
                    // The second drain (0.005, true) runs only when the first drain of 200 reports
                    // success and the skill is mastered. Cooldown, sound and particles also follow
                    // only a successful first drain.
                    if (LegacySkillHelper.drainEnergy(livingEntity, entity, 200.0F, false)) {
                        if (this.isMastered(instance, entity)) {
                            LegacySkillHelper.drainEnergy(livingEntity, entity, 0.005D, true);
                        }

                        SkillInstanceCompat.setCooldownForInstance(instance, 1);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
                        TensuraParticleHelper.addServerParticlesAroundSelf(livingEntity, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
                    }
                } else if (!entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN))) {
                    SkillInstanceCompat.setCooldownForInstance(instance, 1);
                    entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN), 200, this.isMastered(instance, entity) ? 1 : 0, false, false, false));
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                break;
            case 4:
                LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 5.0, false);
                entity.swing(InteractionHand.MAIN_HAND, true);
                if (target != null) {
                    // Mastery is added for any target within 5 blocks, even a creative player that
                    // is skipped below.
                    this.addMasteryPoint(instance, entity);
                    // Pressing on a target that is already infected removes the infection instead,
                    // and no cooldown is set.
                    if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION))) {
                        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.PORTAL, 1.0);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                    } else {
                        if ((target instanceof Player) && ((Player) target).isCreative()) return;
                        // Cooldown is 3 when mastered and 1 otherwise; the infection lasts 900
                        // ticks (45 seconds) at amplifier 0.
                        SkillInstanceCompat.setCooldownForInstance(instance, this.isMastered(instance, entity) ? 3 : 1);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION), 900, 0));
                        TensuraDamageHelper.markHurt(target, entity);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 1.0);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 2.0);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 10.0F, 1.0F);
                    }
                }
                break;
        }

    }

    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // Builds a new container on every call from the SpatialStorage list of compound tags (NBT
        // type 10); nothing here writes the container back into the tag.
        SpatialStorageContainer container = new SpatialStorageContainer(90, 256);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }
}
