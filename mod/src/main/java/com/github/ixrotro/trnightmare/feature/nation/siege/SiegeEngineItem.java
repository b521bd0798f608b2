package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * The handheld item that deploys a {@link SiegeEngineEntity}. Deployment needs either the territory rule
 * ({@link BatteringRamItem#mayDeploy}) or, for border-only engines, an enemy border chunk ({@link #enemyBorder}),
 * plus free space for the engine.
 */
public class SiegeEngineItem extends Item {
    private final Supplier<? extends EntityType<? extends SiegeEngineEntity>> type;
    /** {@code true} → deployable only on an enemy border chunk; {@code false} → wherever {@link BatteringRamItem#mayDeploy} allows. */
    private final boolean enemyBorderOnly;
    private final SoundEvent placeSound;

    public SiegeEngineItem(Properties properties,
                           Supplier<? extends EntityType<? extends SiegeEngineEntity>> type,
                           boolean enemyBorderOnly, SoundEvent placeSound) {
        super(properties);
        this.type = type;
        this.enemyBorderOnly = enemyBorderOnly;
        this.placeSound = placeSound;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success so the use registers there. The server alone validates
        // the spot, spawns the engine and consumes the item.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        // The engine goes into the block next to the clicked face, not into the clicked block
        // itself.
        BlockPos place = clicked.relative(context.getClickedFace());

        // Without a player behind the use, the territory and border checks are skipped and only
        // the room check applies.
        if (player instanceof ServerPlayer serverPlayer) {
            boolean allowed = enemyBorderOnly ? enemyBorder(serverPlayer, serverLevel, place)
                    : BatteringRamItem.mayDeploy(serverPlayer, serverLevel, place);
            if (!allowed) {
                return InteractionResult.FAIL;
            }
        }

        SiegeEngineEntity engine = type.get().create(serverLevel);
        if (engine == null) {
            return InteractionResult.FAIL;
        }
        // With no player, the engine faces yaw 0.
        float yaw = player == null ? 0f : player.getYRot();
        // Centres the engine on the block horizontally with its feet on the block's floor. For
        // example, place (10, 64, -3) gives (10.5, 64, -2.5).
        engine.moveTo(place.getX() + 0.5, place.getY(), place.getZ() + 0.5, yaw, 0f);
        engine.setYHeadRot(yaw);

        // No room → do nothing (and explain rather than silently eat a use).
        if (!serverLevel.noCollision(engine, engine.getBoundingBox().deflate(0.05))) {
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.nation.msg.siege_no_room", getDescription()).withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }

        // The placer is recorded before the entity enters the world. With no player it stays null.
        engine.setPlacer(player == null ? null : player.getUUID());
        serverLevel.addFreshEntity(engine);
        serverLevel.playSound(null, place, placeSound, SoundSource.BLOCKS, 1f, 0.7f);
        serverLevel.gameEvent(player, GameEvent.ENTITY_PLACE, place);
        ItemStack held = context.getItemInHand();
        // Creative players keep the item. A use with no player always consumes one.
        if (player == null || !player.getAbilities().instabuild) {
            held.shrink(1);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * {@code true} if deployment is permitted at {@code place}: always for creative operators, otherwise the
     * chunk must be owned by a nation and count as a border chunk per {@link NationSiege#borderChunk}.
     * Sends a red actionbar message and returns {@code false} otherwise.
     */
    static boolean enemyBorder(ServerPlayer player, ServerLevel level, BlockPos place) {
        // Only creative players with permission level 2 or higher skip the border rule.
        if (player.isCreative() && player.hasPermissions(2)) {
            return true;
        }
        Nation landlord = NationService.nationAt(level.getServer(), level.dimension(), new ChunkPos(place));
        Nation ours = NationService.nationOf(player);
        // The user's own nation may be null here. It is passed through to the border check
        // unchanged.
        if (landlord != null && NationSiege.borderChunk(landlord, ours, level.dimension(), new ChunkPos(place))) {
            return true;
        }
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.siege_border_only")
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(getDescriptionId() + ".tooltip").withStyle(ChatFormatting.GRAY));
    }
}
