/*
 * Marks a spot and later teleports the caster plus nearby non-enemy creatures to it. Sneaking on
 * press pays the mark cost and stores dimension and position in the instance tag. A normal press
 * checks that a mark exists in this dimension within range, passes ready, gathers the group, pays
 * once for everyone, then moves each member to a free spot on rings around the mark with flash
 * effects at both ends, and finally applies cooldown. The spell is neither woven nor mirrored.
 */
package com.github.ixrotro.trnightmare.ability.magic.merlin;

import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.MerlinFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MassTeleportationMagic extends AbstractMerlinMagic {
    /**
     * Lifetimes for the mark effect (packet 6) and the departure and arrival flashes (packet 7).
     */
    public static final int MARK_LIFE = 40;
    public static final int FLASH_LIFE = 18;
    /**
     * The mark persists on the instance until a later sneak press overwrites it.
     */
    private static final String TAG_DIM = "MarkDim";
    private static final String TAG_X = "MarkX";
    private static final String TAG_Y = "MarkY";
    private static final String TAG_Z = "MarkZ";

    @Override protected double baseCost() { return cfg().teleportMagiculeCost; }
    @Override protected int cooldownSeconds() { return cfg().teleportCooldown; }
    @Override public boolean weavable() { return false; }
    @Override public boolean mirrored() { return false; }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (entity.isShiftKeyDown()) {
            // Marking skips the cooldown check and never calls finish, so it sets no cooldown and
            // adds no mastery.
            if (MerlinMagicHelper.denyNonMerlin(entity) || !MerlinMagicHelper.pay(entity, instance, cfg().teleportMarkCost)) return;
            CompoundTag tag = instance.getOrCreateTag();
            tag.putString(TAG_DIM, level.dimension().location().toString());
            tag.putDouble(TAG_X, entity.getX());
            tag.putDouble(TAG_Y, entity.getY());
            tag.putDouble(TAG_Z, entity.getZ());
            instance.markDirty();
            MerlinMagicHelper.fx(level, entity.position(), new MerlinFxPacket(6,
                    entity.getId(), entity.position(), entity.position(), MARK_LIFE, 1.0F, 0, level.getRandom().nextLong()));
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4F, 1.2F);
            tell(entity, Component.translatable("trnightmare.magic.merlin.teleport.marked"), ChatFormatting.LIGHT_PURPLE);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Missing mark, other dimension and distance are each checked before ready and before
        // paying, so these failures cost nothing.
        if (!tag.contains(TAG_DIM)) { tell(entity, Component.translatable("trnightmare.magic.merlin.teleport.no_mark"), ChatFormatting.RED); return; }
        if (!level.dimension().location().toString().equals(tag.getString(TAG_DIM))) {
            tell(entity, Component.translatable("trnightmare.magic.merlin.teleport.other_world"), ChatFormatting.RED);
            return;
        }
        MerlinMagicConfig cfg = cfg();
        Vec3 mark = new Vec3(tag.getDouble(TAG_X), tag.getDouble(TAG_Y), tag.getDouble(TAG_Z));
        // A max distance of 0 or less disables the distance limit.
        if (cfg.teleportMaxDistance > 0.0D && mark.distanceTo(entity.position()) > cfg.teleportMaxDistance) {
            tell(entity, Component.translatable("trnightmare.magic.merlin.teleport.too_far"), ChatFormatting.RED);
            return;
        }
        if (!ready(instance, entity, mode)) return;

        List<LivingEntity> group = new ArrayList<>();
        // The caster is index 0 and lands exactly on the mark.
        group.add(entity);
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(entity.position(), entity.position()).inflate(cfg.teleportRadius),
                e -> e != entity && e.isAlive() && !e.isSpectator() && !MerlinMagicHelper.enemy(entity, e)
                        && !MerlinMagicHelper.isCubed(e) && e.distanceTo(entity) <= cfg.teleportRadius)) {
            group.add(other);
        }
        // With a base of 100 and 20 per passenger, the caster plus 3 others costs 160; failed
        // payment moves nobody and plays no fail sound.
        if (!MerlinMagicHelper.pay(entity, instance, cfg.teleportMagiculeCost + cfg.teleportPerPassengerCost * (group.size() - 1)))
            return;

        for (int i = 0; i < group.size(); i++) {
            LivingEntity passenger = group.get(i);
            // Passengers from index 1 are placed on the ring, counted without the caster.
            Vec3 want = i == 0 ? mark : mark.add(ring(i, group.size() - 1));
            // Falls back to the mark itself when no safe spot is found near the ring spot.
            Vec3 land = safe(level, passenger, want, mark);
            Vec3 old = passenger.position();
            flash(level, passenger, old);
            // Dismounted first so the teleport moves the entity itself.
            if (passenger.isPassenger()) passenger.stopRiding();
            // Players go through ServerPlayer.teleportTo with the level and their current
            // rotation.
            if (passenger instanceof ServerPlayer player) player.teleportTo(level, land.x, land.y, land.z, player.getYRot(), player.getXRot());
            else passenger.teleportTo(land.x, land.y, land.z);
            passenger.fallDistance = 0.0F;
            passenger.setDeltaMovement(Vec3.ZERO);
            // Fall distance and velocity are cleared, and hurtMarked is set so the reset motion is
            // sent to clients.
            passenger.hurtMarked = true;
            flash(level, passenger, land);
        }
        level.playSound(null, mark.x, mark.y, mark.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.4F, 1.4F);
        level.playSound(null, mark.x, mark.y, mark.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.8F);
        finish(instance, entity, mode, cooldownSeconds());
    }

    private static void flash(ServerLevel level, LivingEntity entity, Vec3 at) {
        // Entity id -1, and the second vector carries the bounding box width and height rather
        // than a position.
        MerlinMagicHelper.fx(level, at, new MerlinFxPacket(7, -1, at,
                new Vec3(entity.getBbWidth(), entity.getBbHeight(), 0.0D), FLASH_LIFE, 1.0F, 0, level.getRandom().nextLong()));
    }

    // passengers are spread on circles of up to 8 around the mark, each further circle wider
    private static Vec3 ring(int index, int count) {
        // Integer division makes each ring hold 8: with 10 passengers, indices 1 to 8 sit 45
        // degrees apart at radius 1.6, and index 9 gets radius 3.0 at angle 2π, in the same
        // direction as index 1.
        double ang = (index - 1) * Math.PI * 2.0D / Math.max(1, Math.min(count, 8));
        double radius = 1.6D + ((index - 1) / 8) * 1.4D;
        return new Vec3(Math.cos(ang) * radius, 0.0D, Math.sin(ang) * radius);
    }

    /**
     * Tries want, then fallback, at heights 0, +1, -1, up to ±6; a spot needs no collision, a
     * solid block half a block below or a no-gravity entity, and a box inside the world border.
     * When every try fails, fallback is returned unchecked.
     */
    private static Vec3 safe(ServerLevel level, LivingEntity entity, Vec3 want, Vec3 fallback) {
        for (Vec3 base : new Vec3[]{want, fallback}) {
            for (int dy = 0; dy <= 6; dy++) {
                for (int sign : new int[]{1, -1}) {
                    // Skips -0, which would repeat the dy 0 try.
                    if (dy == 0 && sign < 0) continue;
                    Vec3 at = base.add(0.0D, dy * sign, 0.0D);
                    AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(at);
                    BlockPos below = BlockPos.containing(at.x, at.y - 0.5D, at.z);
                    boolean floor = !level.getBlockState(below).getCollisionShape(level, below).isEmpty() || entity.isNoGravity();
                    if (level.noCollision(entity, box) && floor && level.getWorldBorder().isWithinBounds(box)) return at;
                }
            }
        }
        return fallback;
    }

    private static void tell(LivingEntity entity, Component message, ChatFormatting color) {
        // Only players receive the action-bar message; other entities get nothing.
        if (entity instanceof Player player) player.displayClientMessage(message.copy().withStyle(color), true);
    }
}
