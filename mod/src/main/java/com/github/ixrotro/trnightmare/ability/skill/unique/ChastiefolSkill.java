package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DisasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ChastiefolTrueFormSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ChastiefolConfig;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolEntity;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill that summons a {@link ChastiefolEntity} in one of several {@link ChastiefolForm}s,
 * one form per mode. Access to forms depends on the owner's {@link ChastiefolForm.Rank}; only one
 * summon is active at a time, and pressing the active form again dismisses it.
 */
public class ChastiefolSkill extends Skill {

    /** Stored radius of the INCREASE form. */
    private static final String TAG_RANGE = "ChastiefolIncreaseRange";
    /** Set when a press summons INCREASE, so the release of that same press does not dismiss it. */
    private static final String TAG_FRESH = "ChastiefolHoldFresh";
    /** Set by {@link #scrollIncrease}; a scrolled hold is a hold, never a tap to dismiss. */
    private static final String TAG_SCROLLED = "ChastiefolHoldScrolled";
    /** Per-variant-form recovery clock — {@code TAG_READY + form id} holds the game time at which
     *  the form may be cast again. */
    public static final String TAG_READY = "ChastiefolReady.";
    /** A release after at most this many held ticks counts as a tap. */
    private static final int RECALL_TAP_TICKS = 8;

