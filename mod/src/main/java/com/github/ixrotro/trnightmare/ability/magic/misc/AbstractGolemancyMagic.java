package com.github.ixrotro.trnightmare.ability.magic.misc;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Base for Golemancy's misc spells — held casts under an earth magic
 * circle with failure feedback, mastery and cooldown.
 * Subclasses supply the balance values + a context-dependent
 * {@link #problem} check; this base re-checks it every 10 ticks and
 * again immediately before {@link #perform}.
 */
public abstract class AbstractGolemancyMagic extends Magic {

    private final String id;
    private final ResourceLocation icon;

    protected AbstractGolemancyMagic(final String id) {
        super(Magic.MagicType.MISC);
        this.id = id;
        // The icon path is built from the id. For example, "animate_earth" gives
        // textures/ability/magic/golemancy/animate_earth.png under the trnightmare namespace.
        this.icon = ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/golemancy/" + id + ".png");
    }

    /** Balance values. */
    protected abstract int castSeconds();

    protected abstract int cooldownSeconds();

    protected abstract double cost(LivingEntity entity);

    /** Whether the spell can be performed/completed right now; null = ok, else a fail reason. */
    @Nullable
    protected abstract String problem(ServerLevel level, LivingEntity entity, ManasSkillInstance instance);

    /** Perform the spell's effect; null = failed. */
    @Nullable
    protected abstract Component perform(ServerLevel level, LivingEntity entity, ManasSkillInstance instance);

    /**
     * Check run on the press tick (tick 0), before the cooldown/blocked
     * gate. An override returning {@code true} has taken over the input.
     */
    protected boolean intercept(final ServerLevel level, final LivingEntity entity,
                                final ManasSkillInstance instance) {
        return false;
    }

    /**
     * The key follows the pattern trnightmare.magic.<id>.fail.<reason>, for example
     * trnightmare.magic.animate_earth.fail.no_ground.
     */
    protected Component failMessage(final LivingEntity entity, final String reason) {
        return Component.translatable("trnightmare.magic." + this.id + ".fail." + reason);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return this.icon;
    }

    public int getDefaultCastTime() {
        // Converts seconds to ticks at 20 per second, and a negative value counts as 0. For
        // example, 3 seconds gives 60 ticks.
        return Math.max(0, this.castSeconds()) * 20;
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        // A negative configured cost is clamped to 0, so the spell never gets a negative magicule
        // cost.
        return Math.max(0D, this.cost(entity));
    }

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks,
                          final int mode) {
        // Take over the input as early as possible — before the
        // cooldown/blocked gate below.
        if (heldTicks == 0 && entity.level() instanceof ServerLevel interceptLevel && this.intercept(interceptLevel, entity, instance)) {
            return false;
        }
        // Respect the cooldown + blocker effects.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) {
            return false;
        }

        if (!(entity.level() instanceof ServerLevel lvl)) {
            // On the client side the hold just continues. Every check, the circle and the effect
            // run only on the server level.
            return true;
        }

        // Re-check on the press tick and every 10 ticks — context can
        // change while the cast is held
        if (heldTicks == 0 || heldTicks % 10 == 0) {
            final String problem = this.problem(lvl, entity, instance);
            if (problem != null) {
                this.fail(lvl, entity, problem);
                return false;
            }
        }

        // The circle is redrawn on every held tick while the cast time is above 0, including the
        // tick the cast completes on.
        final int castTime = this.getCastingTime(instance, entity);
        if (castTime > 0) {
            final Vec3 circleOffset = new Vec3(0D, (entity.getBbHeight() * 3.0F / 4.0F) - entity.getEyeHeight(), 0D);
            MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.EARTH, entity, instance.getOrCreateTag(), 0.5F,
                    circleOffset, instance, mode,
                    Pair.of(0D, this.getMagiculeCost(entity, instance, mode)));
        }
        // Still charging. With a cast time of 0, tick 0 skips this and completes on the press
        // tick.
        if (heldTicks < castTime) {
            this.applyCastingVisual(instance, entity, heldTicks, mode);
            return true;
        }

        // Complete the cast — re-check (state could have changed since
        // the last 10-tick check) and check energy before performing.
        final String problem = this.problem(lvl, entity, instance);
        if (problem != null) {
            this.fail(lvl, entity, problem);
            return false;
        }
        // Energy is checked only once, at completion, and only after the problem re-check has
        // passed.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }
        final Component done = this.perform(lvl, entity, instance);
        if (done == null) {
            // Every null from perform is reported with the single reason "spawn", whatever the
            // spell.
            this.fail(lvl, entity, "spawn");
            return false;
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(done.copy().withStyle(ChatFormatting.GOLD), true);
        }
        entity.swing(InteractionHand.MAIN_HAND, true);
        lvl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_EARTH.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.9F);
        instance.addMasteryPoint(entity);
        // The cooldown is set only on success, so a failed cast can be retried right away. A
        // negative configured value counts as 0.
        instance.setCoolDown(Math.max(0, this.cooldownSeconds()), mode);
        return false;
    }

    protected void fail(final ServerLevel level, final LivingEntity entity, final String reason) {
        if (entity instanceof Player player) {
            player.displayClientMessage(this.failMessage(entity, reason).copy().withStyle(ChatFormatting.RED), true);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
