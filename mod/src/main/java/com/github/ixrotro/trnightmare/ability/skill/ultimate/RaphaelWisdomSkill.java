/*
 * An ultimate skill that extends the Raphael skill with a seventh mode and borrows synthesis and
 * separation behaviour from the Degenerate skill. Learning is gated by gamerules, config and
 * prerequisite skills, and automatic acquisition runs the same gates before handing off to
 * UltimateEvolutionHelper. Key presses are routed by mode: mode 5 can open an alteration menu on a
 * targeted player, mode 2 either runs Degenerate or triples ore drops, mode 6 synthesizes, and
 * other presses go to the parent. While mastery is non-negative, each tick clears the holder's
 * severance amount.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragonCoreSynthesisHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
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

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class RaphaelWisdomSkill extends RaphaelSkill implements ISynthesisSeparation {

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).RaphaelWisdom;
    }

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/raphael_wisdom.png");

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).RaphaelWisdom.mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Seven modes means ids 0 through 6, which matches the wrap-around bound used in nextMode.
        return 7;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycling wraps at both ends: forward from 6 returns 0, and reverse from 0 returns 6.
        int max = 6;
        if (reverse) return mode == 0 ? max : mode - 1;
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Only the added mode 6 gets its own id; modes 0 to 5 keep the parent's ids.
        if (mode == 6) return "trnightmare.raphael.synthesize";
        return super.getModeId(instance, mode);
    }

    /** Negative mastery bypasses the prerequisite skill checks. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent, gamerule and config checks all run before the mastery bypass, so negative
        // mastery skips only the four prerequisite skills.
        if (!super.canLearnSkill(instance, entity)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (instance.getMastery() < 0) return true;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.GREAT_SAGE.get())
                && SkillUtils.hasSkillFully(entity, UniqueSkills.DEGENERATE.get())
                && SkillUtils.hasSkill(entity, ExtraSkills.SAGE.get())
                && SkillUtils.hasSkill(entity, ExtraSkills.CHANT_ANNULMENT.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Returns false if this skill is already among the learned skills, so the evolution cannot
        // fire a second time.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.GREAT_SAGE.get())) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.DEGENERATE.get())) return false;
        if (!SkillUtils.hasSkill(entity, ExtraSkills.SAGE.get())) return false;
        if (!SkillUtils.hasSkill(entity, ExtraSkills.CHANT_ANNULMENT.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // A null evolution condition rejects acquisition outright instead of passing null to the
        // helper.
        if (EvolutionConditions.GREAT_SAGE_TO_WISE_RAPHAEL == null) return false;
        // Great Sage and Degenerate are passed as the unique skills this evolution starts from,
        // with the translated message for the evolution.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.RAPHAEL_WISDOM.get(), EvolutionConditions.GREAT_SAGE_TO_WISE_RAPHAEL,
                Component.translatable("trnightmare.evolution.great_sage_wisdom"),
                UniqueSkills.GREAT_SAGE.get(), UniqueSkills.DEGENERATE.get());
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public int getMaximumBonusLevel() {
        return 4;
    }

    /**
     * A fresh DegenerateSkill is created on every call, so these enchantment blacklists always
     * match Degenerate's lists.
     */
    public List<String> getSeparateBlacklistEnchantments() {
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
        // This branch runs only server-side with shift held. If no valid target or ownership chain
        // is found, execution falls through, and because mode 5 is neither 2 nor 6 it ends in the
        // parent handler.
        if (mode == 5 && entity instanceof ServerPlayer sp && entity.isShiftKeyDown()
                && entity.level() instanceof ServerLevel sl) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 12, false);
            // The target must be a different player within 12 blocks, so the caster can never
            // target themselves.
            if (target instanceof ServerPlayer targetPlayer && !target.getUUID().equals(sp.getUUID()))
                if (FoodChainHelper.hasPermanentOwnershipChain(sl, sp.getUUID(), targetPlayer)) {
                    openAlterationMenuFor(sp, targetPlayer, instance);
                    return;
                }
        }
        if (mode == 2) {
            if (entity.isShiftKeyDown()) {
                // Shift in mode 2 forwards the key number but forces Degenerate's mode 0.
                new DegenerateSkill().onPressed(instance, entity, keyNumber, 0);
                return;
            }
            // If ore separation returns false (client side, griefing disabled, or not an ore), the
            // press continues to the parent with mode 2.
            if (separateOreTriple(instance, entity)) return;
        }
        if (mode == 6) {
            runWisdomSynthesize(instance, entity, mode);
            return;
        }
        super.onPressed(instance, entity, keyNumber, mode);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Holders with negative mastery get no ticks, so their severance is not cleared and the
        // parent tick does not run.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        // The value is only written and marked dirty when it is positive, which avoids a sync on
        // every tick.
        if (effect.getSeveranceAmount() > 0) {
            effect.setSeveranceAmount(0);
            effect.markDirty();
        }
    }

    protected boolean separateOreTriple(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        // Returning false here lets onPressed fall back to the parent handler.
        if (!(level instanceof ServerLevel server) || !TensuraGameRules.canSkillGrief(level)) return false;
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 5);
        BlockPos pos = result.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!state.is(TensuraBlockTags.ORES)) return false;
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        // Drops are computed before the block is destroyed, using its block entity and the
        // main-hand tool. destroyBlock is then called with drops disabled, so only the tripled
        // copies appear.
        List<ItemStack> drops = net.minecraft.world.level.block.Block.getDrops(state, server, pos, be, entity, entity.getMainHandItem());
        level.destroyBlock(pos, false, entity);
        // The emptied spot is refilled according to the ore tag; an ore in none of the three tags
        // is left as air.
        if (state.is(TensuraBlockTags.ORES_STONE)) level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        else if (state.is(TensuraBlockTags.ORES_DEEPSLATE)) level.setBlockAndUpdate(pos, Blocks.DEEPSLATE.defaultBlockState());
        else if (state.is(TensuraBlockTags.ORES_NETHER)) level.setBlockAndUpdate(pos, Blocks.NETHERRACK.defaultBlockState());
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            ItemStack out = drop.copy();
            // Counts are tripled but capped at the stack size. For example, 2 raw iron becomes 6,
            // while 30 of an item with a limit of 64 becomes 64 rather than 90.
            out.setCount(Math.min(out.getCount() * 3, out.getMaxStackSize()));
            net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, out);
            level.addFreshEntity(item);
        }
        // One mastery point is awarded per ore, however many drops it produced.
        instance.addMasteryPoint(entity);
        entity.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        return true;
    }

    protected void runWisdomSynthesize(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // A successful synthesis of a held dragon core ends the action, so the block aimed at is
        // ignored.
        if (entity instanceof Player player && DragonCoreSynthesisHelper.trySynthesizeHeldCore(player)) return;
        Level level = entity.level();
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 5);
        BlockPos pos = result.getBlockPos();
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        // The core check and its EP are captured before Degenerate runs, because synthesis may
        // remove the block entity. After that, the EP could no longer be read.
        boolean charybdisCore = be instanceof CharybdisCoreBlockEntity;
        double coreEP = charybdisCore ? ((CharybdisCoreBlockEntity) be).getEP() : 0;
        // Degenerate's mode 1 writes its cooldown to slot 1. A rise in that slot is moved onto
        // this mode and slot 1 is restored. For example, if slot 1 goes from 0 to 100 and mode 6
        // was at 20, mode 6 becomes 100 and slot 1 goes back to 0.
        int beforeMode1 = instance.getCoolDown(1);
        new DegenerateSkill().onPressed(instance, entity, 0, 1);
        int afterMode1 = instance.getCoolDown(1);
        // If slot 1 did not increase, synthesis is treated as not having set a cooldown and both
        // slots are left as they are.
        if (afterMode1 > beforeMode1) {
            instance.setCoolDown(Math.max(instance.getCoolDown(mode), afterMode1), mode);
            instance.setCoolDown(beforeMode1, 1);
        }
        // The core counts as consumed only if a core with positive EP was there before and the
        // position no longer holds one afterwards.
        if (charybdisCore && coreEP > 0 && !(level.getBlockEntity(pos) instanceof CharybdisCoreBlockEntity)) {
            // Once the core is consumed, both maximum and current magicule are raised by the full
            // core EP. For example, a core with 5000 EP adds 5000 to each.
            EnergyHelper.gainMagicule(entity, coreEP, EnergyHelper.GainType.MAX);
            EnergyHelper.gainMagicule(entity, coreEP, EnergyHelper.GainType.NORMAL);
            // The golden message is shown on the action bar rather than in chat, with the resolved
            // Raphael speaker name as its argument.
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.raphael.synthesize.core",
                        Component.literal(resolveRaphaelSpeakerName(player))).withStyle(net.minecraft.ChatFormatting.GOLD), true);
        }
    }
}
