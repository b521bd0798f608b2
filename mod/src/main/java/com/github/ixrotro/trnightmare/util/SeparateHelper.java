/*
 * Resolves one skill cast on the server into one of three outcomes, chosen by what the caster is
 * aiming at. perform first looks for a living target within 4 blocks. Shift-casting on a
 * subordinate or ally goes to cleanse, and any other valid target goes to stealOne. With no valid
 * entity, it ray-casts up to 5 blocks: a miss or air cleanses the caster, and any other block goes
 * to separateBlock. The branches share castFeedback for the arm swing and cast sound, and every
 * block change is wrapped by grief before it and griefDone after it.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrushableBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The shared "separate" casting behavior: steals a skill from a targeted entity, cleanses effects
 * from an ally or the caster, or separates a targeted block. Per-use cost figures are parameters.
 */
public final class SeparateHelper {
    /**
     * Reach in blocks for picking an entity target, which takes priority over any block in view.
     */
    private static final double TARGET_RANGE = 4.0;
    /**
     * Reach of the block ray cast, used only when no valid entity target was found.
     */
    private static final double BLOCK_RANGE = 5.0;

    private SeparateHelper() {
    }

    /**
     * @param epRatio          caster-vs-target max EP ratio gate; the target's max EP must stay
     *                         below the caster's max EP times this ratio.
     * @param magiculePerLevel magicule cost per removed effect level on a cleanse, plus one more
     *                         unit when a severance is cleared.
     */
    public static void perform(ManasSkillInstance instance, LivingEntity entity, double epRatio,
                               double magiculePerLevel) {
        Level level = entity.level();
        // Skill learning, effect removal, block edits and drops all happen on the server only; on
        // the client the call does nothing.
        if (level.isClientSide()) return;

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, TARGET_RANGE, false);
        // Dead targets and players with invulnerable abilities are skipped, so the cast falls
        // through to the block or self branch instead.
        if (target != null && target.isAlive()
                && !(target instanceof Player player && player.getAbilities().invulnerable)) {
            boolean friendly = SubordinateHelper.isSubordinate(entity, target) || target.isAlliedTo(entity);
            // Shift is required to cleanse an ally; without it, even a friendly target goes to
            // stealOne.
            if (friendly && entity.isShiftKeyDown()) {
                cleanse(instance, entity, target, magiculePerLevel);
                return;
            }
            stealOne(instance, entity, target, epRatio);
            return;
        }

