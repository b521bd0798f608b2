/*
 * An ultimate skill built on the Raphael skill. It adds a seventh mode for synthesis and borrows
 * Degenerate's enchantment blacklists, its shift-press action and its synthesis action. Learning
 * it, either directly or through automatic evolution, requires Great Sage and Degenerate fully
 * learned plus Sage and Chant Annulment, and is gated by the nightmare-ultimates gamerule and the
 * evolution config flag. onPressed sends modes 2, 5 and 6 to their own handlers when their
 * conditions hold and passes everything else to the parent. Each tick, after the parent's tick, it
 * clears any severance amount stored on the entity.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragonCoreSynthesisHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.FoodChainHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.unique.DegenerateSkill;
import io.github.manasmods.tensura.ability.subclass.ISynthesisSeparation;
import io.github.manasmods.tensura.block.entity.CharybdisCoreBlockEntity;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class RaphaelWisdomSkill extends RaphaelSkill implements ISynthesisSeparation {
    /**
     * Looks the config up on every call instead of keeping a copy in a field.
     */
    public NightmareUltSkillConfig.Default DefaultConfig() { return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).RaphaelWisdom; }
    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ultimate/raphael_wisdom.png");

    @Override public double getDefaultAcquiringMagiculeCost() { return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).RaphaelWisdom.mpAcquirement; }
    @Override public int getModes(ManasSkillInstance instance) { return 7; }
    /**
     * Cycles through modes 0 to 6 with wraparound: clockwise from 0 gives 6, and counter-clockwise
     * from 6 gives 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean clockwise) {
        // Must stay equal to getModes minus one, or the cycle would skip mode 6 or step past it.
        int last = 6;
        return clockwise ? (current == 0 ? last : current - 1) : (current == last ? 0 : current + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode 6 is the only mode this class names itself; modes 0 to 5 keep the parent's ids.
        if (mode == 6) {
            return "trnightmare.raphael.synthesize";
        }
        return super.getModeId(instance, mode);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        if (!super.canLearnSkill(manasSkillInstance, livingEntity)) return false;
        if (!livingEntity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // Once the parent check, the gamerule and the config flag pass, a negative mastery returns
        // true without checking the prerequisite skills.
        if (manasSkillInstance.getMastery() < 0) return true;
        return SkillUtils.hasSkillFully(livingEntity, UniqueSkills.GREAT_SAGE.get())
                && SkillUtils.hasSkillFully(livingEntity, UniqueSkills.DEGENERATE.get())
                && SkillUtils.hasSkill(livingEntity, ExtraSkills.SAGE.get())
                && SkillUtils.hasSkill(livingEntity, ExtraSkills.CHANT_ANNULMENT.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double epGain) {

        // Automatic acquisition is refused outright unless its own gamerule is on, even when every
        // other requirement is met.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))
            return false;
        List<ManasSkill> list = SkillAPI.getSkillsFrom(entity)
                .getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .toList();
        // An entity that already has this skill is never offered it again.
        if (list.contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.GREAT_SAGE.get())) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.DEGENERATE.get())) return false;
        if (!SkillUtils.hasSkill(entity, ExtraSkills.SAGE.get())) return false;
        if (!SkillUtils.hasSkill(entity, ExtraSkills.CHANT_ANNULMENT.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (EvolutionConditions.GREAT_SAGE_TO_WISE_RAPHAEL == null) return false;

        // Great Sage and Degenerate are passed as the unique skills this evolution comes from, and
        // the helper's result decides the acquisition.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.RAPHAEL_WISDOM.get(),
                EvolutionConditions.GREAT_SAGE_TO_WISE_RAPHAEL,
                Component.translatable("trnightmare.evolution.great_sage_wisdom"),
                UniqueSkills.GREAT_SAGE.get(),
                UniqueSkills.DEGENERATE.get());
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    /**
     * Sets the ceiling on bonus enchantment levels.
     */
    public int getMaximumBonusLevel() {
        return 4;
    }

    public List<String> getSeparateBlacklistEnchantments() {
        // Builds a fresh DegenerateSkill on each call, so all three blacklists always match
        // Degenerate's.
        return new DegenerateSkill().getSeparateBlacklistEnchantments();
    }

    public List<String> getSynthesisBlacklistEnchantments() {
        return new DegenerateSkill().getSynthesisBlacklistEnchantments();
    }

    public List<String> getBonusLevelBlackListEnchantments() {
        return new DegenerateSkill().getBonusLevelBlackListEnchantments();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Applies only to a sneaking server player in mode 5. If no target qualifies, the press
        // falls through and mode 5 reaches the parent.
        if (mode == 5 && entity instanceof ServerPlayer player && entity.isShiftKeyDown()
                && entity.level() instanceof ServerLevel serverLevel) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 12.0, false);
            // The target must be a different player within 12 blocks, reached through a permanent
            // ownership chain that starts from this player's UUID.
            if (target instanceof ServerPlayer targetPlayer && !target.getUUID().equals(player.getUUID())
                    && FoodChainHelper.hasPermanentOwnershipChain(serverLevel, player.getUUID(), targetPlayer)) {
                openAlterationMenuFor(player, targetPlayer, instance);
                return;
            }
        }
        if (mode == 2) {
            if (entity.isShiftKeyDown()) {
                // Sneaking in mode 2 runs Degenerate's mode 0 against this skill's own instance.
                new DegenerateSkill().onPressed(instance, entity, keyNumber, 0);
                return;
            }
            // When no ore can be tripled, mode 2 falls through to the parent's mode 2.
            if (separateOreTriple(instance, entity)) return;
        }
        if (mode == 6) {
            runWisdomSynthesize(instance, entity, mode);
            return;
        }
        super.onPressed(instance, entity, keyNumber, mode);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        // The storage is marked dirty only when a nonzero amount was actually cleared.
        if (effect.getSeveranceAmount() > 0) {
            effect.setSeveranceAmount(0);
            effect.markDirty();
        }
    }

    /**
     * Breaks an ore block in view and drops triple its normal items. It returns false, changing
     * nothing, off the server, without skill griefing, or when the aimed block is not tagged as
     * ore.
     */
    protected boolean separateOreTriple(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        if (!(level instanceof ServerLevel server) || !TensuraGameRules.canSkillGrief(level)) return false;
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 5.0);
        BlockPos pos = result.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!state.is(TensuraBlockTags.ORES)) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Drops are computed before the block is destroyed, while its state and block entity still
        // exist. They use the held item, so its enchantments can affect them.
        List<ItemStack> drops = Block.getDrops(state, server, pos, blockEntity, entity, entity.getMainHandItem());
        // Passing false stops destroyBlock from dropping items itself; only the tripled stacks
        // below appear.
        level.destroyBlock(pos, false, entity);
        // Puts back the host rock that matches the ore's tag. An ore outside all three subtags is
        // simply removed.
        if (state.is(TensuraBlockTags.ORES_STONE)) {
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        } else if (state.is(TensuraBlockTags.ORES_DEEPSLATE)) {
            level.setBlockAndUpdate(pos, Blocks.DEEPSLATE.defaultBlockState());
        } else if (state.is(TensuraBlockTags.ORES_NETHER)) {
            level.setBlockAndUpdate(pos, Blocks.NETHERRACK.defaultBlockState());
        }
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            ItemStack out = drop.copy();
            // Triples the count but caps it at one stack: 2 becomes 6, but 30 of a 64-stack item
            // becomes 64 rather than 90.
            out.setCount(Math.min(out.getCount() * 3, out.getMaxStackSize()));
            // Each stack is spawned as its own item entity at the block's center.
            ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, out);
            level.addFreshEntity(item);
        }
        instance.addMasteryPoint(entity);
        entity.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /**
     * Tries to synthesize a held dragon core first. Otherwise it runs Degenerate's synthesis on
     * the block in view and rewards the EP of a consumed Charybdis core.
     */
    protected void runWisdomSynthesize(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // A successful held-core synthesis ends the action before any block lookup or cooldown
        // change.
        if (entity instanceof Player player && DragonCoreSynthesisHelper.trySynthesizeHeldCore(player)) {
            return;
        }
        Level level = entity.level();
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 5.0);
        BlockPos pos = result.getBlockPos();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        boolean charybdisCore = blockEntity instanceof CharybdisCoreBlockEntity;
        // Core EP is read before Degenerate runs, so later changes to the block do not affect the
        // amount granted.
        double coreEP = charybdisCore ? ((CharybdisCoreBlockEntity) blockEntity).getEP() : 0.0;
        // Delegate to Degenerate's synthesis mode, then move its cooldown from mode 1 onto this mode
        int beforeMode1 = instance.getCoolDown(1);
        new DegenerateSkill().onPressed(instance, entity, 0, 1);
        int afterMode1 = instance.getCoolDown(1);
        // Acts only if Degenerate set a new mode 1 cooldown. Example: mode 1 goes from 0 to 20
        // while mode 6 is at 5, so mode 6 becomes 20 and mode 1 goes back to 0.
        if (afterMode1 > beforeMode1) {
            instance.setCoolDown(Math.max(instance.getCoolDown(mode), afterMode1), mode);
            instance.setCoolDown(beforeMode1, 1);
        }
        // The core counts as consumed only if a Charybdis core block entity stood there before and
        // is gone now. A synthesis that left it in place grants nothing.
        if (charybdisCore && coreEP > 0.0 && !(level.getBlockEntity(pos) instanceof CharybdisCoreBlockEntity)) {
            // Once the core has been consumed, its EP is added to both maximum and current magicules.
            EnergyHelper.gainMagicule(entity, coreEP, EnergyHelper.GainType.MAX);
            EnergyHelper.gainMagicule(entity, coreEP, EnergyHelper.GainType.NORMAL);
            if (entity instanceof Player messagePlayer) {
                // Shown as an overlay message rather than in chat.
                messagePlayer.displayClientMessage(Component.translatable("trnightmare.raphael.synthesize.core",
                                Component.literal(resolveRaphaelSpeakerName(messagePlayer)))
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }
}
