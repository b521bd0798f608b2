/*
 * Harvests every ripe plant in a vertical cylinder around the caster once a held cast finishes
 * charging. onHeld gates the cast on cooldown, casting block, side, charge time, the grief
 * gamerule and energy, and only then calls harvestField. harvestField walks each position in range
 * and asks yieldOf whether the block there is ripe and what it becomes. yieldOf either builds a
 * Yield itself or goes through replant and drops. reap then applies each Yield by swapping the
 * block state and handing the drops to the caster. Cooldown and mastery are only granted after a
 * harvest actually runs.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareEarthMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.block.HipokuteGrass;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Farming Field — harvests every <i>mature</i> plant within range in one stroke. Ripe crops,
 * nether wart and cocoa are replanted in the same motion; sweet berry bushes and hipokute grass
 * are cut back; melons and pumpkins on a stem are cleared; unripe plants are left alone.
 * Modifies blocks, so it respects the skill grief gamerule — overridable via
 * {@code ignoreGriefGamerule}.
 */
public class FarmingFieldMagic extends SpiritualMagic {
    /** Blocks searched above and below the caster. */
    private static final int VERTICAL_RANGE = 8;

    public FarmingFieldMagic() {
        super(Element.EARTH, SpiritLevel.GREATER);
    }

    /**
     * Reads the registered config object on every call instead of caching it, so each value below
     * follows whatever that object holds at the time.
     */
    private static NightmareEarthMagicConfig.FarmingField cfg() {
        return ConfigRegistry.getConfig(NightmareEarthMagicConfig.class).FarmingField;
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public int getDefaultCastTime() {
        // The config gives seconds and the game counts 20 ticks per second, so a castTime of 3
        // means 60 held ticks.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // A cooldown stops the cast unless the instance is allowed to ignore it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // The casting block is only checked on the first held tick, so a block that starts
        // mid-charge does not interrupt the hold.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }

        // On the client the method keeps the hold alive and does nothing else; all visuals, block
        // changes and rewards are driven from the server.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }

        int castTime = getCastingTime(instance, entity);
        // Shifts the circle from eye level down to three quarters of body height; for a 1.8 tall
        // body with eyes at 1.62 the offset is 1.35 − 1.62 = −0.27.
        Vec3 circleOffset = new Vec3(0.0D, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0D);
        MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.EARTH, entity, instance.getOrCreateTag(),
                0.5F, circleOffset, instance, mode, Pair.of(0.0D, this.getMagiculeCost(entity, instance, mode)));

        // While still charging the method returns true; on the tick heldTicks reaches castTime it
        // falls through to the effect.
        if (heldTicks < castTime) {
            applyCastingVisual(instance, entity, heldTicks, mode);
            return true;
        }

        // Fails without cooldown or energy use when griefing is off, unless the config overrides
        // the gamerule.
        if (!cfg().ignoreGriefGamerule && !TensuraGameRules.canSkillGrief(level)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.ability.activation_failed.gamerule")
                        .withStyle(ChatFormatting.RED), true);
            }
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            return false;
        }

        // Out of energy, nothing is harvested and no cooldown is set, but the method still returns
        // false.
        if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            int harvested = harvestField(level, entity, instance);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.magic.farming_field.done", harvested)
                        .withStyle(ChatFormatting.GOLD), true);
            }
            entity.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_EARTH.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.2F);
            instance.addMasteryPoint(entity);
            instance.setCoolDown(cfg().cooldown, mode);
        }
        return false;
    }

    /** Reaps every mature plant within the radius and returns how many were harvested. */
    private static int harvestField(ServerLevel level, LivingEntity entity, ManasSkillInstance instance) {
        // The radius is ceiled to size the search box, then the circle test trims its corners. For
        // a radius of 4.5 the box spans ±5 horizontally and ±8 vertically, and a position is kept
        // only while dx² + dz² ≤ 20.25.
        double radius = cfg().spellRadius;
        int horizontal = (int) Math.ceil(radius);
        BlockPos center = entity.blockPosition();
        int harvested = 0;

        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-horizontal, -VERTICAL_RANGE, -horizontal),
                center.offset(horizontal, VERTICAL_RANGE, horizontal))) {
            double dx = pos.getX() - center.getX();
            double dz = pos.getZ() - center.getZ();
            // Positions in unloaded chunks are skipped so the scan never reads them.
            if (dx * dx + dz * dz > radius * radius || !level.isLoaded(pos)) {
                continue;
            }
            // betweenClosed reuses one mutable position across iterations, so a fixed copy is
            // taken before it is stored in events or block updates.
            BlockPos at = pos.immutable();
            Yield yield = yieldOf(level, entity, at, level.getBlockState(at));
            if (yield == null) {
                continue;
            }
            // Griefing register: skip anything a protection mod (or an overriding addon) vetoes.
            if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(instance, level, entity,
                    at.getX(), at.getY(), at.getZ()).isFalse()) {
                continue;
            }
            // The block is changed first, and the post-grief event and counter run only for
            // positions that were actually reaped.
            reap(level, entity, at, yield);
            TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(instance, level, entity,
                    at.getX(), at.getY(), at.getZ());
            harvested++;
        }
        // A single break sound for the whole field, and none if nothing was ripe.
        if (harvested > 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.CROP_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return harvested;
    }

    /** What a mature plant yields: the state left behind, and the drops it gives up. */
    private record Yield(BlockState before, BlockState after, List<ItemStack> drops) {}

    /**
     * The mature plant at {@code pos}, or {@code null} if it isn't ripe yet (or isn't a plant this
     * spell tends). Replantable crops go back to a sprout, berry bushes and hipokute grass are cut
     * back, and melons and pumpkins clear to air.
     */
    @Nullable
    private static Yield yieldOf(ServerLevel level, LivingEntity entity, BlockPos pos, BlockState state) {
        // The checks run in order and the first matching plant type decides; anything unmatched
        // yields null and is left untouched.
        Block block = state.getBlock();

        if (block instanceof CropBlock crop) {
            // A crop must be fully grown and standing on farmland; crops on any other soil are
            // skipped. It replants from its clone item at age 0.
            if (!crop.isMaxAge(state) || !level.getBlockState(pos.below()).is(Blocks.FARMLAND)) {
                return null;
            }
            return replant(level, entity, pos, state, crop.getCloneItemStack(level, pos, state),
                    crop.getStateForAge(0));
        }
        if (block instanceof NetherWartBlock) {
            // Nether wart counts as ripe only at age 3 and replants at age 0.
            if (state.getValue(NetherWartBlock.AGE) < 3) {
                return null;
            }
            return replant(level, entity, pos, state, new ItemStack(Items.NETHER_WART),
                    state.setValue(NetherWartBlock.AGE, 0));
        }
        if (block instanceof CocoaBlock) {
            // Cocoa counts as ripe only at age 2 and replants at age 0 with its facing kept, since
            // only AGE is reset.
            if (state.getValue(CocoaBlock.AGE) < 2) {
                return null;
            }
            return replant(level, entity, pos, state, new ItemStack(Items.COCOA_BEANS),
                    state.setValue(CocoaBlock.AGE, 0));
        }
        if (block instanceof SweetBerryBushBlock) {
            if (state.getValue(SweetBerryBushBlock.AGE) < 3) {
                return null;
            }
            // Berry drops are made here rather than from the loot table: 2 + nextInt(2) gives 2 or
            // 3 berries, and the bush drops back to age 1 instead of being removed.
            return new Yield(state, state.setValue(SweetBerryBushBlock.AGE, 1),
                    List.of(new ItemStack(Items.SWEET_BERRIES, 2 + level.random.nextInt(2))));
        }
        if (block instanceof HipokuteGrass hipokute) {
            if (hipokute.getAge(state) < hipokute.getMaxAge()) {
                return null;
            }
            // Hipokute grass is cut back to age 1 and always gives exactly one flower.
            return new Yield(state, state.setValue(HipokuteGrass.AGE, 1),
                    List.of(new ItemStack(TensuraMaterialItems.HIPOKUTE_FLOWER.get())));
        }
        // Only a melon/pumpkin with a stem still attached to it counts.
        if ((state.is(Blocks.MELON) || state.is(Blocks.PUMPKIN)) && onStem(level, pos)) {
            // The fruit goes to air and the stem stays, so it can bear again.
            return new Yield(state, Blocks.AIR.defaultBlockState(), drops(level, entity, pos, state));
        }
        return null;
    }

    /**
     * A crop gives up its drops; one matching seed goes straight back in the ground as a sprout.
     * Without a matching drop the block clears to air.
     */
    private static Yield replant(ServerLevel level, LivingEntity entity, BlockPos pos,
                                 BlockState state, ItemStack seed, BlockState sprout) {
        // Takes one seed out of the block's own drops to replant. Wheat dropping [wheat ×1, seeds
        // ×3] leaves seeds ×2 and an age-0 sprout. With no matching drop or an empty seed, the
        // block clears to air and every drop is kept.
        List<ItemStack> drops = drops(level, entity, pos, state);
        boolean replanted = false;
        for (ItemStack drop : drops) {
            // The flag limits replanting to one seed even when several stacks match; a stack
            // shrunk to zero stays in the list and reap skips it.
            if (!replanted && !seed.isEmpty() && ItemStack.isSameItem(drop, seed)) {
                drop.shrink(1);
                replanted = true;
            }
        }
        return new Yield(state, replanted ? sprout : Blocks.AIR.defaultBlockState(), drops);
    }

    private static List<ItemStack> drops(ServerLevel level, LivingEntity entity, BlockPos pos, BlockState state) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Drops are rolled from the block's loot table with an empty tool, and the caster is
        // passed as the breaking entity.
        return new ArrayList<>(Block.getDrops(state, level, pos, blockEntity, entity, ItemStack.EMPTY));
    }

    /** Whether a fruit at {@code pos} still hangs off its (now-known-mature) stem. */
    private static boolean onStem(ServerLevel level, BlockPos pos) {
        // A fruit counts as on a stem only when a horizontal neighbour is an attached stem whose
        // FACING points back at it. A stem to the east of the fruit must face west.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState neighbour = level.getBlockState(pos.relative(direction));
            if (neighbour.getBlock() instanceof AttachedStemBlock
                    && neighbour.getValue(AttachedStemBlock.FACING) == direction.getOpposite()) {
                return true;
            }
        }
        return false;
    }

    /** Break the block visually, put the new state in, and hand out the drops. */
    private static void reap(ServerLevel level, LivingEntity entity, BlockPos pos, Yield yield) {
        // Plays the break effect for the pre-harvest state so the particles match the plant that
        // was cut.
        level.levelEvent(2001, pos, Block.getId(yield.before));
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, yield.after, 3);
        for (ItemStack drop : yield.drops) {
            if (drop.isEmpty()) {
                continue;
            }
            if (entity instanceof Player player) {
                // Whatever the inventory cannot take is dropped at the player.
                if (!player.getInventory().add(drop)) {
                    player.drop(drop, false);
                }
            } else {
                // Non-player casters get their drops popped at their own feet, not at the plant.
                Block.popResource(level, entity.blockPosition(), drop);
            }
        }
    }
}
