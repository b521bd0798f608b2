/*
 * Splits a chanted misc spell between two callbacks that share one boolean in the skill instance
 * tag. onHeld runs the gates on the press tick and then draws the chant (circle, casting visual,
 * rising sound) each tick up to the casting time. onRelease repeats the gates, adds the energy
 * check, and calls the subclass's cast if the hold reached the casting time. The tag flag links
 * the two: the press tick clears it, intercept sets it, and release consumes it. Subclasses
 * provide cast and may override circleSize, onChant, canStart and intercept.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Common shape of chanted misc spells: chant under a magic circle while
 * held, then cast on release.
 *
 * <p>An optional {@link #intercept} on the press tick can take over the
 * input; the press is then marked in the instance tag, skips the chant and
 * casts nothing on release.
 */
public abstract class ChantedMiscMagic extends Magic {

    /**
     * Used three ways: spellId returns it, and it builds both the intercept tag key and the icon
     * path.
     */
    private final String id;
    /**
     * The key carries the id, so id "blink" gives "MiscIntercept_blink".
     */
    private final String interceptTag;
    private final ResourceLocation icon;

    protected ChantedMiscMagic(final String folder, final String id) {
        super(Magic.MagicType.MISC);
        this.id = id;
        this.interceptTag = "MiscIntercept_" + id;
        // For folder "golemancy" and id "x" this resolves to
        // trnightmare:textures/ability/magic/golemancy/x.png.
        this.icon = ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/" + folder + "/" + id + ".png");
    }

    public String spellId() {
        return this.id;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return this.icon;
    }

    /** Generic magic damage source from this spell and caster. */
    public DamageSource magicSource(final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        return this.createSource(instance, caster, TensuraDamageTypes.MAGIC_GENERIC, mode);
    }

    /** Size of this spell's chant circle. */
    protected float circleSize() {
        return 2.0F;
    }

    protected void chantCircle(final ManasSkillInstance instance, final LivingEntity entity, final int mode,
                               final float size) {
        // The vertical offset is three quarters of the box height minus the eye height; for a
        // 1.8-tall entity with 1.62 eye height that is 1.35 - 1.62 = -0.27.
        final Vec3 circleOffset = new Vec3(0D, (entity.getBbHeight() * 3.0F / 4.0F) - entity.getEyeHeight(), 0D);
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.MISC, entity, instance.getOrCreateTag(), 0.5F,
                circleOffset, instance, mode,
                Pair.of(0D, this.getMagiculeCost(entity, instance, mode)));
    }

    /** A sound whose pitch rises with the chant. */
    protected void onChant(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity entity,
                           final int heldTicks, final int castTime) {
        // With castTime 40 the pitch is 0.8 + heldTicks/80: 0.8 on tick 0, 1.3 on tick 40.
        // Math.max keeps the divisor at least 1 when castTime is 0.
        if (heldTicks % 8 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS,
                    0.6F, 0.8F + heldTicks / (float) Math.max(1, castTime * 2));
        }
    }

    /** Extra start condition, checked on the press tick and on release. */
    protected boolean canStart(final ManasSkillInstance instance, final LivingEntity entity, final int mode) {
        return true;
    }

    /**
     * Press-tick intercept — returning {@code true} takes over the input,
     * so this press neither chants nor casts.
     */
    protected boolean intercept(final ServerLevel level, final ManasSkillInstance instance,
                                final LivingEntity entity, final int mode) {
        return false;
    }

    /**
     * Runs only from onRelease, after every gate has passed, and a mastery point follows it; this
     * base sets no cooldown itself.
     */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks,
                          final int mode) {
        // Client side keeps the hold alive without running any gate; all tag changes and effects
        // happen on the server.
        if (!(entity.level() instanceof ServerLevel lvl)) {
            return true;
        }
        final CompoundTag tag = instance.getOrCreateTag();

        if (heldTicks == 0) {
            // Clearing first means a mark left from an earlier press cannot block this one.
            tag.remove(this.interceptTag);
            if (this.intercept(lvl, instance, entity, mode)) {
                // Once set, every later held tick and the release of this same press return early.
                tag.putBoolean(this.interceptTag, true);
                return false;
            }
        }
        if (tag.getBoolean(this.interceptTag)) {
            return false;
        }

        // Respect the cooldown + blocker effects.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            // Cooldown is checked on every held tick, so a cooldown that starts mid-hold ends the
            // hold.
            return false;
        }
        // Blocking and canStart are checked only on the press here; onRelease checks them again
        // before casting.
        if (heldTicks == 0 && (this.isCastingBlocked(instance, entity) || !this.canStart(instance, entity, mode))) {
            return false;
        }

        final int castTime = this.getCastingTime(instance, entity);
        // The chant effects run through tick castTime inclusive. After that the hold continues
        // silently until release. With castTime 0 no circle or visual is drawn.
        if (castTime > 0 && heldTicks <= castTime) {
            this.chantCircle(instance, entity, mode, this.circleSize());
            this.applyCastingVisual(instance, entity, heldTicks, mode);
            this.onChant(lvl, instance, entity, heldTicks, castTime);
        }
        // Returning true keeps the held ticks coming even after the chant is complete.
        return true;
    }

    @Override
    public void onRelease(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks,
                          final int keyNumber, final int mode) {
        if (!(entity.level() instanceof ServerLevel lvl)) {
            return;
        }
        final CompoundTag tag = instance.getOrCreateTag();

        // The press was intercepted — clear the mark, don't cast.
        if (tag.getBoolean(this.interceptTag)) {
            // Removing the mark on release lets the next press start clean.
            tag.remove(this.interceptTag);
            return;
        }

        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return;
        }
        // Releasing early cancels: with castTime 40, release at tick 39 casts nothing, while
        // release at 40 casts. With castTime 0 any release passes this check.
        if (heldTicks < this.getCastingTime(instance, entity)
                || this.isCastingBlocked(instance, entity) || !this.canStart(instance, entity, mode)) {
            return;
        }
        // The energy check comes last, after all other gates have passed.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        this.cast(lvl, instance, entity, mode);
        // The mastery point is added after every cast call, whatever cast did.
        instance.addMasteryPoint(entity);
    }

    /** Play the standard casting-fail feedback and optionally show an actionbar key. */
    protected static void fail(final LivingEntity entity, final @Nullable String key) {
        // A null key, or a caster that is not a player, produces only the fail sound.
        if (key != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