    /**
     * Single constructor; the skill is always registered as UNIQUE.
     */
    public ChastiefolSkill()
    {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon()
    {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/chastiefol.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost()
    {
        return ChastiefolConfig.get().epAcquirement;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP)
    {
        // Optionally limited to owners with a rank; always requires a mastered Disaster skill.
        if (ChastiefolConfig.get().fairiesOnly && ChastiefolForm.rankOf(player) == ChastiefolForm.Rank.NONE) return false;
        // Both gates run before the base requirement check, so an owner who fails either is
        // refused whatever their EP.
        if (!DisasterSkill.mastered(player)) return false;
        return super.checkAcquiringRequirement(player, newEP);
    }

    // --- Modes ---

    @Override
    public int getModes(ManasSkillInstance instance)
    {
        return ChastiefolForm.count();
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode)
    {
        return ChastiefolForm.byMode(mode).modeId();
    }

    /** Next form available to the owner's rank; without a rank the mode stays. */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse)
    {
        ChastiefolForm.Rank rank = ChastiefolForm.rankOf(entity);
        if (rank == ChastiefolForm.Rank.NONE) return mode;
        ChastiefolForm form = ChastiefolForm.byMode(mode);
        // Reverse walks back through the forms the rank allows; forward walks ahead.
        return (reverse ? form.previous(rank) : form.next(rank)).mode();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode)
    {
        // A null entity counts as not sneaking. The cost is taken from the same resolved form that
        // onPressed casts, so a sneak cast is charged for its sneak form.
        return ChastiefolForm.resolve(mode, entity != null && entity.isShiftKeyDown())
                .cost(ChastiefolConfig.get());
    }

    /** Sneak-casting a mode that has a sneak form ignores the cooldown. */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode)
    {
        // A null entity never skips the cooldown, and neither does a mode with no sneak form.
        return entity != null && entity.isShiftKeyDown()
                && ChastiefolForm.byMode(mode).sneakForm() != null;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity){ return true; }
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity){ return true; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity)
    {
        boolean pillow = isInSlot(
                entity, instance, ChastiefolForm.PILLOW.mode());
        hoverTick(instance, entity, pillow);
    }

    /** While toggled on and no summon is active, keeps the idle Chastiefol (or the pillow)
     *  hovering beside the owner; otherwise settles it. */
    public static void hoverTick(ManasSkillInstance instance, LivingEntity entity, boolean pillow)
    {
        // Hover and settle run only on the server; the client returns before touching any entity.
        if (entity.level().isClientSide()) return;
        // Any failed condition settles the idle form: toggled off, dead, spectating, no rank, or a
        // summon already active.
        if (instance.isToggled() && entity.isAlive() && !entity.isSpectator()
                && ChastiefolForm.rankOf(entity) != ChastiefolForm.Rank.NONE
                && ChastiefolEntity.active(entity) == null) {
            ChastiefolEntity.hover(entity, pillow
                    ? ChastiefolForm.PILLOW : ChastiefolForm.CHASTIEFOL);
            return;
        }
        ChastiefolEntity.settle(entity);
    }

    /** Toggle off — the hover lifts with it. */
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity)
    {
        if (!entity.level().isClientSide()) ChastiefolEntity.settle(entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode)
    {
        if (entity.level().isClientSide()) return;
        cast(this, instance, entity, mode, ChastiefolForm.resolve(mode, entity.isShiftKeyDown()),
                (float) ChastiefolConfig.get().masteredPower, 1.0f);
    }

    /**
     * Summons the given form, or dismisses it when it is already the active summon (INCREASE
     * stays). Checks rank, mastery, the variant form's recovery clock and energy first; a
     * mastered skill multiplies the summon's power by {@code mastered}.
     */
    public static void cast(TensuraSkill skill, ManasSkillInstance instance, LivingEntity entity,
                            int mode, ChastiefolForm form, float mastered, float boost)
    {
        ChastiefolForm.Rank rank = ChastiefolForm.rankOf(entity);
        // NONE is tested first, so an owner with no rank gets the unworthy message rather than the
        // locked one.
        if (rank == ChastiefolForm.Rank.NONE || !rank.allows(form)) {
            if (entity instanceof Player player) {
                String key = rank == ChastiefolForm.Rank.NONE
                        ? "trnightmare.chastiefol.unworthy" : "trnightmare.chastiefol.locked";
                player.displayClientMessage(Component.translatable(key, form.title())
                        .withStyle(ChatFormatting.RED), true);
            }
            ChastiefolSkill.fail(entity);
            return;
        }
        // Rank and mastery refusals come before the dismiss branch, so a press that fails them
        // neither summons nor dismisses.
        if (form.requiresMastery() && !instance.isMastered(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.chastiefol.unmastered",
                        form.title()).withStyle(ChatFormatting.RED), true);
            }
            ChastiefolSkill.fail(entity);
            return;
        }
        CompoundTag data = instance.getOrCreateTag();
        // Both hold flags are cleared on every press that gets this far, so a flag left by an
        // earlier press cannot suppress a later tap.
        data.putBoolean(TAG_FRESH, false);
        data.putBoolean(TAG_SCROLLED, false);
        ChastiefolEntity current = ChastiefolEntity.active(entity);
        if (current != null && current.form() == form) {
            // INCREASE is not dismissed here; a short release tap in releaseIncrease dismisses it
            // instead.
            if (form != ChastiefolForm.INCREASE) {
                current.dismiss();
            }
            // Dismissing returns before the energy check, so it costs nothing and earns no mastery
            // point.
            return;
        }
        if (form.variant()) {
            // A missing key reads as 0, so a form that was never cast is ready at once. For
            // example, ready at 1200 with game time 1100 leaves 100 ticks, shown as "5.0" seconds.
            long remaining = data.getLong(TAG_READY + form.id()) - entity.level().getGameTime();
            if (remaining > 0) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.chastiefol.recovering", form.title(),
                            String.format(Locale.ROOT, "%.1f", remaining / 20.0))
                            .withStyle(ChatFormatting.RED), true);
                }
                ChastiefolSkill.fail(entity);
                return;
            }
        }
        // Energy is checked only after every other refusal, and running out plays no fail sound
        // here.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        ChastiefolConfig cfg = ChastiefolConfig.get();
        boolean masteredCast = instance.isMastered(entity);
        // For example, a rank power of 2.0 with mastered 1.5 and boost 1.0 gives 3.0. An
        // unmastered cast ignores mastered entirely.
        float potency = rank.power(cfg) * (masteredCast ? mastered : 1.0f) * boost;
        ChastiefolEntity summon = ChastiefolEntity.manifest(entity, form, potency, masteredCast);
        if (form == ChastiefolForm.INCREASE) {
            // The stored radius is applied when the summon appears; later scrolls update it in
            // place.
            summon.setIncreaseRange(increaseRange(data, cfg));
            // The summoning press's own release must not dismiss the new summon.
            data.putBoolean(TAG_FRESH, true);
        }
        // Only a successful summon reaches this point and earns a mastery point.
        skill.addMasteryPoint(instance, entity);
    }

    /** Plays the cast-fail sound at the entity. */
    public static void fail(LivingEntity entity)
    {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /** Only INCREASE is held, to scroll its radius. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Holding any other mode does nothing.
        return mode == ChastiefolForm.INCREASE.mode();
    }

    // --- Scroll: hold INCREASE + turn the wheel to move its radius. ---

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode)
    {
        if (mode == ChastiefolForm.INCREASE.mode()) scrollIncrease(instance, entity, delta);
    }

    /** Steps the INCREASE radius by one within {@code increaseMinRange}..{@code increaseRange},
     *  stores it and applies it to the active INCREASE summon. */
    public static void scrollIncrease(ManasSkillInstance instance, LivingEntity entity, double delta) {
        // Scrolling is server side only, and a zero delta does not step the radius.
        if (entity.level().isClientSide() || delta == 0) return;
        ChastiefolConfig cfg = ChastiefolConfig.get();
        CompoundTag data = instance.getOrCreateTag();
        // signum makes any wheel delta move the radius by exactly 1. For example, 5 with delta 3.0
        // becomes 6, then clamped to the configured bounds.
        double range = Mth.clamp(increaseRange(data, cfg) + Math.signum(delta),
                cfg.increaseMinRange, cfg.increaseRange);
        data.putDouble(TAG_RANGE, range);
        // Marks this hold as scrolled so its release does not count as a dismissing tap.
        data.putBoolean(TAG_SCROLLED, true);
        instance.markDirty();
        ChastiefolEntity summon = ChastiefolEntity.active(entity);
        // With no active INCREASE summon, the stored radius still takes effect at the next summon.
        if (summon != null && summon.form() == ChastiefolForm.INCREASE) summon.setIncreaseRange(range);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.skill.range", range)
                    .withStyle(ChatFormatting.DARK_GREEN), true);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode)
    {
        if (mode != ChastiefolForm.INCREASE.mode()) return;
        releaseIncrease(instance, entity, heldTicks);
    }

    /** A short tap that neither summoned INCREASE nor scrolled its radius dismisses the active
     *  INCREASE summon. */
    public static void releaseIncrease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (entity.level().isClientSide()) return;
        CompoundTag data = instance.getOrCreateTag();
        // The flags are read and then cleared, so each one affects a single release only.
        boolean fresh = data.getBoolean(TAG_FRESH);
        boolean scrolled = data.getBoolean(TAG_SCROLLED);
        data.putBoolean(TAG_FRESH, false);
        data.putBoolean(TAG_SCROLLED, false);
        // A release after up to 8 held ticks dismisses the summon; 9 or more ticks does not.
        if (fresh || scrolled || heldTicks > RECALL_TAP_TICKS) return;
        var summon = ChastiefolEntity.active(entity);
        if (summon != null && summon.form() == ChastiefolForm.INCREASE) summon.dismiss();
    }

    /** Stored INCREASE radius (or the configured default), clamped to the configured bounds. */
    private static double increaseRange(CompoundTag data, ChastiefolConfig cfg) {
        double range = data.contains(TAG_RANGE) ? data.getDouble(TAG_RANGE) : cfg.increaseDefaultRange;
        // Clamping on read also brings an older stored radius inside bounds that have since
        // changed in the config.
        return Mth.clamp(range, cfg.increaseMinRange, cfg.increaseRange);
    }

    /** Forgetting the skill drops the active summon and settles the idle one. */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity)
    {
        super.onForgetSkill(instance, entity);
        ChastiefolEntity active = ChastiefolEntity.active(entity);
        // The active summon is dismissed before the idle one is settled.
        if (active != null) active.dismiss();
        ChastiefolEntity.settle(entity);
    }

    /** Starts a form's cooldown when its summon ends: true forms defer to
     *  {@link ChastiefolTrueFormSkill}, variant forms set their {@link #TAG_READY} clock and the
     *  rest use the skill's mode cooldown in whole seconds. */
    public static void rest(LivingEntity owner, ChastiefolForm form)
    {
        if (owner.level().isClientSide()) return;
        if (form.trueForm()) {
            // True forms keep their cooldown entirely in ChastiefolTrueFormSkill.
            ChastiefolTrueFormSkill.rest(owner, form);
            return;
        }
        int cooldown = form.cooldown(ChastiefolConfig.get());
        // A cooldown of zero or less starts no cooldown at all.
        if (cooldown <= 0) return;
        long gameTime = owner.level().getGameTime();
        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        if (storage.getSkill(UniqueSkills.CHASTIEFOL.get()).isEmpty()) {
            // Without the unique skill the cooldown is kept by the true-form skill.
            ChastiefolTrueFormSkill.restBase(owner, form, cooldown);
            return;
        }
        storage.getSkill(UniqueSkills.CHASTIEFOL.get()).ifPresent(chastiefol -> {
            if (form.variant()) {
                // The stored value is an absolute game time. For example, game time 1000 with a
                // cooldown of 200 is ready at 1200.
                chastiefol.getOrCreateTag().putLong(TAG_READY + form.id(), gameTime + cooldown);
            } else {
                // Ticks round up to whole seconds, at least one.
                chastiefol.setCoolDown(Math.max(1, (cooldown + 19) / 20), form.mode());
            }
            chastiefol.markDirty();
            // Both the instance and the storage are marked dirty so the change is saved and
            // synced.
            storage.markDirty();
        });
    }
}
