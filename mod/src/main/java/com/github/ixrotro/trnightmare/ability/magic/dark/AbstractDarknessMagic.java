package com.github.ixrotro.trnightmare.ability.magic.dark;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarknessMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The boilerplate every Dark ability repeats: the icon, the cast flow, the dark magic circle,
 * the magicule cost and the mastery point. Subclasses implement {@link #cast}.
 */
public abstract class AbstractDarknessMagic extends AspectualMagic {

    /**
     * Resource id of this ability; only used to build the icon path.
     */
    private final String id;

    protected AbstractDarknessMagic(final String id) {
        super(AspectualType.MISC);
        this.id = id;
    }

    protected static NightmareDarknessMagicConfig config() {
        return NightmareDarknessMagicConfig.get();
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        // For example, an id of "black_hole" resolves to
        // trnightmare:textures/ability/magic/dark/black_hole.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/dark/" + this.id + ".png");
    }

    /** Builds the shared Dark damage source, optionally raising its barrier bypass level and bypassing dodge. */
    public DamageSource darkSource(final ManasSkillInstance instance, final LivingEntity caster, final int mode,
                                   final float barrierBypassLevel, final boolean dodgeBypass) {
        final DamageSource source = this.createSource(instance, caster, TensuraDamageTypes.DARKNESS_ELEMENTAL, mode);
        if (source instanceof final TensuraDamageSource tensuraSource) {
            if (barrierBypassLevel > 0.0F) {
                // Math.max only ever raises the level the source already carries. A level of zero
                // or below leaves it unchanged.
                tensuraSource.tensura$setBarrierBypassLevel(Math.max(tensuraSource.tensura$getBarrierBypassLevel(), barrierBypassLevel));
            }
            if (dodgeBypass) {
                tensuraSource.tensura$setDodgeBypass();
            }
        }
        return source;
    }

    /** Size of the magic circle shown while casting. */
    protected float circleSize() {
        return 2.0F;
    }

    /**
     * Why the cast must be refused (a translation key shown to the caster), or {@code null}
     * to allow it. A non-null key blocks the cast on the first held tick in {@link #onHeld} and skips
     * the cast in {@link #onRelease}; an empty key refuses silently.
     */
    @Nullable
    protected String refusal(final ManasSkillInstance instance, final LivingEntity entity, final int mode) {
        return null;
    }

    /** Applies the spell. Only called on the server once the cast time is up and the cast is not refused. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int ticksHeld, final int mode) {
        // On the client, keep reporting the key as held; only the server runs the checks, circle
        // and sounds.
        if (!(entity.level() instanceof final ServerLevel level)) {
            return true;
        }
        // Checked on every held tick, so a cooldown that starts mid-hold also ends the hold.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }

        // The refusal gate runs only on the first held tick. onRelease checks it again, because
        // state can change during the hold.
        if (ticksHeld == 0) {
            // Refuse the cast up-front (before any circle / cost) — same gate as onRelease.
            if (isCastingBlocked(instance, entity)) {
                return false;
            }
            final String why = this.refusal(instance, entity, mode);
            if (why != null) {
                if (!why.isEmpty()) {
                    fail(entity, why);
                }
                return false;
            }
        }

        final int castTime = this.getCastingTime(instance, entity);
        // The circle and sounds show only during the cast window. A cast time of zero shows
        // neither.
        if (castTime > 0 && ticksHeld <= castTime) {
            // Moves the circle from eye level down to three quarters of body height. For example,
            // height 1.8 and eye 1.62 give 1.35 - 1.62 = -0.27.
            final Vec3 offset = new Vec3(0.0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0);
            MagicCircle.castMagicCircle(this.circleSize(), 25, MagicCircleVariant.DARK, entity, instance.getOrCreateTag(), 0.5F, offset, instance, mode, Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
            this.applyCastingVisual(instance, entity, ticksHeld, mode);
            if (ticksHeld == castTime) {
                // Same dark cast sound as the stock Darkness spells.
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_DARK.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.8F);
            } else if (ticksHeld % 10 == 0) {
                // Pitch climbs from 0.5 towards 1.0 over the cast. For example, castTime 40 at
                // tick 20 gives 0.5 + 20/80 = 0.75.
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 0.8F, 0.5F + (float) ticksHeld / Math.max(1, castTime * 2));
            }
        }
        return true;
    }

    @Override
    public void onRelease(final ManasSkillInstance instance, final LivingEntity entity, final int ticksHeld, final int keyNumber, final int mode) {
        if (!(entity.level() instanceof final ServerLevel level)) {
            return;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return;
        }
        // Releasing before the cast time is up does nothing. Cost, cast and mastery all need every
        // gate to pass.
        if (ticksHeld >= this.getCastingTime(instance, entity)
                && !isCastingBlocked(instance, entity)
                && this.refusal(instance, entity, mode) == null) {
            // Running out of energy aborts silently, with no cast and no mastery point.
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            }
            this.cast(level, instance, entity, mode);
            instance.addMasteryPoint(entity);
        }
    }

    /** The standard refused-cast feedback: a red caption on players (skipped for a null key), plus the stock fail sound. */
    protected static void fail(final LivingEntity entity, @Nullable final String captionKey) {
        // A null key still plays the fail sound. Non-players never get a caption.
        if (captionKey != null && entity instanceof final Player player) {
            player.displayClientMessage(Component.translatable(captionKey).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