        BlockHitResult blockResult = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity,
                ClipContext.Fluid.NONE, BLOCK_RANGE);
        BlockState targeting = level.getBlockState(blockResult.getBlockPos());
        // The block state is read even on a miss, so the MISS check decides; both a miss and an
        // air hit fall back to cleansing the caster.
        if (blockResult.getType() == HitResult.Type.MISS || targeting.isAir()) {
            cleanse(instance, entity, entity, magiculePerLevel);
            return;
        }
        separateBlock(instance, entity, level, blockResult.getBlockPos(), targeting);
    }

    /**
     * Removes all effects that are not skill buffs from {@code target} and, when the target is not
     * the caster, clears its severance, paying magicules for each removed level.
     */
    private static void cleanse(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                                double magiculePerLevel) {
        // Only skill buffs are kept; every other active effect, harmful or beneficial, counts as
        // removable.
        Predicate<Holder<MobEffect>> stealable = holder -> !holder.is(TensuraTags.MobEffects.SKILL_BUFF);

        int cleansedLevels = 0;
        for (MobEffectInstance effect : target.getActiveEffects()) {
            if (stealable.test(effect.getEffect())) {
                // Counts levels, not effects: amplifier 0 is level 1, so an effect at amplifier 1
                // plus one at amplifier 0 adds 3.
                cleansedLevels += effect.getAmplifier() + 1;
            }
        }

        IEffect effectStorage = TensuraStorages.getEffectFrom(target);
        // Severance is cleared only on others, so on a self-cleanse canSever is false even if the
        // caster has severance.
        boolean canSever = effectStorage.getSeveranceAmount() > 0.0F && target != caster;
        // With nothing to remove, the cast costs nothing, grants no mastery and plays no sound.
        if (cleansedLevels == 0 && !canSever) return;

        // Example: magiculePerLevel 50 with 3 cleansed levels and a severance to clear costs 50 *
        // (3 + 1) = 200.
        double magiculeCost = magiculePerLevel * (cleansedLevels + (canSever ? 1 : 0));
        boolean creative = caster instanceof Player player && player.isCreative();
        // Creative casters skip the energy check; otherwise a true result from isOutOfEnergy,
        // asked with zero aura and the computed magicule cost, stops the cast before anything is
        // removed.
        if (!creative && EnergyHelper.isOutOfEnergy(caster, 0.0, magiculeCost)) return;

        // Particles appear only if the removal reports success, and the removal is skipped when
        // only severance applies.
        if (cleansedLevels > 0 && TensuraMobEffect.removePredicateEffect(target, stealable)) {
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.COMPOSTER, 1.0);
        }
        if (canSever) {
            effectStorage.setSeveranceAmount(0.0F);
            // The setter is followed by markDirty so the storage is flagged as changed.
            effectStorage.markDirty();
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.PORTAL, 1.0);
        }
        instance.addMasteryPoint(caster);
        castFeedback(caster, true);
    }

    private static void stealOne(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, double epRatio) {
        Level level = entity.level();
        // An immune entity tag, or Anti-Skill either toggled or in the active preset, rejects the
        // cast before any EP or skill checks.
        boolean antiSkill = target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)
                || SkillUtils.isSkillToggled(target, UniqueSkills.ANTI_SKILL.get())
                || TensuraStorages.getAbilityFrom(target).isAbilityInActivePreset(UniqueSkills.ANTI_SKILL.get());
        if (antiSkill) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            castFeedback(entity, false);
            return;
        }

        // Example: a caster with max EP 10000 and epRatio 0.5 can target only entities below 5000
        // max EP; exactly 5000 fails.
        if (EnergyHelper.getMaxEP(target) >= EnergyHelper.getMaxEP(entity) * epRatio) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.ep_not_meet").withStyle(ChatFormatting.RED));
            castFeedback(entity, false);
            return;
        }

        List<ManasSkillInstance> stealable = new ArrayList<>();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            // Skips temporary skills, skills with negative mastery, and the separating skill
            // itself.
            if (skill.isTemporarySkill() || skill.getMastery() < 0.0 || skill.getSkill() == instance.getSkill()) continue;
            if (skill.is(TensuraSkillTags.NO_PLUNDERING)) continue;
            // Only skills tagged as extra or common qualify.
            if (!skill.is(TensuraSkillTags.EXTRA_SKILLS) && !skill.is(TensuraSkillTags.COMMON_SKILLS)) continue;
            // Skills the caster already has are excluded, so a learn never duplicates one.
            if (SkillAPI.getSkillsFrom(entity).getSkill(skill.getSkill()).isEmpty()) stealable.add(skill);
        }

        if (!stealable.isEmpty()) {
            // Picks one candidate uniformly at random; an empty list skips straight to the hurt
            // mark and the success feedback.
            ManasSkillInstance chosen = stealable.get(entity.getRandom().nextInt(stealable.size()));
            boolean canSteal = TensuraGameRules.canStealSkill(level);
            // Wrapped in Changeable so plunder listeners can swap which skill is granted; every
            // later use reads changeable.get().
            Changeable<ManasSkill> changeable = Changeable.of(chosen.getSkill());
            // A listener returning false cancels the steal; otherwise the caster learns the skill
            // with this instance's remove time, and everything below runs only if that learn
            // succeeds.
            if (!TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, entity, canSteal, changeable).isFalse()
                    && SkillHelper.learnSkill(entity, changeable.get(), instance.getRemoveTime())) {
                // With the steal gamerule off, the caster still gains a copy while the target
                // keeps its skill.
                if (canSteal) {
                    target.sendSystemMessage(Component.translatable("tensura.skill.forget.stolen",
                            changeable.get().getChatDisplayName(true), entity.getName()));
                    SkillAPI.getSkillsFrom(target).forgetSkill(changeable.get());
                }
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ANGRY_VILLAGER, 1.0);
                instance.addMasteryPoint(entity);
            }
        }
        // Runs on every cast that passes the EP gate, whether or not a skill was taken.
        TensuraDamageHelper.markHurt(target, entity);
        castFeedback(entity, true);
    }

    /**
     * True unless a pre-grief listener answers false; each caller checks it before touching the
     * block.
     */
    private static boolean grief(ManasSkillInstance instance, Level level, LivingEntity entity, BlockPos pos) {
        return !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
                .grief(instance, level, entity, pos.getX(), pos.getY(), pos.getZ()).isFalse();
    }

    /**
     * Fires the post-grief event and grants mastery, called only after the block has been changed.
     */
    private static void griefDone(ManasSkillInstance instance, Level level, LivingEntity entity, BlockPos pos) {
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker()
                .grief(instance, level, entity, pos.getX(), pos.getY(), pos.getZ());
        instance.addMasteryPoint(entity);
    }

    private static void separateBlock(ManasSkillInstance instance, LivingEntity entity, Level level, BlockPos pos, BlockState state) {
        // The grief gamerule is checked before the block type, so when it is disabled every block
        // cast fails with a message.
        if (!TensuraGameRules.canSkillGrief(level)) {
            entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.gamerule").withStyle(ChatFormatting.RED));
            castFeedback(entity, false);
            return;
        }
        Block block = state.getBlock();
        if (state.is(TensuraBlockTags.ORES)) {
            // The leftover block is deepslate, netherrack or stone, and deepslate wins if both ore
            // tags match.
            Block leftover = state.is(TensuraBlockTags.ORES_DEEPSLATE) ? Blocks.DEEPSLATE
                    : state.is(TensuraBlockTags.ORES_NETHER) ? Blocks.NETHERRACK : Blocks.STONE;
            if (grief(instance, level, entity, pos) && level instanceof ServerLevel server) {
                // The block entity is read before the block is replaced, so drops are computed
                // with it, using the caster as breaker and an empty tool stack.
                BlockEntity blockEntity = level.getBlockEntity(pos);
                for (ItemStack stack : Block.getDrops(state, server, pos, blockEntity, entity, ItemStack.EMPTY)) {
                    give(entity, stack.copy());
                }
                // Replaced only after the drops are handed out; setBlockAndUpdate spawns no
                // vanilla drops of its own.
                level.setBlockAndUpdate(pos, leftover.defaultBlockState());
                griefDone(instance, level, entity, pos);
            }
        } else if (block instanceof BrushableBlock brushable && level.getBlockEntity(pos) instanceof BrushableBlockEntity brushableEntity && entity instanceof Player player) {
            if (grief(instance, level, entity, pos)) {
                // This branch requires a Player because the loot table is unpacked against one.
                brushableEntity.unpackLootTable(player);
                if (!brushableEntity.getItem().isEmpty()) give(entity, brushableEntity.getItem().copy());
                // The block becomes its brushed-out form, for example suspicious sand becomes
                // sand.
                level.setBlockAndUpdate(pos, brushable.getTurnsInto().defaultBlockState());
                griefDone(instance, level, entity, pos);
            }
        } else if (block instanceof WeatheringCopper) {
            // Steps copper back one oxidation stage; copper with no previous stage is left alone
            // and fires no grief events.
            WeatheringCopper.getPrevious(state).ifPresent(stripped -> {
                if (grief(instance, level, entity, pos)) {
                    level.setBlockAndUpdate(pos, stripped);
                    griefDone(instance, level, entity, pos);
                }
            });
        } else if (state.is(Blocks.WET_SPONGE) && grief(instance, level, entity, pos)) {
            // Dries the wet sponge in place.
            level.setBlockAndUpdate(pos, Blocks.SPONGE.defaultBlockState());
            griefDone(instance, level, entity, pos);
        }
        // The success sound plays even when no branch matched or a grief listener cancelled.
        castFeedback(entity, true);
    }

    private static void give(LivingEntity entity, ItemStack stack) {
        if (stack.isEmpty()) return;
        // Whatever a player's inventory cannot hold, and every stack from a non-player, drops at
        // the caster's position.
        if (entity instanceof Player player && player.getInventory().add(stack)) return;
        ItemEntity drop = new ItemEntity(entity.level(), entity.getX(), entity.getY() + 0.5, entity.getZ(), stack);
        // With no pickup delay, the item can be collected at once.
        drop.setNoPickUpDelay();
        entity.level().addFreshEntity(drop);
    }

    private static void castFeedback(LivingEntity entity, boolean success) {
        entity.swing(InteractionHand.MAIN_HAND, true);
        SoundEvent sound = success ? TensuraSoundEvents.GENERIC_CAST.get() : TensuraSoundEvents.GENERIC_CAST_FAIL.get();
        // A null player means the sound reaches every nearby player, the caster included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound, TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
