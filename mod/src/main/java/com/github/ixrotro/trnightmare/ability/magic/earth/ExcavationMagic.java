/*
 * An earth spell with two modes. In mark mode, each key press stores one corner of a box in the
 * skill instance's tag. In harvest mode, holding the key mines the ore blocks inside that box at a
 * configured rate. onPressed writes the two corners as packed longs, plus the dimension they were
 * marked in, and canHarvestArea and findOres read them back. Once the cast time passes, onHeld
 * scans the box into a queue sorted by distance and keeps it in the static HARVESTS map under the
 * caster's UUID; each later tick pops a rate-limited number of positions and either brushes or
 * breaks them.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareEarthMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrushableBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

public class ExcavationMagic extends SpiritualMagic {
    /**
     * Mode indices; nextMode flips between exactly these two, matching getModes returning 2.
     */
    public static final int MARK = 0;
    public static final int HARVEST = 1;

    /**
     * FIRST_KEY and SECOND_KEY hold BlockPos.asLong values, and DIMENSION_KEY holds the dimension
     * id string of the marks.
     */
    private static final String FIRST_KEY = "ExcavationFirst";
    private static final String SECOND_KEY = "ExcavationSecond";
    private static final String DIMENSION_KEY = "ExcavationDimension";
    /**
     * One harvest session per caster UUID, created after the cast completes and removed on the
     * first held tick and on release; being static, it is shared by every caster of this spell.
     */
    private static final Map<UUID, Harvest> HARVESTS = new ConcurrentHashMap<>();

    public ExcavationMagic() {
        super(Element.EARTH, SpiritLevel.GREATER);
    }

    /**
     * The config section is looked up on every call rather than stored in a field.
     */
    private static NightmareEarthMagicConfig.Excavation cfg() {
        return ConfigRegistry.getConfig(NightmareEarthMagicConfig.class).Excavation;
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public int getDefaultCastTime() {
        // Multiplies the configured value by 20 ticks per second, so a castTime of 3 becomes 60
        // ticks.
        return cfg().castTime * 20;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        return net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.mode." + mode);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean directionUp) {
        // directionUp is ignored because, with two modes, scrolling either way lands on the other
        // one.
        return currentMode == MARK ? HARVEST : MARK;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Marking costs nothing; harvest mode costs magiculePerOre, which onHeld also hands to the
        // magic circle.
        return mode == HARVEST ? cfg().magiculePerOre : 0.0;
    }

    @Override
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Parent attribute modifiers apply only while channelling a harvest; marking adds none.
        if (mode == HARVEST) super.addHeldAttributeModifiers(instance, entity, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode != MARK || !(entity.level() instanceof ServerLevel level)) return;
        // Casts from the caster's view up to markRange blocks, ignoring fluids, so a block under
        // water can be marked.
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, cfg().markRange);
        if (hit.getType() != HitResult.Type.BLOCK) {
            fail(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.no_block"));
            return;
        }

        BlockPos pos = hit.getBlockPos();
        CompoundTag tag = instance.getOrCreateTag();
        String dimension = level.dimension().location().toString();
        // Starts a new selection when there is no first corner, when a full pair already exists,
        // or when the stored corner is from another dimension. For example, once both corners are
        // set, the third press becomes a new first corner.
        boolean first = !tag.contains(FIRST_KEY) || tag.contains(SECOND_KEY) || !dimension.equals(tag.getString(DIMENSION_KEY));
        if (first) {
            tag.putLong(FIRST_KEY, pos.asLong());
            // Clearing the old second corner is what lets the next press count as the second one,
            // since first stays true while SECOND_KEY exists.
            tag.remove(SECOND_KEY);
            tag.putString(DIMENSION_KEY, dimension);
            instance.markDirty();
            tell(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.first", pos.getX(), pos.getY(), pos.getZ()));
        } else {
            BlockPos firstPos = BlockPos.of(tag.getLong(FIRST_KEY));
            int max = cfg().maxSpan;
            // Each axis gap must be at most maxSpan: with maxSpan 16, x 0 and x 16 pass (a
            // 17-block edge) while x 0 and x 17 fail. A rejected press keeps the first corner, so
            // the player can aim again.
            if (Math.abs(firstPos.getX() - pos.getX()) > max || Math.abs(firstPos.getY() - pos.getY()) > max || Math.abs(firstPos.getZ() - pos.getZ()) > max) {
                fail(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.too_far", max));
                return;
            }
            tag.putLong(SECOND_KEY, pos.asLong());
            instance.markDirty();
            // Sizes are inclusive block counts: corners at x 0 and x 4 report 5.
            tell(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.second",
                    pos.getX(), pos.getY(), pos.getZ(), Math.abs(firstPos.getX() - pos.getX()) + 1,
                    Math.abs(firstPos.getY() - pos.getY()) + 1, Math.abs(firstPos.getZ() - pos.getZ()) + 1));
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        // The second corner plays at a higher pitch than the first.
        level.playSound(null, pos, TensuraSoundEvents.CAST_EARTH.get(), TensuraSkill.ABILITY_SOUND, 0.6F, first ? 1.2F : 1.5F);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        if (mode != HARVEST) return false;
        // Cooldown stops harvesting unless the instance is allowed to ignore it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (ticks == 0 && isCastingBlocked(instance, entity)) return false;
        // On the client nothing happens beyond this point; all scanning and mining runs on the
        // server.
        if (!(entity.level() instanceof ServerLevel level)) return true;

        int castTime = getCastingTime(instance, entity);
        if (ticks == 0) {
            // Dropping any leftover session makes each new hold rescan the box instead of resuming
            // an old queue.
            HARVESTS.remove(entity.getUUID());
            if (!canHarvestArea(instance, entity, level)) return false;
        }

        // Offsets the circle from eye height to three-quarters of body height; with height 1.8 and
        // eye height 1.62 this gives 1.35 - 1.62 = -0.27.
        Vec3 circlePos = new Vec3(0.0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(1.0F, 25, MagicCircleVariant.EARTH, entity, instance.getOrCreateTag(), 0.5F, circlePos, instance, mode, Pair.of(0.0, getMagiculeCost(entity, instance, mode)));
        // During the cast time only visuals run, and nothing is scanned yet.
        if (ticks < castTime) {
            applyCastingVisual(instance, entity, ticks, mode);
            return true;
        }

        // The scan runs on the first tick at or after castTime, and its queue is reused for the
        // rest of the hold.
        Harvest harvest = HARVESTS.computeIfAbsent(entity.getUUID(), ignored -> new Harvest(findOres(instance, entity, level)));
        // An empty queue, either because the box held no targets or because all were mined,
        // reports the total and ends the hold.
        if (harvest.ores.isEmpty()) {
            tell(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.done", harvest.harvested));
            return false;
        }

        double perSecond = instance.isMastered(entity) ? cfg().oresPerSecondMastered : cfg().oresPerSecond;
        double perTick = perSecond / 20.0;
        int channelingTicks = ticks - castTime;
        // The quota is the rise in floor(elapsed × rate), which spreads fractional rates evenly
        // without stored state. At 5 per second (0.25 per tick), channelling ticks 0, 1 and 2 give
        // 0 and tick 3 gives floor(1.0) - floor(0.75) = 1, so one ore is mined every fourth tick.
        int due = (int) Math.floor((channelingTicks + 1) * perTick) - (int) Math.floor(channelingTicks * perTick);
        // One virtual tool is built per tick and shared by all ores mined in it.
        ItemStack tool = harvestTool(level, entity, instance.isMastered(entity));
        for (int i = 0; i < due && !harvest.ores.isEmpty(); i++) {
            BlockPos pos = harvest.ores.poll();
            BlockState state = level.isLoaded(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
            // This rechecks the block because it may have changed or unloaded after the scan ran;
            // an unloaded position reads as air, which is no target.
            if (!isTarget(entity, state)) {
                // Undoing the increment means stale entries do not use up the tick's quota, so one
                // tick can discard many of them.
                i--;
                continue;
            }

            // A block refused by the pre-grief event is skipped and likewise not counted against
            // the quota.
            if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(instance, level, entity, pos.getX(), pos.getY(), pos.getZ()).isFalse()) {
                i--;
                continue;
            }
            // Energy is checked before each block is touched; running out ends the hold with that
            // block left in place.
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
            // Brushable blocks take the brushing path when the caster is a player; everything else
            // is broken as an ore.
            if (state.getBlock() instanceof BrushableBlock brushable && entity instanceof Player player) {
                excavateSuspicious(level, player, pos, brushable);
            } else {
                harvestOre(level, entity, pos, state, tool);
            }
            TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(instance, level, entity, pos.getX(), pos.getY(), pos.getZ());
            harvest.harvested++;
        }

        // Every fourth tick, progress is shown as mined over mined plus queued. Queued entries are
        // not yet rechecked, so the total can shrink.
        if (ticks % 4 == 0) {
            entity.swing(InteractionHand.MAIN_HAND, true);
            tell(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.progress", harvest.harvested, harvest.harvested + harvest.ores.size()));
        }
        // The tick count includes the cast time, but only ticks that reach this line can award
        // mastery.
        if (ticks % this.BASE_CONFIG.Mastery.masteryHoldTick == 0) instance.addMasteryPoint(entity);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode != HARVEST || entity.level().isClientSide()) return;
        Harvest harvest = HARVESTS.remove(entity.getUUID());
        // The cooldown starts only if at least one block was mined, so failed or empty casts cost
        // none.
        if (harvest != null && harvest.harvested > 0) instance.setCoolDown(cfg().cooldown, mode);
    }

    /**
     * Checks in order that both corners exist, that they were marked in this dimension, that the
     * grief gamerule allows it unless the config ignores that rule, and that the caster is within
     * harvestRange of the box centre.
     */
    private boolean canHarvestArea(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        CompoundTag tag = instance.getTag();
        if (tag == null || !tag.contains(FIRST_KEY) || !tag.contains(SECOND_KEY)) {
            fail(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.unmarked"));
            return false;
        }
        if (!level.dimension().location().toString().equals(tag.getString(DIMENSION_KEY))) {
            fail(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.other_dimension"));
            return false;
        }
        if (!cfg().ignoreGriefGamerule && !TensuraGameRules.canSkillGrief(level)) {
            fail(entity, net.minecraft.network.chat.Component.translatable("tensura.ability.activation_failed.gamerule"));
            return false;
        }
        BlockPos first = BlockPos.of(tag.getLong(FIRST_KEY));
        BlockPos second = BlockPos.of(tag.getLong(SECOND_KEY));
        // The midpoint of the two corners' block centres; corners (0,0,0) and (10,0,0) give
        // (5.5,0.5,0.5).
        Vec3 center = Vec3.atCenterOf(first).add(Vec3.atCenterOf(second)).scale(0.5);
        if (entity.position().distanceTo(center) > cfg().harvestRange) {
            fail(entity, net.minecraft.network.chat.Component.translatable("trnightmare.magic.excavation.out_of_range"));
            return false;
        }
        return true;
    }

    /**
     * Visits every position in the inclusive box, keeps loaded targets, and orders them nearest to
     * the caster first.
     */
    private static Deque<BlockPos> findOres(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        CompoundTag tag = instance.getOrCreateTag();
        BlockPos first = BlockPos.of(tag.getLong(FIRST_KEY));
        BlockPos second = BlockPos.of(tag.getLong(SECOND_KEY));

        List<BlockPos> ores = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(first, second)) {
            // betweenClosed yields a reused mutable position, so each kept one is copied with
            // immutable.
            if (level.isLoaded(pos) && isTarget(entity, level.getBlockState(pos))) ores.add(pos.immutable());
        }
        BlockPos origin = entity.blockPosition();
        // The order uses the caster's block position at scan time and is not updated as the caster
        // moves.
        ores.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        return new ArrayDeque<>(ores);
    }

    /**
     * Builds a netherite pickaxe when mastered, otherwise a diamond one, carrying the Fortune
     * level of the caster's pickaxe. The main inventory is searched only if the main hand holds no
     * pickaxe, so a held pickaxe without Fortune gives level 0 even when the inventory has Fortune
     * III.
     */
    private static ItemStack harvestTool(ServerLevel level, LivingEntity entity, boolean mastered) {
        ItemStack tool = new ItemStack(mastered ? Items.NETHERITE_PICKAXE : Items.DIAMOND_PICKAXE);
        Holder<Enchantment> fortune = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE);
        int fortuneLevel = 0;
        ItemStack held = entity.getMainHandItem();
        if (held.is(ItemTags.PICKAXES)) {
            fortuneLevel = held.getEnchantmentLevel(fortune);
        } else if (entity instanceof Player player) {
            for (ItemStack stack : player.getInventory().items) {
                if (stack.is(ItemTags.PICKAXES)) fortuneLevel = Math.max(fortuneLevel, stack.getEnchantmentLevel(fortune));
            }
        }
        if (fortuneLevel > 0) tool.enchant(fortune, fortuneLevel);
        return tool;
    }

    private static boolean isOre(BlockState state) {
        return state.is(Tags.Blocks.ORES);
    }

    private static boolean isTarget(LivingEntity entity, BlockState state) {
        // && binds tighter than ||, so ores are targets for anyone, and brushable blocks only for
        // players.
        return isOre(state) || entity instanceof Player && state.getBlock() instanceof BrushableBlock;
    }

    /**
     * Unpacks the loot for this player and copies the item before the block is replaced with its
     * turnsInto block.
     */
    private static void excavateSuspicious(ServerLevel level, Player player, BlockPos pos, BrushableBlock brushable) {
        ItemStack item = ItemStack.EMPTY;
        if (level.getBlockEntity(pos) instanceof BrushableBlockEntity entity) {
            entity.unpackLootTable(player);
            item = entity.getItem().copy();
        }
        level.levelEvent(2001, pos, Block.getId(level.getBlockState(pos)));
        level.setBlock(pos, brushable.getTurnsInto().defaultBlockState(), 3);
        level.playSound(null, pos, brushable.getBrushCompletedSound(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // The found item goes into the inventory, or is dropped by the player when it does not
        // fit.
        if (!item.isEmpty() && !player.getInventory().add(item)) player.drop(item, false);
    }

    /**
     * Drops and experience are computed with the virtual tool from the original state and block
     * entity before the block is replaced. Players receive drops in their inventory, or dropped at
     * their feet if full; other casters pop them at their own position, not at the ore.
     */
    private static void harvestOre(ServerLevel level, LivingEntity entity, BlockPos pos, BlockState state, ItemStack tool) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        List<ItemStack> drops = Block.getDrops(state, level, pos, blockEntity, entity, tool);
        int exp = state.getExpDrop(level, pos, blockEntity, entity, tool);
        level.levelEvent(2001, pos, Block.getId(state));
        level.setBlock(pos, hostRock(state), 3);
        for (ItemStack drop : drops) {
            if (entity instanceof Player player) {
                if (!player.getInventory().add(drop)) player.drop(drop, false);
            } else {
                Block.popResource(level, entity.blockPosition(), drop);
            }
        }
        if (exp > 0) ExperienceOrb.award(level, entity.position(), exp);
    }

    /**
     * Tags are checked first, then substrings of the registry id, with stone as the default. An
     * untagged ore whose id contains "deepslate" becomes deepslate, and that check wins over
     * "nether".
     */
    private static BlockState hostRock(BlockState ore) {
        if (ore.is(Tags.Blocks.ORES_IN_GROUND_DEEPSLATE)) return Blocks.DEEPSLATE.defaultBlockState();
        if (ore.is(Tags.Blocks.ORES_IN_GROUND_NETHERRACK)) return Blocks.NETHERRACK.defaultBlockState();
        if (ore.is(Tags.Blocks.ORES_IN_GROUND_STONE)) return Blocks.STONE.defaultBlockState();
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(ore.getBlock()));
        if (id.contains("deepslate")) return Blocks.DEEPSLATE.defaultBlockState();
        if (id.contains("nether")) return Blocks.NETHERRACK.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    private static void tell(LivingEntity entity, net.minecraft.network.chat.Component message) {
        // Shows a gold action-bar message; casters that are not players get nothing.
        if (entity instanceof Player player) player.displayClientMessage(message.copy().withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Shows a red action-bar message and plays the fail sound, both only for players.
     */
    private static void fail(LivingEntity entity, net.minecraft.network.chat.Component message) {
        if (entity instanceof Player player) {
            player.displayClientMessage(message.copy().withStyle(ChatFormatting.RED), true);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        }
    }

    /**
     * A mutable session holding the remaining queue and the count of blocks mined so far; onHeld
     * is the only method that changes it.
     */
    private static final class Harvest {
        private final Deque<BlockPos> ores;
        private int harvested;

        private Harvest(Deque<BlockPos> ores) {
            this.ores = ores;
        }
    }
}
