/*
 * Lets a player of a mimic race hide in a block that has a block entity. Using the ability stores
 * that block's position in the player's persistent data, moves the player onto the block's top,
 * makes them invisible and cancels movement and jumping. Each race tick then either reapplies this
 * concealment or ends it. Hiding ends when the race is no longer a mimic race, the player is more
 * than 3 blocks from the block, or the block can no longer hold them. The three stored coordinates
 * are the only shared state, and reveal is the single place that clears them.
 */
package com.github.ixrotro.trnightmare.race.custom.mimic;

import com.github.ixrotro.trnightmare.race.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class MimicRaceBase extends NightmareDefaultRace {

    /**
     * The player counts as hidden only while all three of these persistent-data keys exist.
     */
    private static final String HIDDEN_BLOCK_X = "MimicHiddenBlockX";
    private static final String HIDDEN_BLOCK_Y = "MimicHiddenBlockY";
    private static final String HIDDEN_BLOCK_Z = "MimicHiddenBlockZ";

    // Modifier id used to cancel movement and jumping while hidden
    private static final ResourceLocation ROOTED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "mimic_hide_rooted");

    /**
     * Squared limit so the check can use distanceToSqr without a square root; 9.0 means 3 blocks.
     */
    private static final double MAX_DRIFT_SQR = 3.0 * 3.0;
    /**
     * At 20 ticks per second this is one hour, and conceal renews the effect once it is gone.
     */
    private static final int HIDDEN_EFFECT_TICKS = 72_000;

    public static boolean isHidden(Player player) {
        CompoundTag t = player.getPersistentData();
        return t.contains(HIDDEN_BLOCK_X) && t.contains(HIDDEN_BLOCK_Y) && t.contains(HIDDEN_BLOCK_Z);
    }

    /**
     * Clears the keys before anything else, so isHidden is false from here on. Invisibility is
     * removed only if it is ambient with hidden particles, which matches the effect conceal adds.
     * A potion's visible, non-ambient invisibility stays on the player.
     */
    public static void reveal(Player player) {
        CompoundTag t = player.getPersistentData();
        t.remove(HIDDEN_BLOCK_X);
        t.remove(HIDDEN_BLOCK_Y);
        t.remove(HIDDEN_BLOCK_Z);
        removeRoot(player, Attributes.MOVEMENT_SPEED);
        removeRoot(player, Attributes.JUMP_STRENGTH);

        MobEffectInstance invis = player.getEffect(MobEffects.INVISIBILITY);
        if (invis != null && invis.isAmbient() && !invis.isVisible()) {
            player.removeEffect(MobEffects.INVISIBILITY);
        }
        playHideSound(player);
    }

    /**
     * Runs every tick from onTick and does nothing unless the stored position is complete.
     */
    public static void tickHidden(Player player) {
        if (!isHidden(player)) {
            return;
        }
        CompoundTag t = player.getPersistentData();
        BlockPos hidden = new BlockPos(
                t.getInt(HIDDEN_BLOCK_X), t.getInt(HIDDEN_BLOCK_Y), t.getInt(HIDDEN_BLOCK_Z));

        boolean stillMimic = RaceAPI.getRaceFrom(player).getRace()
                .map(instance -> instance.getRace() instanceof MimicRaceBase)
                .orElse(false);
        // Measured to the block's bottom centre while the player stands on its top. Standing on a
        // full block gives a squared distance of 1.0, well inside 9.0.
        boolean drifted = player.position().distanceToSqr(Vec3.atBottomCenterOf(hidden)) > MAX_DRIFT_SQR;

        // Any one failure ends the hiding, including a block that was broken or replaced by one
        // without a block entity.
        if (!stillMimic || drifted || !canHideIn(player.level().getBlockState(hidden))) {
            reveal(player);
            tell(player, "broken", ChatFormatting.GRAY);
        } else {
            // Re-applied every tick so that expired invisibility or lost transient modifiers are
            // restored.
            conceal(player);
        }
    }

    private static void conceal(Player player) {
        if (!player.hasEffect(MobEffects.INVISIBILITY)) {
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, HIDDEN_EFFECT_TICKS, 0, true, false, false));
        }

        addRoot(player, Attributes.MOVEMENT_SPEED);
        addRoot(player, Attributes.JUMP_STRENGTH);
    }

    /**
     * ADD_MULTIPLIED_TOTAL with -1.0 scales the final value by (1 - 1) = 0, so a speed of 0.1
     * becomes 0. The hasModifier check keeps repeated ticks from adding the same id twice.
     */
    private static void addRoot(Player player, Holder<Attribute> attribute) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst != null && !inst.hasModifier(ROOTED)) {
            inst.addTransientModifier(new AttributeModifier(ROOTED, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void removeRoot(Player player, Holder<Attribute> attribute) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst != null) {
            inst.removeModifier(ROOTED);
        }
    }

    /**
     * A null player argument sends the sound to everyone nearby, including this player.
     */
    private static void playHideSound(Player player) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Shows the translated message on the action bar rather than in chat.
     */
    private static void tell(Player player, String state, ChatFormatting color) {
        player.displayClientMessage(
                Component.translatable("trnightmare.race.mimic.hide." + state).withStyle(color), true);
    }

    // Only non-air blocks that carry a block entity can serve as a hiding spot
    private static boolean canHideIn(BlockState state) {
        return !state.isAir() && state.getBlock() instanceof EntityBlock;
    }

    protected MimicRaceBase(NightmareRaceStats stats) {
        super(ManasRace.Difficulty.INTERMEDIATE, stats);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Mimic races get no intrinsic skills here unless a subclass supplies them.
        return List.of();
    }

    @Override
    public boolean canTick(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public void onTick(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        if (livingEntity instanceof Player player) tickHidden(player);
    }

    /**
     * Works as a toggle on the server only. A hidden player is always released, even in creative,
     * spectator or while dying.
     */
    public void onActivateAbility(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        if (!(livingEntity instanceof Player player) || player.level().isClientSide()) {
            return;
        }

        if (isHidden(player)) {
            reveal(player);
            tell(player, "released", ChatFormatting.GRAY);
            return;
        }

        if (player.isSpectator() || player.isCreative() || player.isDeadOrDying()) {
            return;
        }

        // Looks up to 6 blocks along the view and ignores fluids.
        HitResult hit = player.pick(6.0, 0.0F, false);
        if (!(hit instanceof BlockHitResult block) || block.getType() != HitResult.Type.BLOCK) {
            tell(player, "no_block", ChatFormatting.RED);
            return;
        }

        BlockPos pos = block.getBlockPos();
        BlockState state = player.level().getBlockState(pos);
        if (!canHideIn(state)) {
            tell(player, "no_block", ChatFormatting.RED);
            return;
        }

        VoxelShape shape = state.getCollisionShape(player.level(), pos);
        // Places the player on the block's collision top. A shape topping out at 0.875 puts the
        // spot 0.875 above the block's base, and an empty shape uses the base itself.
        double topY = shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y);
        Vec3 spot = new Vec3(pos.getX() + 0.5, pos.getY() + topY, pos.getZ() + 0.5);

        // Builds the player's current hitbox at the spot, and the hide is refused if anything
        // there would collide.
        AABB box = player.getDimensions(player.getPose()).makeBoundingBox(spot);
        if (!player.level().noCollision(player, box)) {
            tell(player, "no_room", ChatFormatting.RED);
            return;
        }

        // The position is stored before conceal and teleport, so the next tick already sees the
        // player as hidden.
        CompoundTag tag = player.getPersistentData();
        tag.putInt(HIDDEN_BLOCK_X, pos.getX());
        tag.putInt(HIDDEN_BLOCK_Y, pos.getY());
        tag.putInt(HIDDEN_BLOCK_Z, pos.getZ());

        conceal(player);
        player.setDeltaMovement(Vec3.ZERO);
        // Zeroes the momentum and flags the entity so the stopped motion is synced to the client.
        player.hurtMarked = true;
        player.teleportTo(spot.x, spot.y, spot.z);

        playHideSound(player);
        tell(player, "hidden", ChatFormatting.DARK_PURPLE);
    }
}
