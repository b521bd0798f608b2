/*
 * Turns a doll frame entity that the caster is looking at into a doll the caster owns, using a
 * charged cast whose magicule cost grows with the tier of the core in the offhand. onHeld runs the
 * cast on each tick. It checks for a core, a frame and a free golem slot through problem, draws
 * the magic circle, and once the cast time is reached it checks again and calls create. After that
 * it spends the core and starts the cooldown. create is public and static, so a doll can be formed
 * without the charge, but it leaves spending the core to its caller. Every failure goes through
 * fail, which messages players and plays a fail sound.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractDollEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.DollFrameEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreItem;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreTier;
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

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Assembles a {@link AbstractDollEntity doll} onto the {@link DollFrameEntity frame} in view, consuming the offhand {@link GolemCoreItem core}. */
public class DollCreationMagic extends Magic {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/golemancy/doll_creation.png");

    public DollCreationMagic() { super(MagicType.MISC); }
    private static GolemancyConfig cfg() { return GolemancyConfig.get(); }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() { return ICON; }

    /**
     * Config seconds become ticks at 20 per second and are clamped at zero. A value of 3 gives 60
     * ticks, and a negative value gives an instant cast.
     */
    public int getDefaultCastTime() { return Math.max(0, cfg().dollCreationCastSeconds) * 20; }

    /** Magicule cost of forming a doll from a core of the given tier. */
    public static double cost(GolemCoreTier tier) { return Math.max(0.0, cfg().dollCreationCostPerTier * tier.tier()); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        // With no core in the offhand the cost is zero. Otherwise the tier cost, for example a
        // per-tier cost of 100 times tier 3 giving 300, is scaled by the caster's creation cost
        // multiplier.
        GolemCoreTier tier = GolemCoreItem.tierOf(entity.getOffhandItem());
        return tier == null ? 0.0D : cost(tier) * GolemancyHooks.creationCostMultiplier(entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int castingTicks, int mode) {
        if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(entity, mode)) return false;
        // The casting-blocked check only happens on the first tick, so a cast that has already
        // started is not stopped by it.
        if (castingTicks == 0 && this.isCastingBlocked(skill, entity)) return false;
        // On the client nothing is checked or spent, and the charge simply continues.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        // Conditions are checked on the first tick and then every tenth tick, which is half a
        // second. Losing the core, the frame or a slot mid-cast stops the charge with a message.
        if (castingTicks == 0 || castingTicks % 10 == 0) {
            String problem = problem(entity);
            if (problem != null) { fail(level, entity, problem); return false; }
        }
        int cast = this.getCastingTime(skill, entity);
        // Moves the circle from eye level to three quarters of the body height. For a body 1.8
        // tall with eyes at 1.62, the offset is 1.35 - 1.62 = -0.27.
        Vec3 circleOffset = new Vec3(0.0D, entity.getBbHeight() * 3F / 4F - entity.getEyeHeight(), 0.0D);
        MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.ENHANCEMENT, entity, skill.getOrCreateTag(), 0.5F, circleOffset, skill, mode, Pair.of(0.0D, this.getMagiculeCost(entity, skill, mode)));
        // Until the casting time is reached, true is returned so the charge continues. From here
        // on the spell either completes or fails, and every path returns false.
        if (castingTicks < cast) { this.applyCastingVisual(skill, entity, castingTicks, mode); return true; }

        // A full check is repeated because the periodic check may not have run on this tick.
        String problem = problem(entity);
        if (problem != null) { fail(level, entity, problem); return false; }
        if (EnergyHelper.isOutOfEnergy(entity, skill, mode)) return false;
        DollFrameEntity frame = frame(entity);
        GolemCoreTier tier = GolemCoreItem.tierOf(entity.getOffhandItem());
        // The frame and tier are looked up again because create needs the actual instances, not
        // just the fact that they exist.
        if (frame == null || tier == null) return false;

        AbstractDollEntity doll = create(level, entity, frame, tier);
        if (doll == null) { fail(level, entity, "spawn"); return false; }

        ItemStack core = entity.getOffhandItem();
        // The core is spent only after the doll has spawned. Players with instabuild keep it,
        // while any non-player caster always loses one.
        if (!(entity instanceof Player p) || !p.getAbilities().instabuild) core.shrink(1);
        if (entity instanceof Player p) p.displayClientMessage(Component.translatable("trnightmare.magic.doll_creation.done", doll.getName(), tier.displayName()).withStyle(ChatFormatting.GOLD), true);
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_EARTH.get(), TensuraSkill.ABILITY_SOUND, 1F, 1.1F);
        skill.addMasteryPoint(entity);
        skill.setCoolDown(Math.max(0, cfg().dollCreationCooldownSeconds), mode);
        return false;
    }

    /** Turns the frame into a doll owned by {@code owner} and discards the frame. Returns null if the doll can't be created or spawned. Callers consume the core themselves. */
    @Nullable
    public static AbstractDollEntity create(ServerLevel level, LivingEntity owner, DollFrameEntity frame, GolemCoreTier tier) {
        // The kind of doll comes from the frame, not from the core. The core only supplies the
        // tier passed to assemble.
        AbstractDollEntity doll = frame.dollType().entityType().create(level);
        if (doll == null) return null;
        float yaw = frame.getYRot();
        doll.moveTo(frame.getX(), frame.getY(), frame.getZ(), yaw, 0F);
        doll.setYHeadRot(yaw); doll.setYBodyRot(yaw);
        doll.assemble(owner, tier, 0);
        // If the level rejects the doll, null is returned before the frame is discarded, so the
        // frame stays in place for another attempt.
        if (!level.addFreshEntity(doll)) return null;
        frame.discard();
        // The golem slot is claimed only once the doll exists in the world, so a failed spawn uses
        // no slot.
        GolemSlots.claim(level.getServer(), owner.getUUID(), doll.getUUID());
        GolemancyHooks.fireCreated(doll);
        level.playSound(null, doll.blockPosition(), SoundEvents.ARMOR_STAND_PLACE, SoundSource.NEUTRAL, 1.2F, 0.6F);
        level.playSound(null, doll.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.2F, 0.8F);
        return doll;
    }

    @Nullable
    private static DollFrameEntity frame(LivingEntity entity) {
        // The range is at least 1 block, only frame entities count as hits, and a frame that is no
        // longer alive counts as no frame.
        Entity hit = GolemCommands.lookedAt(entity, Math.max(1.0, cfg().dollCreationRange), e -> e instanceof DollFrameEntity);
        return hit instanceof DollFrameEntity frame && frame.isAlive() ? frame : null;
    }

    @Nullable
    private String problem(LivingEntity entity) {
        // The checks run in order and the first failing reason is reported. Only server players
        // are held to the slot limit.
        if (GolemCoreItem.tierOf(entity.getOffhandItem()) == null) return "no_core";
        if (frame(entity) == null) return "no_frame";
        if (entity instanceof ServerPlayer player && !GolemSlots.hasFreeSlot(player)) return "slots";
        return null;
    }

    private void fail(ServerLevel level, LivingEntity entity, String reason) {
        if (entity instanceof ServerPlayer player) {
            // The slots reason reuses the golem creation key, filled with the active and limit
            // counts. Every other reason, including "spawn" from onHeld, builds a doll_creation
            // fail key.
            Component msg = "slots".equals(reason)
                    ? Component.translatable("trnightmare.magic.golem_creation.fail.slots", GolemSlots.active(player), GolemSlots.limit(player))
                    : Component.translatable("trnightmare.magic.doll_creation.fail." + reason);
            player.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), true);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1F, 1F);
    }
}
