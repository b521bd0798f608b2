/*
 * Fires and runs a two-arrow volley. volley reads the Herritt settings once and builds two arrows
 * through the owner constructor, which bars pickup and turns off gravity, then launches them
 * either side of the player's aim. On the server an arrow is discarded when it outlives the
 * configured lifetime or hits a block. A hit on a living target other than the owner goes through
 * doPostHurtEffects, which marks that target for the owner and tells a player owner.
 */
package com.github.ixrotro.trnightmare.entity.invasion;

import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionTargets;
import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;
import com.github.ixrotro.trnightmare.registry.entity.InvasionRegistration;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Gravity-free arrow fired in pairs by the Herritt bow. It cannot be picked up, expires
 * after the configured lifetime or on hitting a block, and marks the living target it hits
 * for its owner.
 */
public class HerrittArrowEntity extends AbstractArrow {

    // ── Construction ──────────────────────────────────────────────────────────

    public HerrittArrowEntity(EntityType<? extends HerrittArrowEntity> type, Level level) {
        super(type, level);
    }

    public HerrittArrowEntity(Level level, LivingEntity owner, ItemStack bow) {
        super(InvasionRegistration.HERRITT_ARROW.get(), owner, level, new ItemStack(Items.ARROW), bow);
        this.pickup = Pickup.DISALLOWED;
        this.setNoGravity(true);
    }

    /**
     * Fires two arrows from the player, angled apart by the configured spread.
     */
    public static void volley(Player player, ItemStack bow, float power) {
        InvasionConfig.HerrittSettings herritt = InvasionConfig.get().herritt;
        // A negative configured spread is clamped to 0, so both arrows then fly straight along the
        // aim.
        float spread = (float) Math.max(0.0, herritt.spreadDegrees);
        for (int i = 0; i < 2; i++) {
            HerrittArrowEntity arrow = new HerrittArrowEntity(player.level(), player, bow);
            arrow.setBaseDamage(Math.max(0.0, herritt.arrowDamage));
            // Only a full draw (power of 1 or more) makes the arrows critical.
            arrow.setCritArrow(power >= 1.0F);
            // Each arrow is offset by half the spread. A spread of 10 gives yaw offsets of -5 and
            // +5, so the arrows are 10 degrees apart.
            float side = (i == 0 ? -spread : spread) * 0.5F;
            // The speed is power times 3, so a full draw gives 3.0, with an inaccuracy of 0.5. The
            // pitch is left as the player's.
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot() + side, 0.0F,
                    power * 3.0F, 0.5F);
            player.level().addFreshEntity(arrow);
        }
    }

    // ── AbstractArrow ─────────────────────────────────────────────────────────

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the server, and a lifetime below 1 counts as 1. With arrowLifeTicks 40 the
        // arrow is removed on its 41st tick.
        if (!this.level().isClientSide && this.tickCount > Math.max(1, InvasionConfig.get().herritt.arrowLifeTicks)) {
            this.discard();
        }
    }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        // The owner must be a living entity, and a hit on the owner itself is never marked.
        if (!this.level().isClientSide && this.getOwner() instanceof LivingEntity owner && target != owner) {
            InvasionTargets.mark(target, owner);
            if (owner instanceof Player player) {
                // The true flag shows the message on the action bar rather than in chat.
                player.displayClientMessage(Component.translatable("trnightmare.invasion.marked", target.getDisplayName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult blockHitResult) {
        // The base block-hit handling runs first, then the arrow is removed instead of sticking in
        // the block.
        super.onHitBlock(blockHitResult);
        if (!this.level().isClientSide) {
            this.discard();
        }
    }
}
