package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderWorkLog;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Shared tool supply for the gathering jobs.
 *
 * <ul>
 *   <li><b>Resupply upgrades the held tool.</b> The worker takes the best matching, unworn tool found in the
 *       containers of its work area, if it is better than what it holds.</li>
 *   <li><b>The outgoing tool is stored, not dropped.</b> It goes back into the work area's containers first and
 *       is only popped into the world when nothing can take it.</li>
 *   <li><b>Running out warns the owner.</b> On a cooldown, the owner is told which tool to restock when the work
 *       area holds no matching, unworn tool.</li>
 * </ul>
 *
 * <p>Workers that work tool-less (constructs, or a tool-less working condition) use a conjured tool instead.
 */
public final class LeaderToolSupply {

    private static final String TAG_LAST_CHECK = "trnightmare_leader_tool_check";
    private static final String TAG_LAST_WARNING = "trnightmare_leader_tool_warning";
    private static final int CHECK_COOLDOWN_TICKS = 100;
    private static final int WARNING_COOLDOWN_TICKS = 2400;
    /** A tool within this much durability of breaking is "worn" and retired in favour of a fresher one. */
    private static final int WORN_DURABILITY = 2;

    /** The tool a gathering job needs. */
    public enum Kind {
        /**
         * Each key completes the translation key used for the owner warning.
         */
        PICKAXE("pickaxe"), AXE("axe"), FISHING_ROD("fishing_rod");
        private final String key;
        Kind(String key) { this.key = key; }
        public Component displayName() { return Component.translatable("trnightmare.skill.leader.tool." + key); }
    }

    /** Conjured fallbacks by kind: cached stack + the config id it was built for, rebuilt when that id changes. */
    private static final Map<Kind, ItemStack> CONJURED = new EnumMap<>(Kind.class);
    private static final Map<Kind, String> CONJURED_IDS = new EnumMap<>(Kind.class);

    private LeaderToolSupply() {}

    /** The tool {@code job} needs, or null for jobs that don't gather. */
    @Nullable
    public static Kind requiredFor(LeaderJob job) {
        return switch (job) {
            case MINE -> Kind.PICKAXE;
            case LUMBERJACK -> Kind.AXE;
            case FISH -> Kind.FISHING_ROD;
            default -> null;
        };
    }

    /**
     * The tool the worker works with <em>right now</em>. This is the mainhand, except when the job needs a tool,
     * the worker holds no usable matching one, and it works tool-less (a construct, or a tool-less working
     * condition for the job); then it is the conjured tool instead.
     * The conjured stack is a shared template — read it, never mutate it.
     */
    public static ItemStack effectiveTool(LivingEntity worker, @Nullable LeaderJob job) {
        ItemStack held = worker.getMainHandItem();
        Kind kind = job == null ? null : requiredFor(job);
        // a worn matching tool counts as no tool
        if (kind == null || ((matches(kind, held) && !isWorn(held)) || !worksToolless(worker, job))) return held;
        return conjured(kind);
    }

    /** True when {@code worker} is denied working tools for {@code job} and its tool bonuses should substitute. */
    private static boolean worksToolless(LivingEntity worker, LeaderJob job) {
        // Constructs are always tool-less, whatever their working conditions say.
        return (worker instanceof AbstractConstructEntity)
                || WorkingConditions.has(worker, job, WorkingConditions.BuffKind.TOOLLESS);
    }

    /** The effective tool for the worker's running job — the common read path for job consumers. */
    public static ItemStack effectiveTool(LivingEntity worker) {
        return effectiveTool(worker, LeaderWorkLog.runningJob(worker));
    }

    /** True when {@code tool} is the real item sitting in the worker's mainhand (not a conjured/derived one). */
    public static boolean isHeld(LivingEntity worker, ItemStack tool) {
        // Compares by identity, so the shared conjured stack and any copy never count as held.
        return tool == worker.getMainHandItem();
    }

    private static ItemStack conjured(Kind kind) {
        NightmareExtraSkillConfig.Leader cfg = WorkingConditions.config();
        String id = switch (kind) {
            case PICKAXE -> cfg.toollessPickaxe;
            case AXE -> cfg.toollessAxe;
            case FISHING_ROD -> cfg.toollessFishingRod;
        };
        ItemStack cached = CONJURED.get(kind);
        // A cache hit needs both the same config id and a non-empty stack. After a fallback, the
        // iron item is cached under the mistyped id, so that id is not parsed again on every call.
        if (cached != null && id.equals(CONJURED_IDS.get(kind)) && !cached.isEmpty()) return cached;
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // tryParse gives null for a malformed id. An unknown but well-formed id resolves to air in
        // the item registry, so both cases reach the fallback.
        Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
        if (item == Items.AIR) {
            item = switch (kind) { // a mistyped config must not break gathering — fall back to vanilla iron
                case PICKAXE -> Items.IRON_PICKAXE;
                case AXE -> Items.IRON_AXE;
                case FISHING_ROD -> Items.FISHING_ROD;
            };
        }
        ItemStack made = new ItemStack(item);
        // This one stack is handed to every caller, so any change to it would affect all tool-less
        // workers of this kind.
        CONJURED.put(kind, made);
        CONJURED_IDS.put(kind, id);
        return made;
    }

