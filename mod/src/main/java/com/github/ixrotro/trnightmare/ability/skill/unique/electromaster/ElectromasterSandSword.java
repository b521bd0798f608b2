package com.github.ixrotro.trnightmare.ability.skill.unique.electromaster;

import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Sand Sword: while the skill is held with an empty main hand, a sand blade saws along the look ray,
 * hitting every valid living entity in its band. Each second it is fed an iron nugget or a block of
 * sand next to a magnetic block, and costs magicules. The state lives in the skill instance's tag.
 */
public final class ElectromasterSandSword {
    private ElectromasterSandSword() {}

    /**
     * TAG_ACTIVE is the on flag. TAG_TICK holds the last tick the sword was held, which checkStale
     * reads.
     */
    private static final String TAG_ACTIVE = "ElectromasterSaw";
    private static final String TAG_TICK = "ElectromasterSawTick";

    /** True while the sand sword is active. */
    public static boolean active(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_ACTIVE);
    }

    /** The sand sword's reach, longer with the Grand Saw upgrade. */
    public static double reach(LivingEntity entity, ManasSkillInstance instance, ElectromasterConfig cfg) {
        double base = ElectromasterSkill.has(entity, instance, ElectromasterSkill.Upgrade.GRAND_SAW)
                ? cfg.grandSawReach : cfg.sandSwordReach;
        return Math.max(1.0, base);
    }

    /**
     * Drives the sand sword each held tick: validates, feeds, drains, swings. Returns whether
     * sawing continues; when it can't, it ends.
     */
    public static boolean held(Skill skill, ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        ElectromasterConfig cfg = ElectromasterConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        if (heldTicks == 0) {
            // Starting requires an empty main hand.
            if (!entity.getMainHandItem().isEmpty()) {
                ElectromasterSkill.message(entity, Component.translatable("trnightmare.electromaster.sand_sword.empty_hand")
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            tag.putBoolean(TAG_ACTIVE, true);
            tag.putInt(TAG_TICK, entity.tickCount);
            instance.markDirty();
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SAND_PLACE,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
        } else if (!tag.getBoolean(TAG_ACTIVE)) {
            // Once end() clears the flag, later held ticks stop here, so the sword doesn't restart
            // while the key stays down.
            return false;
        }
        // Refreshed on every held tick; if it goes stale for over 20 ticks, checkStale ends the
        // sword.
        tag.putInt(TAG_TICK, entity.tickCount);

        // Holding anything in the main hand ends it.
        if (!entity.getMainHandItem().isEmpty()) {
            end(instance, entity, true);
            return false;
        }

        // Tick 0 passes this check, so starting feeds and pays at once. Running out of magicules
        // ends the sword without a message.
        if (heldTicks % 20 == 0) {
            if (!feed(entity, cfg)) {
                ElectromasterSkill.message(entity, Component.translatable("trnightmare.electromaster.sand_sword.no_sand")
                        .withStyle(ChatFormatting.RED));
                end(instance, entity, true);
                return false;
            }
            // Each full second of sawing costs magicules.
            if (EnergyHelper.isOutOfEnergy(entity, 0, Math.max(0.0, cfg.sandSwordMagiculePerSecond))) {
                end(instance, entity, true);
                return false;
            }
        }

        double reach = reach(entity, instance, cfg);
        // On tick 0, the effect, sound and swing all fire together.
        if (heldTicks % 5 == 0) {
            // Blade effect out to the current reach.
            Vec3 at = entity.position();
            ElectromasterFxPacket.send(entity, 3, at, at, (float) reach, 12);
        }
        if (heldTicks % 8 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GRINDSTONE_USE,
                    SoundSource.PLAYERS, 0.35f, 1.7f);
        }
        // Math.max(1, ...) keeps a zero or negative swing interval from dividing by zero.
        if (heldTicks % Math.max(1, cfg.sandSwordSwingTicks) == 0) {
            swing(skill, instance, entity, reach, cfg);
        }
        return true;
    }

    /**
     * Feeds the blade: a player in creative needs nothing, otherwise one iron nugget from the inventory
     * is consumed. Failing that, the nearest breakable sand block next to a magnetic block within
     * {@code sandSearchRadius} is broken. Returns false when nothing could be consumed.
     */
    public static boolean feed(LivingEntity entity, ElectromasterConfig cfg) {
        if (entity instanceof Player player) {
            // instabuild is set for creative players; they need no fuel.
            if (player.getAbilities().instabuild) return true;
            Inventory inv = player.getInventory();
            // Takes one nugget from the first matching slot in slot order.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (!stack.isEmpty() && stack.is(Tags.Items.NUGGETS_IRON)) {
                    stack.shrink(1);
                    return true;
                }
            }
        }
        // No nugget: look for sand in the world.
        if (entity.level() instanceof ServerLevel level) {
            // The search is a cube of (2r+1)^3 positions. With r = 4, that is 729 positions.
            int r = Math.max(1, cfg.sandSearchRadius);
            BlockPos center = entity.blockPosition();
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        mp.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                        double d = dx * dx + dy * dy + dz * dz;
                        // Skips any position not strictly closer before the costlier checks; on a
                        // tie, the first one found wins.
                        if (d >= bestDist) continue;
                        if (!ElectromasterWorld.sand(level.getBlockState(mp))) continue;
                        // Only sand touching a magnetic block counts.
                        if (!besideIron(level, mp)) continue;
                        // Skip sand the entity may not break.
                        BlockPos found = mp.immutable();
                        if (!ElectromasterWorld.mayBreak(level, found, entity)) continue;
                        // found is an immutable copy; keeping mp itself would be overwritten as
                        // the loop moves on.
                        best = found;
                        bestDist = d;
                    }
                }
            }
            if (best == null) return false;
            Vec3 from = Vec3.atCenterOf(best);
            // Passing false means no drop, so the sand is used up.
            level.destroyBlock(best, false, entity);
            ElectromasterFxPacket.send(entity, 9, from, entity.getBoundingBox().getCenter(), 0, 0);
            return true;
        }
        // Reached on the client side; there the sword can only be fed with a nugget or in
        // creative.
        return false;
    }

    /** True when any face of {@code pos} touches a magnetic block. */
    private static boolean besideIron(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            // Passes false, so sand next to a magisteel block never counts, even with the upgrade.
            if (ElectromasterWorld.magnetic(level.getBlockState(pos.relative(d)), false)) return true;
        }
        return false;
    }

    /** One sweep of the blade along the look ray: hits every valid living entity in its band. */
    private static void swing(Skill skill, ManasSkillInstance instance, LivingEntity entity, double reach, ElectromasterConfig cfg) {
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getViewVector(1.0f);
        Vec3 end = eye.add(look.scale(reach));
        BlockHitResult block = entity.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        // The blade stops at the first solid collider, so entities behind a wall are not hit.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        Vec3 tip = end;

        double width = Math.max(0.1, cfg.sandSwordWidth);
        // The inflated AABB only gathers candidates. A hit needs the ray to cross the entity's box
        // grown by width.
        List<LivingEntity> victims = entity.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, tip).inflate(width + 1.0),
                e -> ElectromasterWorld.valid(entity, e)
                        && e.getBoundingBox().inflate(width).clip(eye, tip).isPresent());
        entity.swing(InteractionHand.MAIN_HAND, true);
        if (victims.isEmpty()) return;
        boolean grand = ElectromasterSkill.has(entity, instance, ElectromasterSkill.Upgrade.GRAND_SAW);
        // Seconds become ticks, rounded up: 1.5 gives 30 and 0.01 gives 1. A zero or negative
        // value gives 0 and turns the paralysis off.
        int paralysis = Math.max(0, Mth.ceil(cfg.grandSawParalysisSeconds * 20.0));
        for (LivingEntity victim : victims) {
            // Strip multilayer barriers before the hit.
            BreakerHelper.stripMultilayerBarrier(victim, entity);
            ElectromasterCombat.zap(skill, instance, entity, victim, (float) cfg.sandSwordDamage, 1);
            // Grand Saw: paralyses the victims.
            if (grand && paralysis > 0 && victim.isAlive()) {
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        paralysis, 0, false, true, true), entity);
            }
        }
        entity.level().playSound(null, tip.x, tip.y, tip.z, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1.0f, 0.7f);
        // Mastery is gained once per swing, and only when the swing hit at least one victim.
        instance.addMasteryPoint(entity);
    }

    /** Ends the sand sword. With {@code scatter}, the sand scatters along the look direction. */
    public static void end(ManasSkillInstance instance, LivingEntity entity, boolean scatter) {
        CompoundTag tag = instance.getOrCreateTag();
        // Ending twice is harmless; the second call sends no effect and plays no sound.
        if (!tag.getBoolean(TAG_ACTIVE)) return;
        tag.putBoolean(TAG_ACTIVE, false);
        instance.markDirty();
        Vec3 at = entity.position();
        ElectromasterFxPacket.send(entity, 4, at, at, 0, 0);
        if (scatter) {
            // Scatter effect and sound halfway along the blade.
            ElectromasterConfig cfg = ElectromasterConfig.get();
            Vec3 look = entity.getViewVector(1.0f);
            // Reach is read at end time, so the scatter matches the current upgrade.
            Vec3 mid = entity.getEyePosition().add(look.scale(reach(entity, instance, cfg) * 0.5));
            ElectromasterFxPacket.send(entity, 5, mid, look, (float) reach(entity, instance, cfg), 0);
            entity.level().playSound(null, mid.x, mid.y, mid.z, SoundEvents.SAND_BREAK,
                    SoundSource.PLAYERS, 1.2f, 0.5f);
        }
    }

    /** Ends an active sand sword that hasn't been held for more than 20 ticks. */
    public static void checkStale(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Math.abs makes a stored tick ahead of tickCount also count as stale once the two are
        // more than 20 apart.
        if (tag.getBoolean(TAG_ACTIVE) && Math.abs(entity.tickCount - tag.getInt(TAG_TICK)) > 20) {
            end(instance, entity, false);
        }
    }
}
