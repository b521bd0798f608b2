/*
 * Builds a construct out of a block structure that the caster is looking at, using a charged cast
 * whose magicule cost comes from the tier of the core in the offhand. onHeld runs the cast on each
 * tick. It uses problem to check for a core, for a body pattern that GolemPatterns recognises at
 * the looked-at block, and for a free slot. When the cast time is reached it checks again and
 * calls create, then spends the core and starts the cooldown. create removes the matched blocks,
 * places the construct at the pattern's feet facing the owner, and puts the blocks back if the
 * spawn is refused.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreItem;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreTier;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemPatterns;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemSlots;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemancyHooks;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Forges a {@link AbstractConstructEntity construct} from the block structure under the caster's crosshair, consuming the offhand {@link GolemCoreItem core}. */
public class GolemCreationMagic extends Magic {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/golemancy/golem_creation.png");

    public GolemCreationMagic() { super(MagicType.MISC); }
    private static GolemancyConfig cfg() { return GolemancyConfig.get(); }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() { return ICON; }

    /**
     * Seconds become ticks at 20 per second, so 2 seconds gives 40 ticks. A negative config value
     * gives an instant cast.
     */
    public int getDefaultCastTime() { return Math.max(0, cfg().creationCastSeconds) * 20; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        GolemCoreTier tier = GolemCoreItem.tierOf(entity.getOffhandItem());
        // The cost is taken from the core's tier through creationCost and scaled by the caster's
        // multiplier. It is zero when the offhand holds no core.
        return tier == null ? 0.0D : tier.creationCost() * GolemancyHooks.creationCostMultiplier(entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int castingTicks, int mode) {
        if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(entity, mode)) return false;
        if (castingTicks == 0 && this.isCastingBlocked(skill, entity)) return false;
        if (!(entity.level() instanceof ServerLevel level)) return true;
        // Checking again every tenth tick means that breaking the structure or swapping out the
        // core mid-cast aborts the charge with a message.
        if (castingTicks == 0 || castingTicks % 10 == 0) {
            String problem = problem(level, entity);
            if (problem != null) { fail(level, entity, problem); return false; }
        }
        int cast = this.getCastingTime(skill, entity);
        // This is the same circle offset as doll creation: three quarters of the body height
        // measured from the eyes, so -0.27 for a 1.8-tall body with eyes at 1.62.
        Vec3 circleOffset = new Vec3(0.0D, entity.getBbHeight() * 3F / 4F - entity.getEyeHeight(), 0.0D);
        MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.EARTH, entity, skill.getOrCreateTag(), 0.5F, circleOffset, skill, mode, Pair.of(0.0D, this.getMagiculeCost(entity, skill, mode)));
        if (castingTicks < cast) { this.applyCastingVisual(skill, entity, castingTicks, mode); return true; }

        // This repeats the pattern search for the final check, and the search then runs again
        // below to get the match used for building.
        String problem = problem(level, entity);
        if (problem != null) { fail(level, entity, problem); return false; }
        if (EnergyHelper.isOutOfEnergy(entity, skill, mode)) return false;
        GolemPatterns.Match match = GolemPatterns.find(level, lookedAtBlock(entity));
        GolemCoreTier tier = GolemCoreItem.tierOf(entity.getOffhandItem());
        // The match and tier are looked up again because create needs the actual match and tier,
        // not just the fact that they exist.
        if (match == null || tier == null) return false;

        AbstractConstructEntity golem = create(level, entity, match, tier);
        if (golem == null) { fail(level, entity, "spawn"); return false; }

