package com.github.ixrotro.trnightmare.item;

import io.github.manasmods.tensura.handler.GearHandler;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A boss core that stores existence points (EP) in Tensura's EP data components, up to
 * {@link #MAX_STORED_EP}. Once stored EP reaches {@link #SPAWN_EP_THRESHOLD}, using it twice in a
 * short window summons the bound boss and consumes the core (unless in creative mode).
 *
 * <ul>
 *   <li>EP is kept in {@link TensuraDataComponents#EP} / {@link TensuraDataComponents#MAX_EP},
 *       initialised on first tick, with a smaller stored cap raised to {@link #MAX_STORED_EP}.</li>
 *   <li>Current EP is mirrored into {@code EP_DURABILITY}.</li>
 *   <li>Using it on a block spawns the boss above the clicked block; using it in the air spawns
 *       it at the player's feet.</li>
 * </ul>
 */
public class DragonBossCoreItem extends Item {

    /** Stored EP needed before the core can summon its boss. */
    public static final double SPAWN_EP_THRESHOLD = 3.0e7;

    /**
     * Stored EP cap. Anything earned beyond it is discarded ({@code addExistencePoints} caps via
     * {@link Math#min}). Re-applied by {@link #ensureEpComponents} to cores with a lower stored cap.
     */
    public static final double MAX_STORED_EP = 3.01e7;

    /**
     * Confirmation window: the first use only prompts; a second use of the same item within this
     * many ticks of the first actually summons. (~5s)
     */
    private static final long CONFIRM_TICKS = 100L;
    // Keys in the player's persistent data.
    private static final String TAG_CONFIRM_ITEM = "trnightmare_dragon_core_confirm";
    private static final String TAG_CONFIRM_AT = "trnightmare_dragon_core_confirm_at";

    private final EntityType<? extends Mob> bossType;

    public DragonBossCoreItem(EntityType<? extends Mob> bossType) {
        // stacksTo(1) is required: ensureEpComponents returns early for stackable stacks, which
        // would never get EP components.
        super(new Item.Properties().stacksTo(1).fireResistant());
        this.bossType = bossType;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // EP components are set only on the server, so the client sees them once the stack syncs.
        if (!level.isClientSide()) {
            GearHandler.initiateGearExistence(level, stack);
            // Initialise the EP components and raise a lower stored cap.
            ensureEpComponents(stack);
            // Keep EP_DURABILITY showing the current EP.
            mirrorExistencePointToDurability(stack);
        }
        super.inventoryTick(stack, level, entity, slotId, isSelected);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        if (!stack.has(TensuraDataComponents.EP.get())) return;

        double ep = getExistencePoints(stack);
        double maxEp = stack.has(TensuraDataComponents.MAX_EP.get())
                ? stack.get(TensuraDataComponents.MAX_EP.get())
                : MAX_STORED_EP;

        tooltip.add(Component.translatable("tooltip.trnightmare.dragon_core.existence_points",
                ep, maxEp).withStyle(ChatFormatting.GOLD));

        // Ready hint once the summon threshold is reached, otherwise show the threshold.
        if (ep >= SPAWN_EP_THRESHOLD) {
            tooltip.add(Component.translatable("tooltip.trnightmare.dragon_core.ready_to_summon")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.add(Component.translatable("tooltip.trnightmare.dragon_core.summon_threshold",
                    SPAWN_EP_THRESHOLD).withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        // Spawns one block above the clicked block.
        return trySpawnBoss((ServerLevel) level, context.getPlayer(), context.getClickedPos().above(), stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return InteractionResultHolder.success(stack);

        // Spawn at the player's feet.
        BlockPos pos = player.blockPosition();
        InteractionResult result = trySpawnBoss((ServerLevel) level, player, pos, stack);
        // Below threshold or wrong item, trySpawnBoss gives PASS, and that passes the hand action
        // on instead of consuming it.
        return result.consumesAction()
                ? InteractionResultHolder.consume(stack)
                : InteractionResultHolder.pass(stack);
    }

    private InteractionResult trySpawnBoss(ServerLevel level, Player player, BlockPos pos, ItemStack stack) {
        if (!stack.is(this)) return InteractionResult.PASS;

        ensureEpComponents(stack);
        double stored = getExistencePoints(stack);
        // Under the threshold nothing happens and no prompt is shown.
        if (stored < SPAWN_EP_THRESHOLD) return InteractionResult.PASS;

        // The first use only prompts; a second use of the SAME item within CONFIRM_TICKS summons.
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        // The confirm key is this item's registry id, so any stack of the same boss core confirms
        // it, and a pending prompt for another core type does not.
        String key = BuiltInRegistries.ITEM.getKey(this).toString();
        // Summons only if the second use falls 10 to 100 ticks after the prompt. With a prompt at
        // tick 1000, a use at 1005 or 1101 prompts again and restarts the window, while one at
        // 1050 summons.
        boolean confirmed = key.equals(data.getString(TAG_CONFIRM_ITEM))
                && now - data.getLong(TAG_CONFIRM_AT) <= CONFIRM_TICKS
                && now - data.getLong(TAG_CONFIRM_AT) >= 10; // ignore an instant re-tap (double-prompt)
        if (!confirmed) {
            data.putString(TAG_CONFIRM_ITEM, key);
            data.putLong(TAG_CONFIRM_AT, now);
            player.displayClientMessage(Component.translatable(
                    "trnightmare.dragon_core.confirm", stack.getHoverName(),
                    CONFIRM_TICKS / 20).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, 1.2f, 0.6f);
            return InteractionResult.SUCCESS;
        }
        // Confirmed — clear the pending confirm flag before summoning.
        data.remove(TAG_CONFIRM_ITEM);
        data.remove(TAG_CONFIRM_AT);

        Mob boss = bossType.create(level);
        // On failure the core is kept even though the confirmation was spent.
        if (boss == null) return InteractionResult.FAIL;

        // Centred on the block with a random yaw of 0 to 360 degrees.
        boss.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360, 0.0F);
        boss.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.SPAWN_EGG, null);
        level.addFreshEntity(boss);

        level.playSound(null, pos, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.0F, 0.85F);
        // Creative players keep the core.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Initialize EP components if missing, or raise the stored cap to {@link #MAX_STORED_EP}
     * if the stored value is smaller. Larger stored caps are left untouched.
     */
    public static void ensureEpComponents(ItemStack stack) {
        // Stackable stacks get no components and keep reading 0 EP unless an EP component was set
        // elsewhere.
        if (stack.isStackable()) return;

        if (!stack.has(TensuraDataComponents.MAX_EP.get())) {
            stack.set(TensuraDataComponents.MAX_EP.get(), MAX_STORED_EP);
            // A fresh core starts with 0 EP and an EP_GAIN of 1.
            stack.set(TensuraDataComponents.EP.get(), 0D);
            stack.set(TensuraDataComponents.EP_GAIN.get(), 1D);
            mirrorExistencePointToDurability(stack);
            return;
        }

        double max = stack.get(TensuraDataComponents.MAX_EP.get());
        // The cap is only ever raised, for example 1.0e7 to 3.01e7, and the stored EP is left as
        // is. Lowering MAX_STORED_EP would not shrink existing caps.
        if (max < MAX_STORED_EP) {
            stack.set(TensuraDataComponents.MAX_EP.get(), MAX_STORED_EP);
        }
    }

    /** Mirror the stored EP into EP_DURABILITY. */
    public static void mirrorExistencePointToDurability(ItemStack stack) {
        if (!stack.has(TensuraDataComponents.EP.get())) return;
        double ep = getExistencePoints(stack);
        // Writes the larger of EP and EP_DURABILITY, so this never lowers EP_DURABILITY.
        stack.set(TensuraDataComponents.EP_DURABILITY.get(), ep);
    }

    /**
     * Add EP to the stack (clamped at its stored cap, or {@link #MAX_STORED_EP} without one) and
     * refresh EP_DURABILITY.
     */
    public static void addExistencePoints(ItemStack stack, double amount) {
        ensureEpComponents(stack);
        // current is the larger of EP and EP_DURABILITY. With 2.0e7 stored, adding 2.0e7 gives
        // 4.0e7, which is clamped to 3.01e7.
        double current = getExistencePoints(stack);
        double max = stack.has(TensuraDataComponents.MAX_EP.get())
                ? stack.get(TensuraDataComponents.MAX_EP.get())
                : MAX_STORED_EP;
        double next = Math.min(current + amount, max);
        stack.set(TensuraDataComponents.EP.get(), next);
        // Keep EP_DURABILITY in step with EP.
        mirrorExistencePointToDurability(stack);
    }

    /**
     * Stored EP, taken as the larger of {@code EP} and {@code EP_DURABILITY}; 0 when the stack has
     * no EP component.
     */
    public static double getExistencePoints(ItemStack stack) {
        // Runs first so a core that never ticked gains its components here and reads 0.
        ensureEpComponents(stack);
        if (!stack.has(TensuraDataComponents.EP.get())) return 0D;
        double ep = stack.get(TensuraDataComponents.EP.get());
        if (stack.has(TensuraDataComponents.EP_DURABILITY.get())) {
            double mirrored = stack.get(TensuraDataComponents.EP_DURABILITY.get());
            return Math.max(ep, mirrored);
        }
        return ep;
    }
}