    /**
     * Keeps the worker working with the best matching tool within the work radius, and warns the owner when it
     * cannot. Acts at most once per {@link #CHECK_COOLDOWN_TICKS}.
     */
    public static void resupply(ServerLevel level, LivingEntity worker, LeaderJob job, BlockPos origin, int workRadius) {
        Kind kind = requiredFor(job);
        if (kind == null || !(worker instanceof Mob mob)) return;
        ItemStack held = worker.getMainHandItem();
        // nothing to do while a usable tool is held or the worker works with a conjured one
        if (matches(kind, held) && !isWorn(held)) return;
        if (worksToolless(worker, job)) return;
        // The cheap returns come first so that the cooldown is only spent when a search will
        // actually run.
        if (!LeaderJobWorkHelper.shouldRunCooldown(worker, TAG_LAST_CHECK, CHECK_COOLDOWN_TICKS)) return;

        Container bestSource = null;
        int bestSlot = -1;
        // the held tool is missing, of another kind or worn, so any usable candidate replaces it
        float bestQuality = -1F;
        for (Container source : LeaderJobWorkHelper.withdrawSources(level, worker, worker.blockPosition(), origin, workRadius)) {
            for (int slot = 0; slot < source.getContainerSize(); slot++) {
                ItemStack candidate = source.getItem(slot);
                if (!matches(kind, candidate) || isWorn(candidate)) continue;
                float q = quality(kind, candidate);
                if (q > bestQuality) { bestQuality = q; bestSource = source; bestSlot = slot; }
            }
        }

        if (bestSource == null) {
            warnOwner(level, worker, kind);
            return;
        }
        // Takes a single item, which leaves the rest of a stacked slot in place.
        ItemStack tool = bestSource.removeItem(bestSlot, 1);
        bestSource.setChanged();
        if (!held.isEmpty()) {
            // A copy is stored because the mainhand still holds the original until it is replaced
            // below. Whatever no container accepts drops at the worker's feet.
            ItemStack leftover = LeaderJobWorkHelper.storeItem(level, worker, worker.blockPosition(), origin, workRadius, held.copy());
            if (!leftover.isEmpty()) Block.popResource(level, worker.blockPosition(), leftover);
        }
        worker.setItemSlot(EquipmentSlot.MAINHAND, tool);
        // a drop chance above 1 makes the tool always drop, undamaged, on death
        mob.setDropChance(EquipmentSlot.MAINHAND, 2.0F);
    }

    private static boolean matches(Kind kind, ItemStack stack) {
        if (stack.isEmpty()) return false;
        return switch (kind) {
            case PICKAXE -> stack.is(ItemTags.PICKAXES);
            case AXE -> stack.is(ItemTags.AXES);
            case FISHING_ROD -> stack.getItem() instanceof FishingRodItem;
        };
    }

    private static float quality(Kind kind, ItemStack stack) {
        return switch (kind) {
            // Tools are ranked by mining speed on stone, so a faster tier outranks a slower one.
            case PICKAXE -> stack.getDestroySpeed(Blocks.STONE.defaultBlockState());
            case AXE -> stack.getDestroySpeed(Blocks.OAK_LOG.defaultBlockState());
            // prefer the rod further from breaking
            case FISHING_ROD -> stack.isDamageableItem()
                    ? 1F - (stack.getDamageValue() / (float) Math.max(1, stack.getMaxDamage())) : 1F;
        };
    }

    private static boolean isWorn(ItemStack stack) {
        // For example, with 250 max damage, a damage of 248 leaves 2 uses, which counts as worn.
        // Undamageable items are never worn.
        return stack.isDamageableItem() && stack.getMaxDamage() - stack.getDamageValue() <= WORN_DURABILITY;
    }

    /** Tells the owner their worker has no workable tool left in the stock room for this job. */
    private static void warnOwner(ServerLevel level, LivingEntity worker, Kind kind) {
        // a worn tool is the same outage as no tool at all: name what to restock
        ItemStack held = worker.getMainHandItem();
        if (matches(kind, held) && !isWorn(held)) return;
        CompoundTag data = worker.getPersistentData();
        long now = level.getGameTime();
        long last = data.getLong(TAG_LAST_WARNING);
        // Warns only when no stamp exists yet, or the last one is at least 2400 ticks old. A stamp
        // later than the current game time never blocks, so the warning fires and is restamped.
        if (data.contains(TAG_LAST_WARNING) && now >= last && (now - last) < WARNING_COOLDOWN_TICKS) return;
        data.putLong(TAG_LAST_WARNING, now);
        UUID ownerUuid = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        // The cooldown is stamped before the owner lookup, so an offline owner also skips the next
        // 2400 ticks of warnings.
        ServerPlayer owner = ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(ownerUuid);
        if (owner == null) return;
        owner.displayClientMessage(Component.translatable("trnightmare.skill.leader.needs_tool", worker.getDisplayName(), kind.displayName()), false);
    }
}