        ItemStack core = entity.getOffhandItem();
        // The core is spent only after the golem has spawned. Players with instabuild keep it.
        if (!(entity instanceof Player p) || !p.getAbilities().instabuild) core.shrink(1);
        if (entity instanceof Player p) p.displayClientMessage(Component.translatable("trnightmare.magic.golem_creation.done", golem.getName(), tier.displayName()).withStyle(ChatFormatting.GOLD), true);
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_EARTH.get(), TensuraSkill.ABILITY_SOUND, 1F, 0.8F);
        skill.addMasteryPoint(entity);
        skill.setCoolDown(Math.max(0, cfg().creationCooldownSeconds), mode);
        return false;
    }

    /** Clears the matched blocks and forges a construct facing {@code owner}. Returns null if the construct can't be created or spawned. Callers consume the core themselves. */
    @Nullable
    public static AbstractConstructEntity create(ServerLevel level, LivingEntity owner, GolemPatterns.Match match, GolemCoreTier tier) {
        // The construct kind comes from the matched pattern, and the core only supplies the tier.
        AbstractConstructEntity golem = match.type().entityType().create(level);
        if (golem == null) return null;

        // The old block states are recorded before the blocks are cleared, so a failed spawn can
        // restore the body exactly.
        Map<BlockPos, BlockState> removed = new HashMap<>();
        // Each block in the match is replaced with air, and a level event carrying the old block's
        // id is sent at its position.
        for (BlockPos p : match.all()) {
            BlockState old = level.getBlockState(p);
            removed.put(p, old);
            level.levelEvent(2001, p, Block.getId(old));
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }

        BlockPos feet = match.feet();
        double sx = feet.getX() + 0.5D, sz = feet.getZ() + 0.5D;
        // The yaw turns the construct to face the owner. If the owner stands directly at +z from
        // the feet centre, atan2 gives 90 degrees, and subtracting 90 gives yaw 0, which faces +z.
        float yaw = (float) (Mth.atan2(owner.getZ() - sz, owner.getX() - sx) * (180F / (float) Math.PI)) - 90F;
        // The construct stands on the feet block's own Y, centred on that block in X and Z.
        golem.moveTo(sx, feet.getY(), sz, yaw, 0F);
        golem.setYHeadRot(yaw); golem.setYBodyRot(yaw);
        // The pattern's variant is passed on to assemble together with the tier.
        golem.assemble(owner, tier, match.variant());
        if (!level.addFreshEntity(golem)) {
            // The body is put back when the construct can't be added.
            removed.forEach((pos, state) -> level.setBlock(pos, state, 3));
            return null;
        }
        // The slot is claimed only after the spawn succeeds, so the restore path above claims
        // nothing.
        GolemSlots.claim(level.getServer(), owner.getUUID(), golem.getUUID());
        GolemancyHooks.fireCreated(golem);
        level.playSound(null, feet, SoundEvents.IRON_GOLEM_REPAIR, SoundSource.NEUTRAL, 1.2F, 0.7F);
        return golem;
    }

    /**
     * Casts a ray from the eyes along the view for the configured range, with a minimum of 1
     * block, hitting block outlines and ignoring fluids. On a miss it returns the block containing
     * the ray's end point, so the pattern search always gets a position.
     */
    private BlockPos lookedAtBlock(LivingEntity entity) {
        Vec3 from = entity.getEyePosition();
        Vec3 to = from.add(entity.getViewVector(1F).scale(Math.max(1.0D, cfg().creationRange)));
        BlockHitResult hit = entity.level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS ? BlockPos.containing(to) : hit.getBlockPos();
    }

    @Nullable
    private String problem(ServerLevel level, LivingEntity entity) {
        // The checks run in order and the first failing reason wins. Non-player casters skip the
        // slot limit.
        if (GolemCoreItem.tierOf(entity.getOffhandItem()) == null) return "no_core";
        if (GolemPatterns.find(level, lookedAtBlock(entity)) == null) return "no_body";
        if (entity instanceof ServerPlayer player && !GolemSlots.hasFreeSlot(player)) return "slots";
        return null;
    }

    private void fail(ServerLevel level, LivingEntity entity, String reason) {
        if (entity instanceof ServerPlayer player) {
            // The slots message shows the active and limit counts. Every other reason, including
            // "spawn", maps to a golem_creation fail key.
            Component msg = "slots".equals(reason)
                    ? Component.translatable("trnightmare.magic.golem_creation.fail.slots", GolemSlots.active(player), GolemSlots.limit(player))
                    : Component.translatable("trnightmare.magic.golem_creation.fail." + reason);
            player.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), true);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1F, 1F);
    }
}
